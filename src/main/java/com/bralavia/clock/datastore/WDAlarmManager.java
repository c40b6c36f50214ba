/*
 * Stores alarm rows and their ring lists through a content provider, and schedules the next
 * wake-up with the system AlarmManager. Shared state lives in one private preferences file: the
 * next alarm time, the pending snooze time and id, per-alarm snooze counts, and a few user
 * settings. SetNextAlarm asks NextAlarmCalculator for the next enabled alarm and schedules it or
 * cancels the broadcast. If a stored snooze would ring earlier, it cancels that broadcast and
 * schedules the snooze in its place. setSnooze and disableSnooze change the snooze keys first and
 * then call SetNextAlarm, so every schedule change ends in that one method.
 */
package com.bralavia.clock.datastore;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;

import com.torvidor.clock.R;
import com.bralavia.clock.BralaviaApplication;
import com.bralavia.clock.bean.Alarm;
import com.bralavia.clock.broadcastreceiver.AlarmBroadcastReceiver;
import com.bralavia.clock.model.RingEditItem;
import com.bralavia.clock.service.AlarmManagerHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Holds only static members. Every schedule goes through an Intent for AlarmBroadcastReceiver with
 * request code 0, so regular and snooze alarms share one PendingIntent identity and a later
 * schedule replaces an earlier one.
 */
public class WDAlarmManager {

    /**
     * Preferences file opened with MODE_PRIVATE. A -1 stored under NEXT_ALARM_MS or
     * ALARM_SNOOZE_TIME means "none scheduled".
     */
    public static String ALARM_PREF_FILE = "alarm_snooze_pref_file";
    /**
     * Epoch milliseconds of the scheduled regular alarm, written by saveNextAlarmTimeInMs; it is
     * set to -1 when the broadcast is cancelled, including when a snooze takes the slot.
     */
    public static String NEXT_ALARM_MS = "next_alarm_ms";
    public static String ALARM_RINGING_ID = "alarm_ringing_id";
    /**
     * Epoch milliseconds at which the pending snooze rings, or -1; isSnoozeSet, shouldDoSnooze and
     * SetNextAlarm all treat -1 as "no snooze".
     */
    public static String ALARM_SNOOZE_TIME = "alarm_snooze_time";
    /**
     * Used here as an Intent extra key rather than a preference: a boolean telling the receiver
     * whether the broadcast is a snooze.
     */
    public static String ALARM_SNOOZE_ON = "alarm_snooze_on";
    /**
     * Alarm id the pending snooze belongs to; it is read together with ALARM_SNOOZE_TIME in
     * setupSnoozeAlertIfNeeded.
     */
    public static String ALARM_SNOOZE_ID = "alarm_snooze_id";
    /**
     * Prefix only; the real key is prefix + "_" + id, so alarm 7 is counted under
     * "alarm_snooze_count_7".
     */
    private static String ALARM_SNOOZE_COUNT = "alarm_snooze_count";
    public static final String ALARM_SNOOZE_INTERVAL_SET = "alarm_snooze_interval_set";
    public static final String ALARM_GRADUALLY_RING_ON_SET = "alarm_gradually_ring_on_set";
    public static final String ALARM_VOLUMN_SET = "alarm_volumn_set";
    public static final String ALARM_STAT_DELAY = "ALARM_STAT_DELAY";
    public static final String ALARM_NOISE_START_TIMESTAMP = "ALARM_NOISE_START_TIMESTAMP";
    public static final String IS_TEST_ALARM = "IS_TEST_ALARM";

    /**
     * Reads the whole alarm table and scans for the matching _id; returns null when no row
     * matches, and the last matching row if more than one does.
     */
    public static AlarmData getAlarm(Context context, long id) {
        AlarmData alarmData = null;

        Cursor c = context.getApplicationContext().getContentResolver()
                .query(AlarmData.AlarmColumns.CONTENT_URI, null, null, null, null);
        long nextId;
        while (c.moveToNext()) {
            nextId = c.getLong(c.getColumnIndex("_id"));
            if (nextId == id) {
                alarmData = new AlarmData(c);
                // The constructor reads from the cursor, but the id is assigned here from the _id
                // column.
                alarmData.alarmId = nextId;
            }
        }

        if (c != null) {
            c.close();
        }
        return alarmData;
    }

