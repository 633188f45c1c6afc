/*
 * Runs the beacon plugin end to end from system properties, doing Unity's part. First it scans and
 * prints each message sent to Unity. Then it advertises one beacon and prints the frames handed to
 * the Bluetooth LE advertiser. Scanning needs Init before Scan, and heard records reach the plugin
 * only while its regions are ranged, so receive comes between Scan and Stop.
 */
package com.zalnobex.ibeacon;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example start of the beacon plugin, doing Unity's part: scans the regions of -Dregions, hears
 * the advertisements of -Drecords ("hex:rssi,..."), then sends the beacon of -Dserver.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconHostExample {
    @Test
    public void run() {
        BeaconHost.start(true);

        BeaconService service = new BeaconService();
        // Init takes the property text as it is, so -Dregions must already be a JSON array; the
        // tests wrap their regions in brackets themselves.
        service.Init(System.getProperty("regions"), false);
        service.Scan();
        BeaconHost.receive(System.getProperty("records"));
        // Messages are read back from the log, so stopping first loses none of them.
        service.Stop();
        for (String message : BeaconHost.messages()) {
            System.out.println("Unity <- " + message);
        }

        BeaconServer server = new BeaconServer();
        System.out.println("checkTransmissionSupported: " + server.checkTransmissionSupported(false));
        boolean ready = server.Init(System.getProperty("server"), false);
        System.out.println("BeaconServer.Init: " + ready);
        if (ready) {
            server.transmit(true);
            // Advertising starts through the main looper, so the looper is idled before the
            // advertiser's last data is read.
            shadowOf(Looper.getMainLooper()).idle();
            android.bluetooth.le.AdvertiseData data = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData();
            for (int i = 0; i < data.getManufacturerSpecificData().size(); i++) {
                System.out.println("advertised manufacturer 0x" + Integer.toHexString(data.getManufacturerSpecificData().keyAt(i))
                        + ": " + PluginBase.byteArrayToString(data.getManufacturerSpecificData().valueAt(i)));
            }
            for (Map.Entry<ParcelUuid, byte[]> entry : data.getServiceData().entrySet()) {
                System.out.println("advertised service " + entry.getKey() + ": " + PluginBase.byteArrayToString(entry.getValue()));
            }
            server.transmit(false);
        }
    }
}
