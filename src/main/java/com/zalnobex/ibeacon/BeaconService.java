/*
 * Scans for beacons described by a JSON array of regions and forwards each ranging result to Unity
 * as a JSON array. The order of calls is Init, then Scan, then Stop. Scan binds the manager,
 * either directly or through a permission fragment once location access is granted. Binding leads
 * to onBeaconServiceConnect, which installs the range notifier and starts ranging every stored
 * region, and Stop ends ranging and unbinds. The types set, filled in Init, decides which layouts
 * are registered with the BeaconManager and which detected beacons are reported. The class acts as
 * its own BeaconConsumer by passing binding calls to the host activity.
 */
package com.zalnobex.ibeacon;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.logging.Loggers;
import org.altbeacon.beacon.utils.EddystoneTelemetryAccessor;
import org.altbeacon.beacon.utils.UrlBeaconUrlCompressor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconService extends PluginBase implements BeaconConsumer {
    /**
     * Request code that ties the permission request in PermissionFragment to its result callback.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

	private BeaconManager beaconManager;
	/**
	 * Kinds of beacon asked for in Init; filled only through EnumSet.add, so each kind's layout is
	 * registered at most once per Init.
	 */
	private EnumSet<Type> types;
	/**
	 * Regions in input order, ranged after the connection is made and stopped again in Stop.
	 */
	private ArrayList<Region> regions;

    /**
     * Initializes the BeaconManager with the give parameters.
     * @param regionJSON JSON object representing the beacons that need to be scanned.
     * @param log Specify true to log verbose to logcat.
     */
    public void Init(String regionJSON, boolean log) {
        init(log);
		if (logging) LogManager.setLogger(Loggers.verboseLogger());

		// The manager is a per-application singleton, so the parsers added below stay registered
		// on it.
		beaconManager = BeaconManager.getInstanceForApplication(getActivity());

		// Both collections are rebuilt on every Init, which drops the regions and types from
		// earlier calls.
		types = EnumSet.noneOf(Type.class);
		regions = new ArrayList<>();
        try {
            JSONArray regionArray = new JSONArray(regionJSON);
            regions.ensureCapacity(regionArray.length());
            // A JSONException in any entry jumps to the outer catch, so the later entries are
            // skipped while the regions already added are kept.
            for (int i = 0; i < regionArray.length(); ++i) {
                JSONObject regionObject = regionArray.getJSONObject(i);
                JSONObject beaconObject = regionObject.getJSONObject("_beacon");
                String name = regionObject.getString("_regionName");
                try {
                    switch (beaconObject.getInt("_type")) {
                        case 0: //EVERYTHING
                            // A region whose identifiers are all null matches every beacon, and
                            // all four layouts are registered the first time type 0 appears.
                            regions.add(new Region(name, null, null, null));
                            if (types.add(Type.ANY)) {
                                addIBeacon();
                                addEddystoneUID();
                                addEddystoneURL();
                                addEddystoneEID();
                            }
                            break;

                        case 1: //IBEACON
                            Identifier uuid = Identifier.parse(beaconObject.getString("_UUID"));

                            Identifier major = Identifier.fromInt(beaconObject.getInt("_major"));
                            // A value of 0 becomes a wildcard; for example _major 0 with _minor 5
                            // gives a region for the UUID and minor 5 with any major.
                            if (major.toInt() == 0) {
                                major = null;
                            }

                            Identifier minor = Identifier.fromInt(beaconObject.getInt("_minor"));
                            if (minor.toInt() == 0) {
                                minor = null;
                            }

                            regions.add(new Region(name, uuid, major, minor));
                            addIBeacon();
                            break;

                        case 2: //EDDYSTONE_UID
                            Identifier namespace = Identifier.parse(beaconObject.getString("_UUID"));

                            Identifier instance = Identifier.parse(beaconObject.getString("_instance"));
                            // An instance with no bytes is set to null, so the region matches
                            // every instance in the namespace.
                            if (instance.toByteArray().length == 0) {
                                instance = null;
                            }

                            regions.add(new Region(name, namespace, instance, null));
                            addEddystoneUID();
                            break;

                        case 3: //EDDYSTONE_URL
                            // The URL is kept in compressed form, the same form the URL layout
                            // yields as the first identifier.
                            byte[] compressed = UrlBeaconUrlCompressor.compress(beaconObject.getString("_UUID"));

                            regions.add(new Region(name, Identifier.fromBytes(compressed, 0, compressed.length, false), null, null));
                            addEddystoneURL();
                            break;

                        case 4: //EDDYSTONE_EID
                            // This region has no identifiers, so it matches beacons of every
                            // registered kind; the notifier then filters them by types.
                            regions.add(new Region(name, null, null, null));
                            addEddystoneEID();
                            break;

                        // Unknown type codes are ignored without a log line.
                        default:
                            break;
                    }

                } catch (IllegalArgumentException | MalformedURLException e) {
                    // Bad identifier text or a URL that cannot be compressed skips only this
                    // region, and parsing goes on with the next entry.
                    if (logging) Log.e("UNITY_BEACON", "Region " + name + " is broken: " + e);
                }
            }

        } catch (JSONException e) {
            if (logging) Log.e("UNITY_BEACON", e.toString());
        }

		if (logging) Log.i("UNITY_BEACON", "Initialized BeaconService");
    }

	private void addIBeacon() {
		// EnumSet.add returns false when the element is already there, so repeated calls register
		// nothing more.
		if (types.add(Type.IBEACON)) {
			beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
		}
	}

	private void addEddystoneUID() {
		if (types.add(Type.EDDYSTONE_UID)) {
			beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19"));
			// The telemetry layout is shared by the three Eddystone kinds and is added only by
			// whichever of them is registered first; for example UID then URL adds it once,
			// together with UID.
			if (!types.contains(Type.EDDYSTONE_URL) && !types.contains(Type.EDDYSTONE_EID)) {
				beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15,d:16-17?,d:18-19?"));
			}
		}
	}

	private void addEddystoneURL() {
		if (types.add(Type.EDDYSTONE_URL)) {
			beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=10,p:3-3:-41,i:4-20v"));
			// Same rule as for UID: the shared telemetry layout is skipped when UID or EID already
			// added it.
			if (!types.contains(Type.EDDYSTONE_UID) && !types.contains(Type.EDDYSTONE_EID)) {
				beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15,d:16-17?,d:18-19?"));
			}
		}
	}

	private void addEddystoneEID() {
		if (types.add(Type.EDDYSTONE_EID)) {
			beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=30,p:3-3:-41,i:4-11"));
			// Same rule again: the shared telemetry layout is skipped when UID or URL already
			// added it.
			if (!types.contains(Type.EDDYSTONE_UID) && !types.contains(Type.EDDYSTONE_URL)) {
				beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15,d:16-17?,d:18-19?"));
			}
		}
	}

    /**
     * Stops ranging the beacons and unbinds from BeaconService
     */
	public void Stop() {
		// Relies on Init having set regions and beaconManager. A RemoteException is ignored so
		// that one region cannot stop the remaining ones or the unbind.
		for (Region region : regions) {
			try {
				beaconManager.stopRangingBeaconsInRegion(region);
			} catch (RemoteException e) {}
		}
		beaconManager.unbind(this);
	}

    /**
     * Starts ranging for the beacons and binds to BeaconService
     */
	public void Scan() {
	    // Below Android 6.0 there is no runtime permission check and the manager binds at once.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        // Bind to the BeaconService only when the user grants the permission, on the other hand we should initiate a user permission request
            if (getActivity().checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                final FragmentManager fragmentManager = getActivity().getFragmentManager();

                PermissionFragment fragment = new PermissionFragment();
                // The fragment keeps this service so that its result callback can bind the manager
                // later.
                fragment.service = this;

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(0, fragment);
                transaction.commit();
                // Returning here puts off the bind; if the user refuses, the manager is never
                // bound and nothing is ranged.
                return;
            }
        }

        beaconManager.bind(this);
    }

    /**
     * Asks for the location permission and binds the service's manager once it is granted.
     */
    public static class PermissionFragment extends Fragment {
        private BeaconService service;

        /**
         * The request goes out once the fragment has started, that is, once it is attached to the
         * activity.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onStart() {
            super.onStart();
            requestPermissions(new String[] { "android.permission.ACCESS_COARSE_LOCATION"} , PERMISSION_REQUEST_COARSE_LOCATION);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            Log.i("NoodlePermissionGranter", "onRequestPermissionsResult");
            // Only a grant for this request code leads to a bind. The fragment removes itself in
            // every case, so a later Scan creates a new one.
            if (requestCode == PERMISSION_REQUEST_COARSE_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                service.beaconManager.bind(service);
            }
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(this);
            transaction.commit();
        }
    }

	private enum Type {
		/**
		 * Marks that a type 0 region has already registered every layout.
		 */
		ANY,
		IBEACON,
		EDDYSTONE_UID,
		EDDYSTONE_URL,
		EDDYSTONE_EID
	}

	/**
	 * The accuracy is the library's distance estimate. A value of 0 or below gives UNKNOWN, 0.5
	 * gives IMMEDIATE, 1 to 3 inclusive gives NEAR (3.0 is NEAR) and 3.5 gives FAR. Callers send
	 * the ordinal, so reordering BeaconRange changes the numbers Unity receives.
	 */
	private BeaconRange calculateRange(double accuracy) {
		return accuracy <= 0 ? BeaconRange.UNKNOWN : accuracy < 1 ? BeaconRange.IMMEDIATE : accuracy <= 3 ? BeaconRange.NEAR : BeaconRange.FAR;
	}

	@Override
	public void onBeaconServiceConnect() {
		// A curve-fitted calculator is installed when none is set or the current one returns -1
		// for a probe call; otherwise the existing calculator is kept.
		if (Beacon.getDistanceCalculator() == null || Beacon.getDistanceCalculator().calculateDistance(17, 4.0) == -1) {
			Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
		}

		// One notifier serves every region, and each callback reports only the beacons of the
		// region passed to it.
		beaconManager.setRangeNotifier(new RangeNotifier() {
            // Reads the raw Eddystone telemetry attached to scanned beacons
            private EddystoneTelemetryAccessor tlmParser = new EddystoneTelemetryAccessor();

            @Override
			public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
				// An empty result sends nothing. A non-empty one still sends an array, which can
				// be empty when no beacon matches a requested type.
				if (beacons.size() > 0) {
					JSONArray array = new JSONArray();
					JSONObject obj;
					for (Beacon beacon : beacons) {
						try {
						    // Beacons are split by service UUID. 0xFEAA comes from the Eddystone
						    // layouts, whose type codes 0x00, 0x10 and 0x30 match the m: terms
						    // registered in Init. -1 marks a beacon without a service UUID, as the
						    // iBeacon layout produces.
						    switch (beacon.getServiceUuid()) {
                                case 0xFEAA:
                                    switch (beacon.getBeaconTypeCode()) {
                                        case 0x00:
                                            // A kind is reported only when it was requested, and
                                            // _type repeats the input codes 1 to 4.
                                            if (types.contains(Type.EDDYSTONE_UID)) {
                                                obj = new JSONObject();
                                                obj.put("_type", 2).put("_range", calculateRange(beacon.getDistance()).ordinal()).put("_UUID", beacon.getId1()).put("_instance", beacon.getId2()).put("_rssi", beacon.getRssi())
                                                        .put("_accuracy", beacon.getDistance()).put("_strength", beacon.getTxPower()).put("_rawTelemetry", parseTelemetry(beacon));
                                                array.put(obj);
                                            }
                                            break;

                                        case 0x10:
                                            if (types.contains(Type.EDDYSTONE_URL)) {
                                                obj = new JSONObject();
                                                // The URL identifier is decompressed back to text,
                                                // reversing the compression done in Init.
                                                obj.put("_type", 3).put("_range", calculateRange(beacon.getDistance()).ordinal()).put("_UUID", UrlBeaconUrlCompressor.uncompress(beacon.getId1().toByteArray())).
                                                        put("_rssi", beacon.getRssi()).put("_accuracy", beacon.getDistance()).put("_strength", beacon.getTxPower()).put("_rawTelemetry", parseTelemetry(beacon));
                                                array.put(obj);
                                            }
                                            break;

                                        case 0x30:
                                            if (types.contains(Type.EDDYSTONE_EID)) {
                                                obj = new JSONObject();
                                                obj.put("_type", 4).put("_range", calculateRange(beacon.getDistance()).ordinal()).put("_UUID", beacon.getId1()).put("_rssi", beacon.getRssi())
                                                        .put("_accuracy", beacon.getDistance()).put("_strength", beacon.getTxPower()).put("_rawTelemetry", parseTelemetry(beacon));
                                                array.put(obj);
                                            }
                                            break;

                                        default:
                                            if (logging) Log.i("UNITY_BEACON", "Unknown beacon: " + beacon);
                                            break;
                                    }
                                    break;

                                case -1:
                                    switch (beacon.getBeaconTypeCode()) {
                                        // Either type code counts as an iBeacon; its JSON carries
                                        // major and minor but no telemetry.
                                        case 0x0215:
                                        case 0xBEAC:
                                            if (types.contains(Type.IBEACON)) {
                                                obj = new JSONObject();
                                                obj.put("_type", 1).put("_range", calculateRange(beacon.getDistance()).ordinal()).put("_UUID", beacon.getId1()).put("_major", beacon.getId2()).
                                                        put("_minor", beacon.getId3()).put("_rssi", beacon.getRssi()).put("_accuracy", beacon.getDistance()).put("_strength", beacon.getTxPower());
                                                array.put(obj);
                                            }
                                            break;

                                        default:
                                            if (logging) Log.i("UNITY_BEACON", "Unknown beacon: " + beacon);
                                            break;
                                    }
                                    break;

                                default:
                                    if (logging) Log.i("UNITY_BEACON", "Unknown beacon: " + beacon);
                                    break;

                            }

						} catch (JSONException ex) { }
					}

					// The whole array for this region goes out in one RangeBeacons message; a
					// JSONException above drops only the beacon that caused it.
					UnitySendMessage("RangeBeacons", array.toString());

				} else if (logging) {
					Log.i("UNITY_BEACON", "No beacons found in region " + region.getUniqueId());
				}
			}

            // Returns an empty string when the beacon carries no telemetry, and otherwise its
            // bytes as converted by byteArrayToString.
            private String parseTelemetry(Beacon beacon) {
                byte telemetry[] = this.tlmParser.getTelemetryBytes(beacon);
                return telemetry == null ? "" : byteArrayToString(telemetry);
            }
		});

		// Ranging starts only after the notifier is set, so the first results already reach it; a
		// RemoteException is ignored for each region separately.
		for (Region region : regions) {
			try {
				beaconManager.startRangingBeaconsInRegion(region);
			} catch (RemoteException e) {}
		}
	}

	/**
	 * These BeaconConsumer methods pass through to the host activity, so the manager binds with
	 * the activity's context and service connection.
	 */
	@Override
	public Context getApplicationContext() {
		return getActivity().getApplicationContext();
	}

	@Override
	public void unbindService(ServiceConnection serviceConnection) {
		getActivity().unbindService(serviceConnection);
	}

	@Override
	public boolean bindService(Intent intent, ServiceConnection serviceConnection, int mode) {
		return getActivity().bindService(intent, serviceConnection, mode);
	}
}
