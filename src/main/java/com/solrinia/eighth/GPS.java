package com.solrinia.eighth;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

/**
 * Wraps the GPS provider, copying the latest accepted fix into public fields that callers read
 * directly.
 */
public class GPS {
	static final String TAG = "8th:GPS";

	private long updatePeriod = 500; // period in ms
	private float updateAccuracy = 1.0f; // accuracy, in metres (0=only best
											// possible)

	private Context ctx = StartActivity.getAppContext();

	private LocationManager mLocationManager = null;

	// Publicly used variables
	public boolean mEnabled = false;
	public boolean mExists = false;

	public float mLongitude = 0;
	public float mLatitude = 0;
	public float mAccuracy = 0;
	public float mAltitude = 0;
	public float mBearing = 0;
	public float mSat = 0;
	public float mSpeed;

	// Create a new GPS object for use.
	public GPS() {
		// This only looks up the location manager; updates start once onResume() creates the
		// listener thread.
		registerGPS();
	}

	// Set the update period. The default is "about" once every half second.
	public void setUpdatePeriod(long period) {
		updatePeriod = period;
		// Restart only while listening, so a paused object stays paused and picks up the new
		// period on its next resume.
		if (gps_thread != null) {
			onResume();
		}
	}

	// Set the update accuracy. The default is "about" one metre.
	public void setUpdateAccuracy(float accuracy) {
		updateAccuracy = accuracy;
		if (gps_thread != null) {
			onResume();
		}
	}

	// Deal with a resume, registering the listener etc.
	public void onResume() {
		// Any running thread stops first. The new thread reads updatePeriod and updateAccuracy when
		// it requests updates, so it uses the current settings.
		onPause();
		gps_thread = new GPSThread();
	}

	// Deal with a pause
	public void onPause() {
		if (gps_thread != null)
			gps_thread.quit();
		gps_thread = null;
	}

	// Poll for the current position, returned as JSON:
	// { lat: N, lon: N, alt: N }
	// or an empty string if it could not be built
	public String onPoll() {
		// An empty string, never null, signals failure, so callers must check for it.
		String ret = "";

		try {
			JSONObject json = new JSONObject();

			// Before any fix has been accepted, these values are all 0.
			json.put("lat", mLatitude);
			json.put("lon", mLongitude);
			json.put("alt", mAltitude);

			ret = json.toString();
		} catch (Exception e) {
		}
		return ret;
	}

	// Try to register the location manager.
	private void registerGPS() {

		try {
			mLocationManager = (LocationManager) ctx
					.getSystemService(Context.LOCATION_SERVICE);
			mEnabled = mLocationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			// Set only if the lookup and the provider query both succeed.
			mExists = true;
		} catch (Exception e) {
			System.out.println("registerGPS() exception: " + e.toString());
		}
	}

	private GPSThread gps_thread = null;

	// Listen to the GPS in a separate thread
	private class GPSThread extends Thread implements LocationListener,
			GpsStatus.Listener {
		private Location lastLocation = null;
		private volatile Looper looper = null;

		// Constructor - mostly done in the run() function
		public GPSThread() {
			start();
		}

		@Override
		public void run() {
			// A looper must exist on this thread before requestLocationUpdates() can deliver
			// callbacks to it.
			Looper.prepare();
			looper = Looper.myLooper();

			// Grab the last known location
			if (mLocationManager != null) {
				Location location = mLocationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (location != null) {
					// Seeding from the cached fix gives values before the first live update and
					// sets lastLocation for the bearing.
					onLocationChanged(location);
				}

				// Start listening for updates
				try {
					mLocationManager
							.requestLocationUpdates(
									LocationManager.GPS_PROVIDER, updatePeriod,
									updateAccuracy, this, Looper.myLooper());
					mLocationManager.addGpsStatusListener(this);
				} catch (Exception e) {
					Log.e(TAG, "GPSThread run() : " + e.toString());
					quit();
				}
			}
			// Go into the loop
			Looper.loop();

			// Once quit, remove the listeners
			if (mLocationManager != null) {
				mLocationManager.removeUpdates(this);
				mLocationManager.removeGpsStatusListener(this);
			}
		}

		// Quit this thread's own looper, whichever thread calls it
		public void quit() {
			try {
				// A thread that has only just started may not have its looper yet
				while (looper == null && isAlive())
					Thread.yield();
				mLocationManager.removeUpdates(this);
				this.interrupt();
				looper.quit();
			} catch (Exception e) {
			}
		}

		// handle the location change; check it's not zero accuracy
		@Override
		public void onLocationChanged(Location location) {
			mAccuracy = location.getAccuracy();
			// Fixes with no accuracy (0) leave the position untouched, but mAccuracy still records
			// them.
			if (mAccuracy > 0) {
				mLatitude = (float) location.getLatitude();
				mLongitude = (float) location.getLongitude();
				mAltitude = (float) location.getAltitude();
				mSpeed = location.getSpeed();

				if (location.hasBearing()) {
					mBearing = location.getBearing();

				}
				else if (lastLocation != null) {
					// With no reported bearing, use the direction from the previous accepted fix
					// to this one.
					mBearing = lastLocation.bearingTo(location);
				}

				// This advances only on accepted fixes, so derived bearings skip rejected ones.
				lastLocation = location;

			}
		}

		// Status changes - we're not interested in changes of network source
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		// When enabled, clear the satellite ratio
		@Override
		public void onProviderEnabled(String provider) {
			// Cleared so an old ratio is not reported until the next satellite status event.
			mSat = 0;
		}

		// When disabled, clear the satellite ratio
		@Override
		public void onProviderDisabled(String provider) {
			mSat = 0;
		}

		// Handle GPS changes like NumSatellites
		@Override
		public void onGpsStatusChanged(int event) {

			switch (event) {
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				if (mLocationManager != null) {
					GpsStatus status = mLocationManager.getGpsStatus(null);
					try {
						int total = 0, use = 0;
						// For example, 6 of 8 satellites used in the fix gives mSat = 6 / 8 * 10 =
						// 7.5.
						for (GpsSatellite sat : status.getSatellites()) {
							total++;
							if (sat.usedInFix())
								use++;
						}
						// Share of visible satellites used in the fix, scaled to 0..10
						mSat = total > 0 ? (float) use / total * 10.0f : 0;
					} catch (Exception e) {
						System.out.println("GPS status: " + e.toString());
					}
				}
				break;
			}

		}
	}
}
