/*
 * Handles only the alarm action and hands that intent's "json" string extra to the native
 * launchAlarm.
 */
package com.solrinia.eighth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

  public static final String ALARM_ACTION_NAME = "com.solrinia.eighth.broadcast.ALARM";

  @Override
  public void onReceive(Context context, Intent intent) {

    // compareTo returns 0 only for equal strings.
    if (0==intent.getAction().compareTo(ALARM_ACTION_NAME)) {
      String json = intent.getStringExtra("json");
      launchAlarm(json);
    }
  }
  private native void launchAlarm(String s);
}
