/*
 * Tests Utility's alarm scheduling and restart with Robolectric's AlarmManager and Application
 * shadows, after StartActivity has set the application context.
 */
package com.solrinia.eighth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

  @Test
  public void atRunSetsOneAlarmThatHandsItsJsonToTheCore() {
    Robolectric.buildActivity(StartActivity.class).setup();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) StartActivity.getAppContext()
        .getSystemService(Context.ALARM_SERVICE));

    // Text that is not JSON is only logged under Utility.TAG; JSON without a "when" key sets no
    // alarm.
    Utility.atRun("not json");
    assertEquals("Could not parse not json", Host.lastLog(Utility.TAG));
    Utility.atRun("{\"at\": 1}");
    assertNull(alarms.peekNextScheduledAlarm());

    Utility.atRun("{\"when\": 2000000000, \"job\": 1}");
    Utility.atRun("{\"when\": 2000000060, \"job\": 2}");
    // The second atRun replaces the first alarm, so one remains.
    assertEquals(1, alarms.getScheduledAlarms().size());
    ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
    // "when" is in seconds: 2000000060 s becomes 2000000060000 ms.
    assertEquals(2000000060000L, alarm.getTriggerAtMs());

    alarms.fireAlarm(alarm);
    // The alarm's work runs on the main looper, which is idled so that launchAlarm reaches the
    // core with the job's JSON.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("launchAlarm {\"when\":2000000060,\"job\":2}", Host.lastLog("8th:native"));
  }

  @Test
  public void restartStartsTheLaunchActivityClearingThoseAbove() {
    Robolectric.buildActivity(StartActivity.class).setup();
    Utility.restart();
    Intent started = shadowOf((Application) StartActivity.getAppContext())
        .getNextStartedActivity();
    assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
    // FLAG_ACTIVITY_CLEAR_TOP makes the restart clear any activities above StartActivity.
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
  }
}
