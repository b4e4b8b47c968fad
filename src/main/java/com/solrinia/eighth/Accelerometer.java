/*
 * Wraps the device's default accelerometer as a polled sensor. The constructor looks the sensor up
 * once. onResume and onPause attach and detach this listener. Each event overwrites the public
 * mData and mAcc fields, which callers read directly rather than receiving callbacks.
 */
package com.solrinia.eighth;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class Accelerometer implements SensorEventListener {
  private SensorManager mSensorManager=null;
  private Sensor accelerometer=null;
  private Context ctx=null;
  public boolean mEnabled=false;
  public boolean mExists=false;
  /**
   * Stays null until the first event arrives, so readers must check it before indexing; afterwards
   * it holds the x, y and z values of the latest reading.
   */
  public float[] mData=null;
  public int mAcc=0;

/******************************************************************************
* Accelerometer public methods
******************************************************************************/
  
  public Accelerometer (Context c) {
    ctx=c;
    registerSensor();
  }

  public void onResume() {
    // SENSOR_DELAY_UI asks for a rate suited to user interface updates; events keep arriving until
    // onPause unregisters this listener.
    mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
  }

  public void onPause() {
    mSensorManager.unregisterListener(this);
  }

/******************************************************************************
* Accelerometer private methods
******************************************************************************/

  private void registerSensor() {
    // Flags are cleared before the lookup so that an exception thrown part way leaves both false
    // rather than holding an older value.
    mExists=false;
    mEnabled=false;
    try {
      mSensorManager=(SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
      accelerometer=mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      // Both flags are set only if the device has an accelerometer.
      mExists=accelerometer!=null;
      mEnabled=mExists;
    } catch (Exception e) {
      System.out.println("registerSensor() exception: " + e.toString());
    }
  }
  
  public void onAccuracyChanged (Sensor sensor, int acc) {
  }

  public void onSensorChanged (SensorEvent e) {
    // Copied because the framework may reuse the event's values array for later events; each event
    // replaces the reference, so a copy a caller took earlier keeps its old numbers.
    mData=(e.values.clone());
    mAcc=e.accuracy;
  //we cheat and do not check type, we know it's an accelerometer, right?
  }

}
