/*
 * Checks that StartActivity's accelerometer, gyroscope and compass listeners keep the latest
 * sensor reading and accuracy, and that the listeners are unregistered when the activity pauses.
 * The three sensors are added to the shadow SensorManager before the activity is set up, so they
 * are present when it starts listening. send pushes synthetic events to the listeners of the
 * chosen sensor, and readings are read back from static fields on StartActivity.
 */
package com.solrinia.eighth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorTest {
  private SensorManager sensors;
  private ActivityController<StartActivity> start;

  @Before
  public void startWithSensors() {
    sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD}) {
      shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
    }
    start = Robolectric.buildActivity(StartActivity.class).setup();
  }

  /**
   * Delivers the event only to listeners of the default sensor of that type; the timestamp is
   * fixed at 1 since no test reads it.
   */
  private void send(int type, int accuracy, float... values) {
    Sensor sensor = sensors.getDefaultSensor(type);
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(sensor).setValues(values).setAccuracy(accuracy).setTimestamp(1).build(), sensor);
  }

  @Test
  public void accelerometerKeepsTheLatestReadingWhileResumed() {
    // The second event must replace both the values and the accuracy of the first.
    send(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_STATUS_ACCURACY_LOW, 1, 2, 3);
    send(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0.1f, 9.8f, 0.2f);
    assertArrayEquals(new float[] {0.1f, 9.8f, 0.2f}, StartActivity.accelerometer.mData, 0);
    assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, StartActivity.accelerometer.mAcc);
    // Pausing must remove the listener from the sensor manager.
    start.pause();
    assertFalse(shadowOf(sensors).hasListener(StartActivity.accelerometer));
  }

  @Test
  public void gyroscopeKeepsTheLatestReadingWhileResumed() {
    send(Sensor.TYPE_GYROSCOPE, SensorManager.SENSOR_STATUS_ACCURACY_LOW, 0.5f, 0, 0);
    send(Sensor.TYPE_GYROSCOPE, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM, 0, -1.5f, 0.25f);
    assertArrayEquals(new float[] {0, -1.5f, 0.25f}, StartActivity.gyroscope.mData, 0);
    assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM, StartActivity.gyroscope.mAcc);
    // While resumed, the gyroscope must be marked both present and enabled.
    assertTrue(StartActivity.gyroscope.mExists && StartActivity.gyroscope.mEnabled);
    start.pause();
    assertFalse(shadowOf(sensors).hasListener(StartActivity.gyroscope));
  }

  @Test
  public void compassGivesOrientationInDegreesAndKeepsItInFreeFall() {
    // An upright pair of readings comes first; the flat pair that follows must fully replace it.
    send(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0, 9.81f, 0);
    send(Sensor.TYPE_MAGNETIC_FIELD, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0, -40, -22);
    // lying flat, with magnetic north along the device's x axis
    send(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0, 0, 9.81f);
    send(Sensor.TYPE_MAGNETIC_FIELD, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 22, 0, -40);
    // Lying flat with north along x, the expected azimuth is -90 degrees with zero pitch and roll,
    // within 0.001.
    assertArrayEquals(new float[] {-90, 0, 0}, StartActivity.compass.orientation, 1e-3f);
    // A zero acceleration reading, as in free fall, must leave the last orientation unchanged.
    send(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0, 0, 0);
    assertArrayEquals(new float[] {-90, 0, 0}, StartActivity.compass.orientation, 1e-3f);
  }
}
