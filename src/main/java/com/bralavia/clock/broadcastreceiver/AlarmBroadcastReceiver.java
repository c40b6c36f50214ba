/*
 * Keeps the device awake when an alarm broadcast arrives and restarts the ringing service with the
 * alarm's id, snooze flag and test flag taken from the incoming intent. The wake lock sits in a
 * static field shared with releaseWakeLock, which must be called elsewhere once ringing ends. A
 * second acquire while one is held does nothing, so acquires and releases pair one to one.
 */
package com.bralavia.clock.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.bralavia.clock.datastore.AlarmData.AlarmColumns;
import com.bralavia.clock.datastore.WDAlarmManager;
import com.bralavia.clock.wd_service.AlarmNoiser;

/**
 * Glue class: receives the alarm broadcast, holds a wake lock and starts
 * the AlarmNoiser service.  Passes through Alarm ID.
 */

public class AlarmBroadcastReceiver extends BroadcastReceiver {

    /**
     * Null means no lock is held. Being static, it outlives this receiver instance, which lasts
     * only for one onReceive call.
     */
    private static PowerManager.WakeLock wakelock = null;

    public static void aquireWakeLock(Context context) {
    	if (wakelock != null) {
    		Log.i("bralavia", "aquiring wakelock NOT!");    		
    	} else {
    		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    		// The lock has no timeout, so it stays held until releaseWakeLock.
    		wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bralavia clock wake up alarm");
    		Log.i("bralavia", "aquiring wakelock");
    		wakelock.acquire();
    	}
    }

    private void createAndStartAlarmRingingService(Context context, long alarmId, boolean snoozed, boolean testAlarm) {
    	Intent alarmIntent = new Intent(context, AlarmNoiser.class);
    	// Stopping first means a running instance is ended before the service starts again with
    	// the new extras.
    	context.stopService(alarmIntent);
        alarmIntent.putExtra(AlarmColumns._ID, alarmId);
        alarmIntent.putExtra(WDAlarmManager.ALARM_SNOOZE_ON, snoozed);
        alarmIntent.putExtra(WDAlarmManager.IS_TEST_ALARM, testAlarm);
        context.startService(alarmIntent);
    }

    public static void releaseWakeLock() {
    	if (wakelock != null) {
    		Log.i("bralavia", "releasing wakelock");
    		wakelock.release();
    		// Clearing it lets the next aquireWakeLock create a new lock instead of skipping.
    		wakelock = null;
    	} else {
    		Log.i("bralavia", "wakelock was null when trying to release");
    	}
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	// Taken before the service is started, so the CPU stays awake once onReceive returns.
    	aquireWakeLock(context);

    	// Defaults to -1 when the intent has no id; that value is passed on unchanged.
    	long alarmId = intent.getLongExtra(AlarmColumns._ID, -1);
        Log.i("bralavia", "about to start alarm with id" + alarmId + " from intent - " + intent.toString());

        boolean testAlarm = intent.getBooleanExtra(WDAlarmManager.IS_TEST_ALARM, false);
        
        boolean snoozed = intent.getBooleanExtra(WDAlarmManager.ALARM_SNOOZE_ON, false);

        createAndStartAlarmRingingService(context, alarmId, snoozed, testAlarm);
    }
}
