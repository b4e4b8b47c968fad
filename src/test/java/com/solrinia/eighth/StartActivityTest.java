/*
 * Tests StartActivity in Robolectric. It checks the application context it keeps and that it is
 * the launch entry. It checks that the sensors and GPS are registered while the activity is
 * resumed and removed on pause, and that Utility.getArgs returns the launch arguments.
 */
package com.solrinia.eighth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

  @Test
  public void startKeepsTheAppAndRunsItsSensorsWithItself() throws Exception {
    // setup runs onCreate and onResume, so the listeners must already be registered at the checks
    // below.
    ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
    Context ctx = StartActivity.getAppContext();
    assertEquals("com.solrinia.eighth", ctx.getPackageName());
    assertEquals("8th", ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString());
    Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());

    SensorManager sensors = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
    ShadowLocationManager locations = shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE));
    assertTrue(shadowOf(sensors).hasListener(StartActivity.accelerometer));
    assertTrue(shadowOf(sensors).hasListener(StartActivity.gyroscope));
    assertTrue(shadowOf(sensors).hasListener(StartActivity.compass));
    // GPS registers its location listener off the test thread, so this is awaited rather than
    // asserted at once.
    Host.await(() -> !locations.getLocationUpdateListeners().isEmpty());
    // this device has no gyroscope
    assertFalse(StartActivity.gyroscope.mExists || StartActivity.gyroscope.mEnabled);

    start.pause();
    assertFalse(shadowOf(sensors).hasListener(StartActivity.accelerometer));
    assertFalse(shadowOf(sensors).hasListener(StartActivity.gyroscope));
    assertFalse(shadowOf(sensors).hasListener(StartActivity.compass));
    assertTrue(locations.getLocationUpdateListeners().isEmpty());
  }

  @Test
  public void getArgsGivesTheLaunchArgumentsOrEmpty() {
    // StartActivity.args is static and set on each onCreate, so the second launch, which has no
    // extra, replaces the first value, and getArgs then gives "".
    Robolectric.buildActivity(StartActivity.class, new Intent().putExtra("args", "-f app.8th")).setup();
    assertEquals("-f app.8th", Utility.getArgs());
    Robolectric.buildActivity(StartActivity.class).setup();
    assertEquals("", Utility.getArgs());
  }
}
