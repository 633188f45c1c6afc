package com.zalnobex.ibeacon;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the host's part for the beacon plugin under Robolectric: Unity's Activity on a device with
 * Bluetooth LE, and the radio that hands advertisements to the beacon library.
 */
final class BeaconHost {
    private BeaconHost() {
    }

    /** Unity's Activity on a device with Bluetooth LE and an enabled adapter. */
    static Activity start(boolean locationGranted) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        if (locationGranted) {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // The plugin reaches the Activity only through this field, so it must be set before any
        // plugin call.
        UnityPlayer.currentActivity = activity;
        return activity;
    }

    /**
     * The radio's part: records given as "hex:rssi", separated by commas, go through the manager's
     * parsers, and each ranged region's beacons go to the ranging notifiers; like the library, it
     * counts a beacon once and passes no extra (telemetry) frames on.
     */
    static void receive(String records) {
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(UnityPlayer.currentActivity);
        // A set, so equal beacons count once. It keeps insertion order, so reports list beacons in
        // the order they were heard.
        Set<Beacon> beacons = new LinkedHashSet<>();
        for (String record : records.split(",")) {
            // Splits into the hex then the RSSI; a record lacking either throws.
            String[] parts = record.trim().split(":");
            // Every parser tries every record, and a record no parser reads adds nothing.
            for (BeaconParser parser : beaconManager.getBeaconParsers()) {
                Beacon beacon = parser.fromScanData(hex(parts[0]), Integer.parseInt(parts[1]), null, 0L);
                if (beacon != null && !beacon.isExtraBeaconData()) {
                    beacons.add(beacon);
                }
            }
        }
        for (Region region : beaconManager.getRangedRegions()) {
            List<Beacon> inRegion = new ArrayList<>();
            for (Beacon beacon : beacons) {
                if (region.matchesBeacon(beacon)) {
                    inRegion.add(beacon);
                }
            }
            // Every notifier hears about every ranged region, even one with no beacons in it.
            for (RangeNotifier notifier : beaconManager.getRangingNotifiers()) {
                notifier.didRangeBeaconsInRegion(inRegion, region);
            }
        }
    }

    /** The messages that reached Unity. */
    static List<String> messages() {
        List<String> messages = new ArrayList<>();
        // Only what was logged under the tag Unity counts as a message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    static byte[] hex(String hex) {
        // Two hex digits make a byte, and an odd trailing digit is ignored. Example: "0aff" gives
        // {0x0a, -1}.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
