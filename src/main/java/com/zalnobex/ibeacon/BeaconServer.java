/*
 * Builds a single beacon from a JSON region description and starts or stops advertising it through
 * the AltBeacon library. Init must run first. It parses the region, checks it according to its
 * beacon type, replaces any earlier transmitter and stores the beacon that transmit later
 * advertises. The transmitter and beacon fields are the state shared between Init and transmit.
 * checkTransmissionSupported only queries the device and does not depend on either field.
 */
package com.zalnobex.ibeacon;

import android.util.Log;

import java.net.MalformedURLException;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.logging.Loggers;
import org.altbeacon.beacon.utils.UrlBeaconUrlCompressor;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconServer extends PluginBase {
	/**
	 * Set by a successful Init and reused by transmit; an earlier instance is stopped before it is
	 * replaced.
	 */
	private BeaconTransmitter transmitter;
	/**
	 * The beacon that transmit(true) advertises, built from the region of the latest successful
	 * Init.
	 */
	private Beacon beacon;

    /**
     * Initializes the beacon with the give parameters.
     * @param regionJSON JSON object representing the beacon.
     * @param shouldLog Specify true to log verbose to logcat.
     * @return True if the beacon could be initialized without issues.
     */
    public boolean Init(String regionJSON, boolean shouldLog) {
        init(shouldLog);
        if (shouldLog) LogManager.setLogger(Loggers.verboseLogger());

        JSONObject beaconObject;
        String name;
        int txPower;

        try {
            // A missing key or a wrong value type among the three top-level fields ends Init with
            // false, and the error is logged whatever the logging flag is.
            JSONObject regionObject = new JSONObject(regionJSON);

            beaconObject = regionObject.getJSONObject("_beacon");
            name = regionObject.getString("_regionName");
            txPower = regionObject.getInt("_txPower");
        } catch (JSONException ex) {
            Log.e("UNITY_BEACON", ex.toString());
            return false;
        }
        // A _txPower of 0 counts as unset and becomes -59; any other value, positive ones
        // included, passes through unchanged.
        if (txPower == 0) {
            txPower = -59;
        }

        try {
            int type = beaconObject.getInt("_type");
            switch (type) {
                case 1: //IBEACON
                    String uuid = beaconObject.getString("_UUID");
                    int major = beaconObject.getInt("_major");
                    // Transmitting needs concrete identifiers, so a major or minor of 0 is
                    // rejected here, while the scanner turns 0 into a wildcard; for example
                    // {_major:1,_minor:0} returns false.
                    if (major == 0) {
                        if (logging) Log.e("UNITY_BEACON", "Major value different than 0 is necessary.");
                        return false;
                    }
                    int minor = beaconObject.getInt("_minor");
                    if (minor == 0) {
                        if (logging) Log.e("UNITY_BEACON", "Minor value different than 0 is necessary.");
                        return false;
                    }

                    // The previous transmitter is stopped only after the checks above pass, so a
                    // region rejected by those checks leaves the earlier transmitter in place.
                    if (transmitter != null) transmitter.stopAdvertising();
                    transmitter = new BeaconTransmitter(getActivity(), new BeaconParser()
                            .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

                    // Major and minor reach the builder as decimal strings; for example major 7
                    // becomes "7".
                    beacon = new Beacon.Builder().setId1(uuid).setId2(Integer.toString(major)).setId3(Integer.toString(minor)).
                            setManufacturer(0x004C).setTxPower(txPower).build();
                    break;

                case 2: //EDDYSTONE_UID
                    String namespace = beaconObject.getString("_UUID");
                    String instance = beaconObject.getString("_instance");
                    // Only an empty _instance string is rejected here; the namespace itself comes
                    // from the _UUID key.
                    if (instance.length() == 0) {
                        if (logging) Log.e("UNITY_BEACON", "Instance is necessary.");
                        return false;
                    }

                    if (transmitter != null) transmitter.stopAdvertising();
                    transmitter = new BeaconTransmitter(getActivity(), new BeaconParser()
                            .setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19"));

                    beacon = new Beacon.Builder().setId1(namespace).setId2(instance).setTxPower(txPower).build();
                    break;

                case 3: //EDDYSTONE_URL
                    // For this type _UUID holds a URL; compress throws MalformedURLException when
                    // it cannot encode it, and that is caught below as a broken region.
                    String url = beaconObject.getString("_UUID");
                    byte[] compressed = UrlBeaconUrlCompressor.compress(url);

                    if (transmitter != null) transmitter.stopAdvertising();
                    transmitter = new BeaconTransmitter(getActivity(), new BeaconParser().
                            setBeaconLayout("s:0-1=feaa,m:2-2=10,p:3-3:-41,i:4-20v"));

                    // The compressed URL bytes become the only identifier, turned into text by
                    // byteArrayToString from the base class.
                    beacon = new Beacon.Builder().setId1(byteArrayToString(compressed)).setTxPower(txPower).build();
                    break;

                default:
                    if (logging) Log.e("UNITY_BEACON", "The Beacon type of Region " + name + " is not supported.");
                    return false;
            }

        } catch (IllegalArgumentException | MalformedURLException e) {
            // Identifier text the builder cannot parse, or a URL that cannot be compressed, ends
            // here with false, logged only when logging is on.
            if (logging) Log.e("UNITY_BEACON", "Region " + name + " is broken: " + e);
            return false;
        } catch (JSONException ex) {
            // Missing or mistyped keys inside _beacon also return false, with an error logged
            // whatever the logging flag is.
            Log.e("UNITY_BEACON", ex.toString());
            return false;
        }

        // At this point the transmitter and beacon describe the new region; advertising starts
        // only on a later transmit(true).
        return true;
    }

    /**
     * Starts or stops the advertising of the beacon.
     * @param start Specify true to start, false to stop transmitting.
     */
    public void transmit(boolean start) {
    	// Uses the transmitter and beacon left by the most recent successful Init, so one such
    	// Init has to come first.
    	if (start) {
    		transmitter.startAdvertising(beacon);
    	} else {
    		transmitter.stopAdvertising();
    	}
    }

    /**
     * Checks if this device is able to transmit.
     * @param logging Specify true to log the result to logcat.
     * @return True if this device supports transmitting as a beacon.
     */
    public boolean checkTransmissionSupported(boolean logging) {
    	// Only SUPPORTED gives true; a code not listed below, such as
    	// NOT_SUPPORTED_MULTIPLE_ADVERTISEMENTS, gives false without a log line.
    	int check = BeaconTransmitter.checkTransmissionSupported(getActivity());
    	switch (check) {
    	    case BeaconTransmitter.SUPPORTED:
    	        if (logging) Log.i("UNITY_BEACON", "Transmission supported.");
    	        break;
            case BeaconTransmitter.NOT_SUPPORTED_MIN_SDK:
                if (logging) Log.w("UNITY_BEACON", "Transmission not supported: Min SDK not met; Android 5.0 or higher required");
                break;
            case BeaconTransmitter.NOT_SUPPORTED_BLE:
                if (logging) Log.w("UNITY_BEACON", "Transmission not supported: Device does not support Bluetooth Low Energy");
                break;
            case BeaconTransmitter.NOT_SUPPORTED_CANNOT_GET_ADVERTISER:
                if (logging) Log.w("UNITY_BEACON", "Transmission not supported: Bluetooth is turned off or device does not support transmitting as a beacon");
                break;
            case BeaconTransmitter.NOT_SUPPORTED_CANNOT_GET_ADVERTISER_MULTIPLE_ADVERTISEMENTS:
                if (logging) Log.w("UNITY_BEACON", "Transmission not supported: Device does not support transmitting as a beacon");
                break;
        }

    	return check == BeaconTransmitter.SUPPORTED;
    }
}
