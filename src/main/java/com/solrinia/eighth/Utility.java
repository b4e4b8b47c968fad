package com.solrinia.eighth;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Date;

import org.json.JSONObject;

public class Utility {
	static final String TAG = "8th:Utility";
	public static final String ALARM_ACTION_NAME = "com.solrinia.eighth.broadcast.ALARM";

	// Call with a parameter JSON like this:
	// {"when": t, ... }
	public static void atRun(String parameter) {
		try {
			Context ctx = StartActivity.getAppContext();
			AlarmManager am = ((AlarmManager) ctx
					.getSystemService(Context.ALARM_SERVICE));

			JSONObject obj = new JSONObject(parameter);
			// Convert the epoch time t (in seconds) into a Date
			Date when = new Date(obj.getLong("when") * 1000);
			Intent intent = new Intent(ALARM_ACTION_NAME);
			intent.putExtra("json", obj.toString());
			// Request code 0 and a fixed action make every call match the same PendingIntent, so a
			// new alarm replaces the pending one, and FLAG_UPDATE_CURRENT gives it the new JSON.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
			am.set(AlarmManager.RTC_WAKEUP, when.getTime(), pendingIntent);
			
		} catch (Exception e) {
			Log.i(TAG, "Could not parse " + parameter);
		}
	}
	
	// Get the startup arguments held by StartActivity
	public static String getArgs() {
		String ret = "";
		// Returns an empty string rather than null when no arguments are held.
		if (StartActivity.args != null) {
			ret = StartActivity.args;
		}
		Log.i(TAG, "getArgs = [" + ret + "]");
		return ret;
	}
		

	// Utility function to restart the App
	public static void restart() {
		Context ctx = StartActivity.getAppContext();
		PackageManager pm = ctx.getPackageManager();
		Intent intent = pm.getLaunchIntentForPackage(ctx.getPackageName());
		// If the launch activity is already in the task, the activities above it are cleared.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		ctx.startActivity(intent);
	}
}