    /**
     * Uses the application context held statically, so it needs no caller context; an empty table
     * gives an empty list, never null.
     */
    public static ArrayList<AlarmData> getAlarms() {
        ArrayList<AlarmData> list_alarmData = new ArrayList<AlarmData>();
        Cursor c = BralaviaApplication.appContext.getContentResolver()
                .query(AlarmData.AlarmColumns.CONTENT_URI, null, null, null, null);
        long nextId;
        while (c.moveToNext()) {
            nextId = c.getLong(c.getColumnIndex("_id"));
            AlarmData temp_ad = new AlarmData(c);
            temp_ad.alarmId = nextId;
            list_alarmData.add(temp_ad);
        }

        if (c != null) {
            c.close();
        }
        return list_alarmData;
    }

    /**
     * ad.time must be non-null because its epoch value is stored. The returned id is the last path
     * segment of the Uri the provider hands back from insert.
     */
    public static long AddNewAlarm(Context context, AlarmData ad) {
        Uri new_uri;
        ContentValues alarmInfo = new ContentValues();
        alarmInfo.put("name", ad.name);
        alarmInfo.put("time", ad.time.getTime());
        alarmInfo.put("repeats", ad.getCodedRepeatString(context));
        alarmInfo.put("ringtone", ad.getRingtoneString());
        alarmInfo.put("active", ad.onOff);
        alarmInfo.put("al_volume", ad.alarmVolume);
        alarmInfo.put("desc", ad.getDescription());
        alarmInfo.put("vibration", ad.hasVibration);
        new_uri = context.getContentResolver().insert(AlarmData.AlarmColumns.CONTENT_URI,
                alarmInfo);
        return ContentUris.parseId(new_uri);
    }

