/*
 * Checks the beacon server in three ways: which beacon descriptions Init accepts for sending, that
 * transmit starts and stops one advertisement, and that transmission support follows the Bluetooth
 * LE feature. Every test first sets up Unity's Activity through BeaconHost, with the adapter
 * enabled and location granted, before the server is used.
 */
package com.zalnobex.ibeacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BeaconServerTest {
    private final BeaconServer server = new BeaconServer();

    /**
     * Wraps a beacon in the region JSON the server reads, with a fixed name and a transmit power
     * of -60.
     */
    static String region(String beacon) {
        return "{\"_regionName\":\"s\",\"_txPower\":-60,\"_beacon\":" + beacon + "}";
    }

    @Test
    public void initBuildsEachSupportedType() {
        BeaconHost.start(true);
        // One of each type the server can send: iBeacon, Eddystone-UID with namespace and
        // instance, and Eddystone-URL.
        assertTrue(server.Init(region(BeaconServiceTest.iBeacon(7, 9)), false));
        assertTrue(server.Init(region("{\"_type\":2,\"_UUID\":\"0x00010203040506070809\",\"_instance\":\"0x0a0b0c0d0e0f\"}"), false));
        assertTrue(server.Init(region("{\"_type\":3,\"_UUID\":\"https://www.example.com\"}"), false));
    }

    @Test
    public void initRefusesBeaconsThatCannotBeSent() {
        BeaconHost.start(true);
        // In scanning, a zero major or minor is a wildcard, but here the server refuses a zero in
        // either.
        assertFalse(server.Init(region(BeaconServiceTest.iBeacon(0, 9)), true));
        assertFalse(server.Init(region(BeaconServiceTest.iBeacon(7, 0)), true));
        // An empty instance, type 4, a text that is no URL and a region without a beacon are
        // refused as well.
        assertFalse(server.Init(region("{\"_type\":2,\"_UUID\":\"0x00010203040506070809\",\"_instance\":\"\"}"), true));
        assertFalse(server.Init(region("{\"_type\":4}"), true));
        assertFalse(server.Init(region("{\"_type\":3,\"_UUID\":\"no url\"}"), true));
        assertFalse(server.Init("{\"_regionName\":\"s\"}", true));
    }

    @Test
    public void transmitStartsAndStopsAdvertising() {
        BeaconHost.start(true);
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
        assertTrue(server.Init(region("{\"_type\":3,\"_UUID\":\"https://www.example.com\"}"), false));

        server.transmit(true);
        // The advertiser's data is only set once the main looper has run, so it is idled first.
        shadowOf(Looper.getMainLooper()).idle();
        // Eddystone-URL frame: type 0x10, power, then the compressed URL
        assertArrayEquals(BeaconHost.hex("10c4016578616d706c6507"),
                advertiser.getLastAdvertisingData().getServiceData().get(ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb")));
        // One advertisement runs after transmit(true), and transmit(false) brings the count back
        // to zero.
        assertEquals(1, advertiser.getAdvertisementRequestCount());

        server.transmit(false);
        assertEquals(0, advertiser.getAdvertisementRequestCount());
    }

    @Test
    public void transmissionIsSupportedOnlyWithBluetoothLe() {
        Activity activity = BeaconHost.start(true);
        assertTrue(server.checkTransmissionSupported(true));
        // Turning the feature off on the same Activity flips the answer, so support is looked up
        // again on each call.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(server.checkTransmissionSupported(true));

        // With true, each answer is also logged under the UNITY_BEACON tag, in call order.
        assertEquals("Transmission supported.", ShadowLog.getLogsForTag("UNITY_BEACON").get(0).msg);
        assertEquals("Transmission not supported: Device does not support Bluetooth Low Energy",
                ShadowLog.getLogsForTag("UNITY_BEACON").get(1).msg);
    }
}
