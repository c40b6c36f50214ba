package com.bralavia.clock.service;

import android.content.Context;
import android.content.Intent;

public class AlarmManagerHelper {

	/**
	 * Tells the system whether an alarm is set, so the status bar can show the alarm icon.
	 */
	public static void setStatusBarIcon(Context context, boolean enabled) {
		Intent alarmChanged = new Intent("android.intent.action.ALARM_CHANGED");
		alarmChanged.putExtra("alarmSet", enabled);
		context.sendBroadcast(alarmChanged);
	}
}