    /**
     * Deletes one row by id-appended Uri. If a snooze is pending for this alarm, only its time is
     * reset to -1 (the stored snooze id stays). No reschedule happens here.
     */
    public static void deleteAlarm(Context context, long id) {
        Uri alarm_uri = ContentUris.withAppendedId(AlarmData.AlarmColumns.CONTENT_URI,
                id);
        context.getApplicationContext().getContentResolver()
                .delete(alarm_uri, null, null);
        // A snooze of the deleted alarm goes with it.
        SharedPreferences prefs = context.getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE);
        if (prefs.getLong(ALARM_SNOOZE_ID, -1) == id) {
            prefs.edit().putLong(ALARM_SNOOZE_TIME, -1).commit();
        }
    }

    /**
     * Replace semantics: all existing rings of the alarm are deleted first, then each item is
     * inserted in list order; a null list leaves the alarm with no rings.
     */
    public static void saveAlarmRings(ArrayList<RingEditItem> ringstons,
                                      long _id, Context context) {
        deleteAlarmRingstones(context, _id);
        if (ringstons != null) {
            int size = ringstons.size();
            for (int i = 0; i < size; ++i) {
                SaveAlarmRing(ringstons.get(i), _id, context);
            }
        }
    }

    /**
     * Inserts one ring row linked by alarm_id; the column is spelled "ringstone", and
     * getAlarmRings and the filtered delete use the same spelling.
     */
    public static void SaveAlarmRing(RingEditItem editItem, long alarm_id,
                                     Context context) {
        ContentValues values = new ContentValues();
        values.put("alarm_id", alarm_id);
        values.put("ringstone", editItem.data);
        values.put("singer", editItem.singer);
        values.put("title", editItem.title);
        values.put("channel", editItem.channel_id);
        values.put("ring_type", editItem.mRingType);
        context.getContentResolver().insert(AlarmRingstones.AlarmRingsColumns.CONTENT_URI,
                values);
    }

    /**
     * Order matters. The regular alarm is scheduled first and its time saved, then the snooze is
     * compared against it. Example: regular alarm 07:00 and snooze 06:55. The snooze is earlier,
     * so cancelPendingAlarmIntent sets NEXT_ALARM_MS to -1 and the snooze is scheduled with
     * isSnooze true.
     */
    public static void SetNextAlarm(Context context) {

        Log.i("bralavia", "begin function SetNextAlarm");
        NextAlarmCalculator nac = NextAlarmCalculator.getNextAlarm(context);
        if (nac.hasFoundNextEneabledAlarm()) {
            Log.e("myweidi", "SetNextAlarm start 1");
            createAlarmPendingIntent(context, nac);

        } else {

            Log.e("myweidi", "SetNextAlarm start 2");
            cancelPendingAlarmIntent(context);
        }

        long nextSnoozeTimeMS = getNextSnoozeAlarmTimeMS(context);
        // Compares against the calculator's alarm time, not the saved preference, so it uses the
        // value computed in this call.
        if (isSnoozeScheduledToRingBeforeAlarm(nextSnoozeTimeMS, nac)) {
            Log.e("myweidi", "SetNextAlarm start 3");
            cancelPendingAlarmIntent(context);
            setupSnoozeAlertIfNeeded(context);
        } else {
            Log.e("myweidi", "SetNextAlarm start 4");

        }

    }

    /**
     * Rewrites every column, including active, for the row whose id is appended to the Uri; fields
     * not set on the AlarmData are written as whatever it currently holds.
     */
    public static void UpdateAlarm(Context context, AlarmData alarm, long id) {
        ContentValues alarmUpdateInfo = new ContentValues();
        alarmUpdateInfo.put("name", alarm.name);
        alarmUpdateInfo.put("time", alarm.time.getTime());
        alarmUpdateInfo.put("repeats",
                alarm.getCodedRepeatString(context));
        alarmUpdateInfo.put("ringtone", alarm.getRingtoneString());
        alarmUpdateInfo.put("al_volume", alarm.alarmVolume);
        alarmUpdateInfo.put("desc", alarm.getDescription());
        alarmUpdateInfo.put("vibration", alarm.hasVibration);
        alarmUpdateInfo.put("active", alarm.onOff);
        Uri alarm_uri = ContentUris.withAppendedId(AlarmData.AlarmColumns.CONTENT_URI,
                id);
        context.getContentResolver()
                .update(alarm_uri, alarmUpdateInfo, null, null);
    }

    /**
     * Writes the same columns to the same row as the three-argument overload.
     */
    public static void UpdateAlarm(Context context, AlarmData alarmdata,
                                   long id, boolean toOpen) {
        ContentValues alarmUpdateInfo = new ContentValues();
        alarmUpdateInfo.put("name", alarmdata.name);
        alarmUpdateInfo.put("time", alarmdata.time.getTime());
        alarmUpdateInfo.put("repeats",
                alarmdata.getCodedRepeatString(context));
        alarmUpdateInfo.put("ringtone", alarmdata.getRingtoneString());
        alarmUpdateInfo.put("al_volume", alarmdata.alarmVolume);
        alarmUpdateInfo.put("desc", alarmdata.getDescription());
        alarmUpdateInfo.put("vibration", alarmdata.hasVibration);
        alarmUpdateInfo.put("active", alarmdata.onOff);
        Uri alarm_uri = ContentUris.withAppendedId(AlarmData.AlarmColumns.CONTENT_URI,
                id);
        context.getContentResolver()
                .update(alarm_uri, alarmUpdateInfo, null, null);
    }

    /**
     * Queries by alarm id appended to the ring table Uri. Items get a 1-based position in cursor
     * order, so three rows become no 1, 2 and 3.
     */
    public static ArrayList<RingEditItem> getAlarmRings(Context context,
                                                        long alarm_id) {
        ArrayList<RingEditItem> list_ring = new ArrayList<RingEditItem>();
        Uri uri = ContentUris.withAppendedId(AlarmRingstones.AlarmRingsColumns.CONTENT_URI,
                alarm_id);
        Cursor recordsCursor = context.getContentResolver().query(uri, null,
                null, null, null);
        int ringstoneidx = recordsCursor
                .getColumnIndex("ringstone");
        int titleidx = recordsCursor.getColumnIndex("title");
        int singeridx = recordsCursor.getColumnIndex("singer");
        int channelidx = recordsCursor
                .getColumnIndex("channel");
        int ring_typeidx = recordsCursor
                .getColumnIndex("ring_type");

        int no = 1;
        while (recordsCursor.moveToNext()) {
            RingEditItem ri = new RingEditItem();
            ri.data = recordsCursor.getString(ringstoneidx);
            ri.title = recordsCursor.getString(titleidx);
            ri.singer = recordsCursor.getString(singeridx);
            ri.no = no;
            ri.channel_id = recordsCursor.getInt(channelidx);
            ri.mRingType = recordsCursor.getInt(ring_typeidx);
            list_ring.add(ri);
            ++no;
        }
        if (recordsCursor != null) {
            recordsCursor.close();
        }
        return list_ring;
    }

    /**
     * Removes all rings of one alarm and returns how many rows the provider reports deleted.
     */
    public static int deleteAlarmRingstones(Context context, long alarm_id) {
        Uri uri = ContentUris.withAppendedId(AlarmRingstones.AlarmRingsColumns.CONTENT_URI,
                alarm_id);
        return context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Narrows the delete to rows whose ringstone equals the given string, passed as a bound
     * selection argument.
     */
    public static int deleteAlarmRingstones(Context context, long alarm_id,
                                            String ring_stone) {
        Uri uri = ContentUris.withAppendedId(AlarmRingstones.AlarmRingsColumns.CONTENT_URI,
                alarm_id);
        return context.getContentResolver().delete(uri,
                "ringstone=?",
                new String[]{ring_stone});
    }

    /**
     * Saves -1 as the next alarm time and clears the status-bar icon even when nothing was
     * scheduled.
     */
    private static void cancelPendingAlarmIntent(Context context) {
        Log.i("bralavia", "no valid alarm is found to be next in line. cancelling alarm broadcast");
        saveNextAlarmTimeInMs(context, -1);
        Intent cancelIntent = new Intent(context, AlarmBroadcastReceiver.class);
        // PendingIntent matching ignores extras, so this finds the broadcast whether it was
        // created for a regular alarm or a snooze.
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, 0, cancelIntent, PendingIntent.FLAG_NO_CREATE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE yields null when nothing is scheduled
        if (cancelPendingIntent != null) {
            alarmManager.cancel(cancelPendingIntent);
        }
        AlarmManagerHelper.setStatusBarIcon(context, false);
    }

    /**
     * Schedules with isSnooze false, then records the trigger time so shouldDoSnooze and
     * getNextAlarmTimeMS can compare against it.
     */
    private static void createAlarmPendingIntent(Context context, NextAlarmCalculator nextAlarmCalculator) {
        long id = nextAlarmCalculator.getNextAlarmId();
        long triggerAtMillis = nextAlarmCalculator.getAlarmTime();
        Log.i("bralavia", "createAlarmPendingIntent, alarm time: " + new Date(nextAlarmCalculator.getAlarmTime()).toLocaleString());
        schedulePendingIntent(context, triggerAtMillis, id, nextAlarmCalculator.getAlarmData(), false);

        saveNextAlarmTimeInMs(context, triggerAtMillis);
        logPendingIntentAlarmTime(triggerAtMillis, id);//just log
    }

    /**
     * A stored -1 is also less than now, so with no snooze set this still calls disableSnooze and
     * therefore SetNextAlarm.
     */
    public static void disableOldSnoozes(Context context) {
        long snoozeTime = getNextSnoozeAlarmTimeMS(context);
        long now = System.currentTimeMillis();
        if (snoozeTime < now) {
            Log.i("bralavia", "disabling old snoze!\n ");
            disableSnooze(context);
        }
    }

    /**
     * Clearing the time before SetNextAlarm means the snooze check there sees -1 and keeps the
     * regular alarm scheduled.
     */
    public static void disableSnooze(Context context) {//一执行这个函数，事件即启动了设置新的闹钟
        Log.i("bralavia", "no snoze!\n ");
        SharedPreferences prefs = context.getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE);
        prefs.edit().putLong(ALARM_SNOOZE_TIME, -1).commit();
        SetNextAlarm(context);
    }

    /**
     * Falls back to the current time when no start was recorded, so an elapsed time computed from
     * it is about zero.
     */
    public static long getAlarmNoiseTimeStamp(Context context) {

        return context.getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE)
                .getLong(ALARM_NOISE_START_TIMESTAMP,
                        System.currentTimeMillis());
    }

    /**
     * Returns 0 for an alarm that has never been snoozed.
     */
    public static int getAlarmSnoozeCountForAlarm(Context context, long id) {
        SharedPreferences prefs = context.getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE);
        return prefs.getInt(ALARM_SNOOZE_COUNT + "_" + id, 0);
    }
    /**
     * Reads through the application instance, not a passed context. With cleanIt set,
     * recordAlarmStatDelay(0) is committed before the read.
     */
    public static long getCurrentAlarmStatDelay(boolean cleanIt)
    {
    	Context context = BralaviaApplication.getInstance().getApplicationContext();
    	if(cleanIt)
    	{
    		recordAlarmStatDelay(0);
    	}
    	return context.getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE).getLong(ALARM_STAT_DELAY, 0);
    }

    /**
     * -1 means no regular alarm is scheduled.
     */
    public static long getNextAlarmTimeMS(Context context) {
        SharedPreferences settings = context.getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE);
        return settings.getLong(NEXT_ALARM_MS, -1);
    }

    public static long getNextSnoozeAlarmTimeMS(Context context) {
        SharedPreferences settings = context.getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE);
        return settings.getLong(ALARM_SNOOZE_TIME, -1);
    }

    public static void saveAlarmSnoozeIntervalMinuteSet(Context context, int minute) {
        SharedPreferences settings = context.getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE);
        settings.edit().putInt(ALARM_SNOOZE_INTERVAL_SET, minute).commit();
    }

    public static int getAlarmSnoozeIntervalMinuteSet(Context context) {
        SharedPreferences settings = context.getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE);
        // Defaults to 5 minutes when the user has not chosen an interval.
        return settings.getInt(ALARM_SNOOZE_INTERVAL_SET, 5);
    }

    public static void saveAlarmGraduallyRingOnSet(Context context, boolean gradually) {
        SharedPreferences settings = context.getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE);
        settings.edit().putBoolean(ALARM_GRADUALLY_RING_ON_SET, gradually).commit();
    }

    public static boolean getAlarmGraduallyRingOnSet(Context context) {
        SharedPreferences settings = context.getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE);
        // Defaults to false.
        return settings.getBoolean(ALARM_GRADUALLY_RING_ON_SET, false);
    }

    public static void saveAlarmVolumnSet(Context context, int Volumn) {
        SharedPreferences settings = context.getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE);
        settings.edit().putInt(ALARM_VOLUMN_SET, Volumn).commit();
    }

    public static int getAlarmVolumnSet(Context context) {
        SharedPreferences settings = context.getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE);
        // Defaults to 50 when no volume has been saved.
        return settings.getInt(ALARM_VOLUMN_SET, 50);
    }

    /**
     * Picks "HH:mm" when the system uses 24-hour time, otherwise "hh:mm a". It fills the
     * printableDateTime resource with the short month text, the day of month and the time.
     */
    public static String getPrintableDateTime(long timeInMS) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("hh:mm a");
        if (DateFormat.is24HourFormat(BralaviaApplication.appContext)) {
            formatter = DateTimeFormat.forPattern("HH:mm");
        }
        DateTime dt = new DateTime(timeInMS);
        Resources res = BralaviaApplication.appContext.getResources();
        return res.getString(R.string.printableDateTime,
                new Object[]{dt.monthOfYear().getAsShortText(),
                        dt.dayOfMonth().getAsShortText(),
                        dt.toString(formatter)});
    }

    public static String getPrintableTimeDifference(long startTimeInMs, long endTimeInMs) {
        // Days, hours and minutes only, so a week ahead counts as 7 days.
        Period period = new Period(new DateTime(startTimeInMs), new DateTime(endTimeInMs), PeriodType.dayTime());
        String timeString;
        Resources res = BralaviaApplication.appContext.getResources();
        // Differences under 60 seconds, including negative ones, print the fixed "less than a
        // minute" string instead of a period.
        if (endTimeInMs - startTimeInMs < 60 * 1000) {
            timeString = res.getString(R.string.time_diff_printer_less_then_a_minute);
        } else {
            String day = res.getString(R.string.time_diff_printer_day);
            String days = res.getString(R.string.time_diff_printer_days);
            String hour = res.getString(R.string.time_diff_printer_hour);
            String hours = res.getString(R.string.time_diff_printer_hours);
            String minute = res.getString(R.string.time_diff_printer_minute);
            String minutes = res.getString(R.string.time_diff_printer_minutes);
            String and = res.getString(R.string.time_diff_printer_and);

            // Zero fields are left out, and separators appear only between printed fields. For
            // example, 1 day 2 hours 5 minutes prints as 1, day, " ", 2, hours, and, 5, minutes.
            PeriodFormatter formatter = new PeriodFormatterBuilder().minimumPrintedDigits(1)
                    .appendDays().appendSuffix(day, days).appendSeparator(" ").appendHours()
                    .appendSuffix(hour, hours).appendSeparator(and).appendMinutes()
                    .appendSuffix(minute, minutes).toFormatter();
            // For example, 1 hour 30 minutes between the two times prints as 1, hour, and, 30,
            // minutes, with no day field.
            timeString = period.toString(formatter);
        }
        return timeString;
    }

    /**
     * Follows the device's time format setting through Android's DateFormat.
     */
    public static String getPrintableTimeText(long timeInMs) {
        return DateFormat.getTimeFormat(BralaviaApplication.appContext).format(new Date(timeInMs));
    }

    /**
     * Short time, then a space, then the short date, both in the default locale; used by the
     * logging helpers.
     */
    private static String getPrintedTimeAndDate(Date date) {
        return java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).
                format(date) + " " + java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).
                format(date);
    }

    static String getTimePrintable(long timeInMS) {
        return getPrintedTimeAndDate(new Date(timeInMS));
    }

    /**
     * Read-modify-write on the preference: the count is read, incremented by one and written back
     * in separate steps.
     */
    public static void increaseSnoozeCount(Context context, long id) {
        int snoozeCount = getAlarmSnoozeCountForAlarm(context, id);
        Log.i("bralavia", "increasing snooze count for alarm , it is now : " + (snoozeCount + 1));
        setAlarmSnoozeCountForAlarm(context, id, (snoozeCount + 1));
    }

    /**
     * Strict less-than, so a snooze at exactly the regular alarm's time leaves the regular alarm
     * scheduled.
     */
    private static boolean isSnoozeScheduledToRingBeforeAlarm(long nextSnoozeAlarmTimeMS, NextAlarmCalculator nac) {
        if ((nextSnoozeAlarmTimeMS != -1) && (nextSnoozeAlarmTimeMS < nac.getAlarmTime()))
            return true;
        return false;
    }

    /**
     * True only when a snooze time other than -1 is stored; the snooze id is not checked.
     */
    public static boolean isSnoozeSet(Context context) {
        SharedPreferences settings = context.getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE);
        if (settings.getLong(ALARM_SNOOZE_TIME, -1) != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any exception while building these lines is caught and logged, so a bad or null AlarmData
     * never escapes this method.
     */
    public static void logAlarm(AlarmData ad) {
        try {
            Log.i("bralavia", "logAlarm----->");
            Log.i("bralavia", "alarm ringing at :" + ad.getTimeString());
            Log.i("bralavia", "alarm volume: " + ad.alarmVolume);
            Log.i("bralavia", "alarm has vibration: " + ad.hasVibration);
            Log.i("bralavia", "alarm ringtone string: " + ad.getRingtoneString());
            Log.i("bralavia", "alarm repeat string: "
                    + ad.getRepeatString(BralaviaApplication.appContext));
        } catch (Exception e) {
            Log.i("bralavia", "logAlarm 异常");
        }

    }

    private static void logNextAlarmTime(long nextAlarmTimeMS) {
        if (nextAlarmTimeMS == -1) {
            Log.i("bralavia", "no next alarm ");
        } else {
            Log.i("bralavia", "getting next alarm time: " + getTimePrintable(nextAlarmTimeMS));
        }
    }

    private static void logNextSnoozeAlarmTime(long nextSnoozeTimeMS) {
        if (nextSnoozeTimeMS == -1) {
            Log.i("bralavia", "no next alarm snooze");
        } else {
            Log.i("bralavia", "getting next alarm snooze time: " + getTimePrintable(nextSnoozeTimeMS));
        }
    }

    private static void logPendingIntentAlarmSnoozeTime(long triggerAtMillis) {
        Log.i("bralavia", "scheduling snooze alarm at date:" + getPrintedTimeAndDate(new Date(triggerAtMillis)));
    }

    private static void logPendingIntentAlarmTime(long triggerAtMillis, long id) {
        Log.i("bralavia", "scheduling alarm with id " + id + " at date:" + getPrintedTimeAndDate(new Date(triggerAtMillis)));
    }

    /**
     * Stores the current time so getAlarmNoiseTimeStamp can return when ringing started.
     */
    public static void recordAlarmNoiseTimeStamp(Context context) {
        context
                .getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE)
                .edit()
                .putLong(ALARM_NOISE_START_TIMESTAMP,
                        System.currentTimeMillis()).commit();
    }

    /**
     * commit writes synchronously, so a read right after this call sees the new value.
     */
    public static void recordAlarmStatDelay(long delay) {
        BralaviaApplication.appContext.getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE)
                .edit().putLong(ALARM_STAT_DELAY, delay).commit();
    }

    /**
     * Called with -1 by cancelPendingAlarmIntent and with the trigger time by
     * createAlarmPendingIntent.
     */
    private static void saveNextAlarmTimeInMs(Context context, long triggerAtMillis) {
        SharedPreferences settings = context.getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE);
        settings.edit().putLong(NEXT_ALARM_MS, triggerAtMillis).commit();
        Log.i("bralavia", "saving next alarm time in ms " + triggerAtMillis);
    }

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of any existing PendingIntent with the same
     * identity, so the _id and snooze flag of the latest call are what the receiver gets.
     */
    private static void schedulePendingIntent(Context context, long triggerAtMillis, long id
            , AlarmData ad, boolean isSnooze) {
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        intent.putExtra("_id", id);

        intent.putExtra(ALARM_SNOOZE_ON, isSnooze);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The status-bar icon is turned on before the alarm is handed to the system.
        AlarmManagerHelper.setStatusBarIcon(context, true);
        int sdkVersion = Build.VERSION.SDK_INT;
        Log.e("myweidi", "WDAlarmManager schedulePendingIntent start sdkVersion=" + sdkVersion);
        // API 20 and above go through Alarm.setExactAlarm; API 19 and below use a plain
        // set with RTC_WAKEUP.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)//when device's version is newer that 4.4.4,this function will effect
        {
            Alarm.setExactAlarm(alarmManager, AlarmManager.RTC_WAKEUP
                    , triggerAtMillis, pendingIntent);
        }
        else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        }
    }

    /**
     * Writes the count under the per-id key described at ALARM_SNOOZE_COUNT.
     */
    public static void setAlarmSnoozeCountForAlarm(Context context, long id, int snoozeCount) {
        Log.i("bralavia", "snooze count, id: " + id + "count: " + snoozeCount);
        context.getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE).edit().putInt(ALARM_SNOOZE_COUNT + "_" + id, snoozeCount).commit();
    }

    /**
     * The snooze time is now plus minutes, so a snooze at 07:00 for 5 minutes stores 07:05. Time,
     * id and count are written before SetNextAlarm compares that time with the next regular alarm.
     */
    public static void setSnooze(Context context, int minutes, long id) {
        Log.i("bralavia", "setSnooze, id: " + id + ", minutest: " + minutes);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        c.add(Calendar.MINUTE, minutes);

        // 设置响铃时间
        SharedPreferences prefs = context.getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE);
        //the time "ALARM_SNOOZE_TIME" change firstly, the change "ALARM_SNOOZE_ID"
        Log.i("bralavia", "setSnooze, id: " + id + ", minute: " + minutes);
        prefs.edit().putLong(ALARM_SNOOZE_TIME, c.getTimeInMillis()).commit();
        prefs.edit().putLong(ALARM_SNOOZE_ID, id).commit();
        increaseSnoozeCount(context, id);
        SetNextAlarm(context);

    }

    /**
     * Returns false and schedules nothing when no snooze time is stored. Otherwise it schedules
     * the snooze under the stored id, which is -1 if none was saved.
     */
    static boolean setupSnoozeAlertIfNeeded(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(ALARM_PREF_FILE, Context.MODE_PRIVATE);
        long nextAlarm = prefs.getLong(ALARM_SNOOZE_TIME, -1);
        if (nextAlarm == -1) {
            return false;
        } else {
            long id = prefs.getLong(ALARM_SNOOZE_ID, -1);
            schedulePendingIntent(context, nextAlarm, id, new AlarmData(id, context), true);
            logPendingIntentAlarmSnoozeTime(nextAlarm);
            return true;
        }
    }

    /**
     * True when a snooze exists and no regular alarm is saved, or when the snooze is earlier. For
     * example, next -1 with snooze 07:05 gives true, and next 07:00 with snooze 07:05 gives false.
     */
    public static boolean shouldDoSnooze(Context context) {
        long nextSnoozeMs = getNextSnoozeAlarmTimeMS(context);
        long nextAlarmsMs = getNextAlarmTimeMS(context);

        if (nextAlarmsMs == -1 && nextSnoozeMs != -1)
            return true;
        if (nextSnoozeMs != -1 && (nextSnoozeMs < nextAlarmsMs))
            return true;
        return false;
    }

}
