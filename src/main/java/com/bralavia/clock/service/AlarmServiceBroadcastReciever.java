package com.bralavia.clock.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.bralavia.clock.alert.AlarmAlertActivity;
import com.bralavia.clock.alert.StaticWakeLock;
import com.bralavia.clock.bean.Alarm;
import com.bralavia.clock.bean.Alarms;
import com.bralavia.clock.db.Database;

import java.util.Calendar;
import java.util.Map;

/**
 * Schedules the next alarm of the alarm table (or a saved snooze that comes first) as one
 * broadcast to this receiver; when that broadcast arrives it opens AlarmAlertActivity.
 * A broadcast without ACTION_ALARM_ALERT (as MainActivity and AlarmAlertActivity send) reschedules.
 */
public class AlarmServiceBroadcastReciever extends BroadcastReceiver {

	private static final String LOGTAG = "AlarmServiceReciever";

	public static final String ACTION_ALARM_ALERT = "com.bralavia.clock.action.ALARM_ALERT";
	public static final String EXTRA_ALARM_ID = "alarm_id";
	public static final String EXTRA_ALARM_TIME = "alarm_time";
	/**
	 * Request code of the single alert PendingIntent; extras don't count toward its identity, so
	 * every schedule replaces the one before.
	 */
	public static final int REQUEST_ALARM_ALERT = 100;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_ALARM_ALERT.equals(intent.getAction())) {
			startAlarmAlert(context, intent);
		} else {
			scheduleNextAlarm(context);
		}
	}

	private void startAlarmAlert(Context context, Intent intent) {
		int id = intent.getIntExtra(EXTRA_ALARM_ID, -1);
		// Read at ring time, so edits made after scheduling are shown.
		Alarm alarm = Database.getAlarm(id);
		if (alarm == null) {
			Log.e(LOGTAG, "no alarm with id " + id);
			return;
		}
		alarm.setAlarmTimeLong(intent.getLongExtra(EXTRA_ALARM_TIME, System.currentTimeMillis()));
		// Released by AlarmAlertActivity.onPause.
		StaticWakeLock.lockOn(context);
		Intent alertIntent = new Intent(context, AlarmAlertActivity.class);
		alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		alertIntent.putExtra("alarm", alarm);
		context.startActivity(alertIntent);
	}

	private static void scheduleNextAlarm(Context context) {
		long now = System.currentTimeMillis();
		int nextId = -1;
		long nextTime = Long.MAX_VALUE;
		for (Alarm alarm : Database.getAllEnableAlarm()) {
			long time = getNextAlarmTime(alarm, now);
			if (time < nextTime) {
				nextId = alarm.getId();
				nextTime = time;
			}
		}
		// A snooze still ahead replaces the alarm when it comes first.
		for (Map.Entry<Integer, Long> snooze : Alarms.getSnoozeAlarms(context).entrySet()) {
			long time = snooze.getValue();
			if (time > now && time < nextTime) {
				nextId = snooze.getKey();
				nextTime = time;
			}
		}
		if (nextId == -1) {
			Log.i(LOGTAG, "no alarm to schedule");
			cancelAlarmAlert(context);
			return;
		}
		Intent intent = new Intent(context, AlarmServiceBroadcastReciever.class);
		intent.setAction(ACTION_ALARM_ALERT);
		intent.putExtra(EXTRA_ALARM_ID, nextId);
		intent.putExtra(EXTRA_ALARM_TIME, nextTime);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_ALARM_ALERT, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Log.i(LOGTAG, "scheduling alarm " + nextId + " at " + nextTime);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Alarm.setExactAlarm(alarmManager, AlarmManager.RTC_WAKEUP, nextTime, pendingIntent);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, nextTime, pendingIntent);
		}
	}

	/**
	 * Cancels the scheduled alert, if there is one.
	 */
	public static void cancelAlarmAlert(Context context) {
		Intent intent = new Intent(context, AlarmServiceBroadcastReciever.class);
		intent.setAction(ACTION_ALARM_ALERT);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_ALARM_ALERT, intent,
				PendingIntent.FLAG_NO_CREATE);
		if (pendingIntent != null) {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
		}
	}

	/**
	 * At mHour:mMinute today if that is still ahead, else on the next day; a repeating alarm
	 * moves on to the next day whose bit is set.
	 */
	private static long getNextAlarmTime(Alarm alarm, long now) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		c.set(Calendar.HOUR_OF_DAY, alarm.mHour);
		c.set(Calendar.MINUTE, alarm.mMinute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (c.getTimeInMillis() <= now) {
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		if (alarm.mDaysOfWeek.isRepeatSet()) {
			// DAY_OF_WEEK runs Sunday 1 ... Saturday 7; the bits run Sunday 0 ... Saturday 6.
			for (int i = 0; i < 7 && !alarm.mDaysOfWeek.isSet(c.get(Calendar.DAY_OF_WEEK) - 1); i++) {
				c.add(Calendar.DAY_OF_YEAR, 1);
			}
		}
		return c.getTimeInMillis();
	}
}
