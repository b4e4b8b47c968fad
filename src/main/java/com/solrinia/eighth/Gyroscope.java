package com.solrinia.eighth;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class Gyroscope implements SensorEventListener {

	private SensorManager mSensorManager = null;
	private Sensor gyro = null;
	private Context ctx = null;

	// Publicly used variables
	public boolean mEnabled = false;
	public boolean mExists = false;

	/**
	 * This is null until the first sensor event arrives.
	 */
	public float[] mData = null;
	public int mAcc = 0;

	// Create a new gyroscope object for use. Listening starts in onResume()
	public Gyroscope(Context context) {
		ctx = context;
		registerSensor();
	}

	// Deal with a resume, registering the listener etc.
	public void onResume() {
		try {
			// SENSOR_DELAY_UI sets the rate. A failure is only logged, and no readings arrive.
			mSensorManager.registerListener(this, gyro,
					SensorManager.SENSOR_DELAY_UI);
		} catch (Exception e) {
			System.out.println("Gyro resume: " + e.toString());
		}
	}

	// Deal with a pause
	public void onPause() {
		try {
			mSensorManager.unregisterListener(this);
		} catch (Exception e) {
			System.out.println("Gyro pause: " + e.toString());
		}
	}

	// Try to look up the gyroscope sensor.
	private void registerSensor() {
		mExists = false;
		mEnabled = false;

		try {
			mSensorManager = (SensorManager) ctx
					.getSystemService(Context.SENSOR_SERVICE);
			gyro = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			// These flags are true only if the device has a gyroscope.
			mExists = gyro != null;
			mEnabled = mExists;

		} catch (Exception e) {
			System.out.println("registerSensor() exception: " + e.toString());
		}
	}

	// handle parameter accuracy changes
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	// Actually handle a sensor change
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Copy the array, because the framework may reuse it for later events. The copy keeps
		// mData stable for readers.
		mData = event.values.clone();

		mAcc = event.accuracy;
	}
}
