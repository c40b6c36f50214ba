package com.bralavia.clock.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bralavia.clock.datastore.WDAlarmManager;

/**
 * Glue class: sets alarm on boot and on time or time zone changes.
 */

public class AlarmInitReceiver extends BroadcastReceiver {

    /**
     * Logs the next snooze time before and after the cleanup, so the log shows what was dropped.
     */
    private void disableOldSnoozeAndLog(Context context, String intenttype) {
    	long alarmTime = WDAlarmManager.getNextSnoozeAlarmTimeMS(context);
    	Log.i("bralavia", "disableOldSnoozeAndLog: " + intenttype + ", nextSnooze prior is " + alarmTime);
    	WDAlarmManager.disableOldSnoozes(context);
    	alarmTime = WDAlarmManager.getNextSnoozeAlarmTimeMS(context);
    	Log.i("bralavia", "" + intenttype + ", nextSnooze after is " + alarmTime);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	// Without a content resolver no alarm can be read, so nothing is rescheduled.
    	if (context.getContentResolver() == null) {
    		Log.i("bralavia", "AlarmInitReceiver: FAILURE unable to get content resolver.  Alarms inactive.");
    		return;
    	}

    	// Any action reaches the final rescheduling; only the three listed actions also drop old
    	// snoozes first.
    	String action = intent.getAction();
    	// case 1. after the phone boot up completely, drop old snoozes.
    	if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
    		disableOldSnoozeAndLog(context, "BOOT_COMPLETED");
    	}

    	// case 2. if something changed the time or the time zone, drop old snoozes.
    	if (action.equals(Intent.ACTION_TIME_CHANGED)) {
    		disableOldSnoozeAndLog(context, "TIME_CHANGED");
    	}
    	if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
    		disableOldSnoozeAndLog(context, "TIMEZONE_CHANGED");
    	}

    	// case 3. if has alarm, then enable alarm
    	WDAlarmManager.SetNextAlarm(context);
    }
}
