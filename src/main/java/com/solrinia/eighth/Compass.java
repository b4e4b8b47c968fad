/*
 * Combines accelerometer and magnetometer readings into azimuth, pitch and roll in degrees in the
 * public orientation array. onResume registers this listener with both sensors and onPause
 * unregisters it from both. Each event stores its sensor's latest values, and orientation is
 * recomputed only once both sensors have reported at least once.
 */
package com.solrinia.eighth;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class Compass implements SensorEventListener {
  private SensorManager mSensorManager=null;
  private Sensor accelerometer=null;
  private Sensor magnetometer=null;
  private Context ctx=null;
  /**
   * Hold copies of the latest reading from each sensor; both stay null until that sensor's first
   * event.
   */
  private float[] mGravity=null;
  private float[] mGeomagnetic=null;
  private float R[] = new float[9];
  private float I[] = new float[9];
  public float orientation[] = new float[3];

/******************************************************************************
* Constructor, register sensor, and onResume, onPause handlers
******************************************************************************/

  public Compass (Context c) {
    ctx=c;
    registerSensor();
  }

  public void onResume() {
    mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
    mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
  }

  public void onPause() {
    mSensorManager.unregisterListener(this);
  }

/******************************************************************************
* private methods
******************************************************************************/

  private void registerSensor() {
    mSensorManager=(SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
    accelerometer=mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    magnetometer=mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
  }
  
  public void onAccuracyChanged (Sensor sensor, int acc) {
  }

  public void onSensorChanged (SensorEvent event) {
    if (event.sensor.getType()==Sensor.TYPE_ACCELEROMETER) {
      mGravity=event.values.clone();
    }
    if (event.sensor.getType()==Sensor.TYPE_MAGNETIC_FIELD) {
      mGeomagnetic=event.values.clone();
    }
    if (mGravity!=null && mGeomagnetic!=null) {
      // getRotationMatrix returns false when the readings cannot give a rotation, such as in free
      // fall; orientation then keeps its previous values.
      if (SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic)) {
        SensorManager.getOrientation(R, orientation);
        // getOrientation gives radians; converting, for example, 1.5708 gives 90.0, so azimuth
        // runs from -180 to 180 degrees.
        orientation[0]=(float)Math.toDegrees(orientation[0]);
        orientation[1]=(float)Math.toDegrees(orientation[1]);
        orientation[2]=(float)Math.toDegrees(orientation[2]);
      }
    }
  }

}
