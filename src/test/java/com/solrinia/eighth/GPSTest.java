/*
 * Tests GPS through StartActivity's lifecycle with the location shadow, whose GpsStatus calls are
 * served by ShadowGpsLocationManager. Fixes and satellite status are fed through the shadow. GPS
 * takes them up off the test thread, so each effect is awaited with Host.await before its fields
 * are read. Pausing the activity must end every GPSThread this test started and remove all
 * location listeners.
 */
package com.solrinia.eighth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class GPSTest {

  /**
   * Builds a GPS-provider fix in which second sets both clocks: second 2 gives a time of 2000 ms
   * and an elapsed realtime of 2000000000 ns.
   */
  private static Location fix(double lat, double lon, float accuracy, long second) {
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(lon);
    l.setAltitude(30);
    l.setAccuracy(accuracy);
    l.setSpeed(2.5f);
    l.setTime(second * 1000);
    l.setElapsedRealtimeNanos(second * 1000000000L);
    return l;
  }

  /**
   * Live threads of GPS's nested GPSThread class, matched by class name.
   */
  private static Set<Thread> gpsThreads() {
    return Thread.getAllStackTraces().keySet().stream()
        .filter(t -> t.isAlive() && t.getClass().getName().endsWith("GPS$GPSThread"))
        .collect(Collectors.toSet());
  }

  @Test
  public void onPollGivesTheLatestAcceptedFixUntilPaused() throws Exception {
    // Threads left by earlier tests are recorded, so that after pause only those started here
    // count.
    Set<Thread> othersStarted = gpsThreads();
    ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
    GPS gps = StartActivity.gps;
    ShadowLocationManager lm = shadowOf((LocationManager) StartActivity.getAppContext()
        .getSystemService(Context.LOCATION_SERVICE));
    // Fixes are only delivered once GPS has registered its listener, which happens off the test
    // thread.
    Host.await(() -> !lm.getLocationUpdateListeners().isEmpty());

    Location first = fix(51.5, -0.12, 5, 1);
    first.setBearing(90);
    Location second = fix(51.501, -0.119, 4, 2);
    lm.simulateLocation(first);
    lm.simulateLocation(second);
    // the bearing, from the first fix to the second, is written last
    Host.await(() -> gps.mLatitude == 51.501f && gps.mBearing == first.bearingTo(second));
    // onPoll gives the latest accepted fix as JSON, here the second one.
    JSONObject poll = new JSONObject(gps.onPoll());
    assertEquals(51.501, poll.getDouble("lat"), 1e-4);
    assertEquals(-0.119, poll.getDouble("lon"), 1e-4);
    assertEquals(30, poll.getDouble("alt"), 1e-4);
    assertEquals(2.5f, gps.mSpeed, 0);

    // a fix without accuracy is noted but leaves the position as it was
    lm.simulateLocation(fix(40, 10, 0, 3));
    Host.await(() -> gps.mAccuracy == 0);
    assertEquals(51.501f, gps.mLatitude, 0);

    GnssStatus.Builder sats = new GnssStatus.Builder();
    for (int svid = 1; svid <= 8; svid++) {
      sats.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30, 45, 90, true, true, svid <= 6,
          false, 0, false, 0);
    }
    lm.simulateGnssStatus(sats.build());
    // From these eight satellites, six of them marked as used in the fix, GPS must report 7.5.
    assertEquals(7.5f, gps.mSat, 0);

    // set one after the other, so that the second stops a thread that has only just started
    gps.setUpdatePeriod(2000);
    gps.setUpdateAccuracy(5);
    // The new period shows up as a GPS-provider request with a 2000 ms interval.
    Host.await(() -> lm.getLocationRequests(LocationManager.GPS_PROVIDER).stream()
        .anyMatch(r -> r.getIntervalMillis() == 2000));

    start.pause();
    // The wait passes once every GPS thread still alive was already there before this test.
    Host.await(() -> othersStarted.containsAll(gpsThreads()));
    assertTrue(lm.getLocationUpdateListeners().isEmpty());
    sats.addSatellite(GnssStatus.CONSTELLATION_GPS, 9, 30, 45, 90, true, true, true, false, 0, false, 0);
    lm.simulateGnssStatus(sats.build());
    // A ninth satellite sent after pause leaves the value unchanged, since no status listener is
    // left.
    assertEquals(7.5f, gps.mSat, 0);
    boolean[] ran = {false};
    // A task posted to the main looper must still run after the pause.
    new Handler(Looper.getMainLooper()).post(() -> ran[0] = true);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(ran[0]);
  }
}
