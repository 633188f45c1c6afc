/*
 * Checks the beacon scanner through the JSON arrays it sends to Unity's RangeBeacons. It covers
 * which heard beacons each region reports, how range follows the signal, and that a second Init
 * replaces the requested types. It also covers how Stop and the location permission govern binding
 * to the beacon library. The constants are advertisement records in BeaconHost's "hex:rssi" form.
 * scan runs Init, Scan and BeaconHost.receive in that order, then parses every message logged so
 * far.
 */
package com.zalnobex.ibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.altbeacon.beacon.BeaconManager;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BeaconServiceTest {
    /**
     * The iBeacon UUID shared by the record below and by every iBeacon region, so that they match.
     */
    static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    // iBeacon 2f234454-... major 1 minor 2, Eddystone-UID namespace 00..09 instance 0a..0f,
    // Eddystone-URL https://www.example.com and an Eddystone-EID, each with its RSSI
    static final String IBEACON = "0201061aff4c000215" + UUID.replace("-", "") + "00010002c5:-60";
    static final String EDDYSTONE_UID = "0201060303aafe1716aafe00eb000102030405060708090a0b0c0d0e0f0000:-70";
    static final String EDDYSTONE_URL = "0201060303aafe0e16aafe10eb016578616d706c6507:-65";
    static final String EDDYSTONE_EID = "0201060303aafe0d16aafe30eb0102030405060708:-75";
    /**
     * The four records are heard together in this order, and the tests expect a region's array to
     * list beacons in the same order.
     */
    static final String ALL = IBEACON + "," + EDDYSTONE_UID + "," + EDDYSTONE_URL + "," + EDDYSTONE_EID;

    private final BeaconService service = new BeaconService();

    /**
     * Region JSON with only a name and a beacon. Across these tests, _type 0 stands for any
     * beacon, 1 for iBeacon, 2 for Eddystone-UID, 3 for Eddystone-URL and 4 for Eddystone-EID.
     */
    static String region(String name, String beacon) {
        return "{\"_regionName\":\"" + name + "\",\"_beacon\":" + beacon + "}";
    }

    static String iBeacon(int major, int minor) {
        return "{\"_type\":1,\"_UUID\":\"" + UUID + "\",\"_major\":" + major + ",\"_minor\":" + minor + "}";
    }

    /** Init, Scan and the records heard; gives the JSON arrays sent to RangeBeacons. */
    private JSONArray[] scan(String regions, String records) throws Exception {
        service.Init("[" + regions + "]", false);
        service.Scan();
        BeaconHost.receive(records);
        // messages reads every "Unity" log entry since the test began. A second scan in one test
        // therefore returns the earlier arrays first, and tests that scan more than once index by
        // call.
        JSONArray[] sent = new JSONArray[BeaconHost.messages().size()];
        for (int i = 0; i < sent.length; i++) {
            // Each message carries the method name and a colon before the JSON, so that prefix is
            // stripped before parsing.
            sent[i] = new JSONArray(BeaconHost.messages().get(i).replaceFirst("^BeaconManager\\.RangeBeacons: ", ""));
        }
        return sent;
    }

    /**
     * Stop runs after every test, even one that stopped already, so no region stays ranged and the
     * service ends unbound.
     */
    @After
    public void stop() {
        service.Stop();
    }

    @Test
    public void scanReportsTheBeaconsOfEachRequestedRegion() throws Exception {
        BeaconHost.start(true);
        JSONArray[] sent = scan(region("ibeacon", iBeacon(0, 0)) + "," + region("ibeacon-major-5", iBeacon(5, 0))
                + "," + region("uid", "{\"_type\":2,\"_UUID\":\"0x00010203040506070809\",\"_instance\":\"\"}")
                + "," + region("url", "{\"_type\":3,\"_UUID\":\"https://www.example.com\"}")
                + "," + region("eid", "{\"_type\":4}"), ALL);

        // Zero major and minor are wildcards; major 5 matches nothing, so it sends nothing
        assertEquals(4, sent.length);
        // Range 2 is NEAR in BeaconRange's ordinals. Major and minor come back as strings, while
        // _rssi and _strength are numbers.
        assertEquals("{\"_type\":1,\"_range\":2,\"_UUID\":\"" + UUID + "\",\"_major\":\"1\",\"_minor\":\"2\",\"_rssi\":-60,"
                + "\"_accuracy\":1.0229863645671935,\"_strength\":-59}", sent[0].get(0).toString());
        // An empty _instance still matches, and both identifiers come back in byteArrayToString's
        // "0x" lowercase hex form.
        assertEquals("0x00010203040506070809", sent[1].getJSONObject(0).getString("_UUID"));
        assertEquals("0x0a0b0c0d0e0f", sent[1].getJSONObject(0).getString("_instance"));
        assertEquals("https://www.example.com", sent[2].getJSONObject(0).getString("_UUID"));
        // The EID region matches every beacon of the requested types
        assertEquals(4, sent[3].length());
        // The EID comes last, in record order, with its identifier in the same hex form.
        assertEquals(4, sent[3].getJSONObject(3).getInt("_type"));
        assertEquals("0x0102030405060708", sent[3].getJSONObject(3).getString("_UUID"));
    }

    @Test
    public void anyRegionReportsEveryType() throws Exception {
        BeaconHost.start(true);
        JSONArray[] sent = scan(region("any", "{\"_type\":0}"), ALL);

        assertEquals(1, sent.length);
        assertEquals(4, sent[0].length());
        for (int i = 0; i < 4; i++) {
            // Types 1 to 4 appear at indexes 0 to 3, following the order of ALL's records.
            assertEquals(i + 1, sent[0].getJSONObject(i).getInt("_type"));
        }
    }

    @Test
    public void rangeFollowsTheEstimatedDistance() throws Exception {
        BeaconHost.start(true);
        // Only the record's hex is kept, so each pass can attach its own RSSI.
        String record = IBEACON.substring(0, IBEACON.indexOf(':'));
        // RSSI 0 gives no estimate; -59 about 0.97 m, -70 about 2.1 m, -90 about 8.3 m
        String[] rssis = { "0", "-59", "-70", "-90" };
        for (int i = 0; i < rssis.length; i++) {
            JSONArray[] sent = scan(region("ibeacon", iBeacon(1, 2)), record + ":" + rssis[i]);
            // Each pass adds one message and messages accumulate, so pass i's array is sent[i].
            // The four RSSIs map in turn to UNKNOWN, IMMEDIATE, NEAR and FAR.
            assertEquals(BeaconRange.values()[i].ordinal(), sent[i].getJSONObject(0).getInt("_range"));
        }
    }

    @Test
    public void initAgainDropsEarlierTypes() throws Exception {
        BeaconHost.start(true);
        scan(region("uid", "{\"_type\":2,\"_UUID\":\"0x00010203040506070809\",\"_instance\":\"\"}"), EDDYSTONE_UID);
        service.Stop();
        // The Eddystone-UID parser stays registered, but its beacons are no longer requested
        JSONArray[] sent = scan(region("eid", "{\"_type\":4}"), EDDYSTONE_UID + "," + EDDYSTONE_EID);

        // There are two arrays in all, the first from the earlier scan. The second holds only the
        // EID, though the UID record was heard again.
        assertEquals(2, sent.length);
        assertEquals(1, sent[1].length());
        assertEquals(4, sent[1].getJSONObject(0).getInt("_type"));
    }

    @Test
    public void stopEndsRangingAndUnbinds() throws Exception {
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(BeaconHost.start(true));
        scan(region("ibeacon", iBeacon(0, 0)), IBEACON);
        // Scan binds the service to the library's BeaconManager when location is already granted.
        assertTrue(beaconManager.isBound(service));

        service.Stop();

        assertTrue(beaconManager.getRangedRegions().isEmpty());
        // Stop both clears the ranged regions and unbinds the service.
        assertFalse(beaconManager.isBound(service));
    }

    @Test
    public void scanWithoutLocationPermissionAsksAndBindsOnlyWhenGranted() throws Exception {
        Activity activity = BeaconHost.start(false);
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(activity);
        service.Init("[" + region("ibeacon", iBeacon(0, 0)) + "]", false);

        // The first answer is a denial and the second a grant, each after its own Scan, so only
        // the second round can bind.
        for (int granted : new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED }) {
            service.Scan();
            // Runs what Scan posted to the main looper before looking for the permission request.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals("[android.permission.ACCESS_COARSE_LOCATION]",
                    java.util.Arrays.toString(request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
            assertFalse(beaconManager.isBound(service));

            // The answer comes back in the permission names and results extras of the result
            // intent.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { "android.permission.ACCESS_COARSE_LOCATION" })
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { granted }));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The service is bound only after the granted round.
        assertTrue(beaconManager.isBound(service));
    }
}
