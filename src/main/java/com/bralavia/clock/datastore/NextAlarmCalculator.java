package com.bralavia.clock.datastore;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Scans every stored alarm and keeps the enabled one that fires soonest; the fields hold that
 * result after calculateNextAlarm.
 */
public class NextAlarmCalculator {

    // Contains values of the next scheduleable alarm
    private long minTime;
    private long nextAlarmId;
    private AlarmData alarmData;
    private Context ctx;

    NextAlarmCalculator(Context context){
        ctx = context;
    }

    /**
     * Check whether current time future than inputted alarm
     */
    private static boolean alarmIsBehindCurrentTime(Calendar alarm){
        Calendar rightNow = Calendar.getInstance();
        rightNow.setTimeInMillis(System.currentTimeMillis());
        // Strict comparison: an alarm equal to now is not treated as past.
        if  (rightNow.getTimeInMillis() > alarm.getTimeInMillis()) return true;
        return false;
    }

    /**
     * Get the next scheduled time for a alarm
     */
    public static long getAlarmTimeForRepeatOnceAlarm(Calendar rightNow,
            long timeMS) {
        return getFutureAlarm(timeMS).getTimeInMillis();
    }

    /**
     * Get the next scheduled time for a alarm
     */
    public static long getAlarmTimeForRepeatingAlarm(long timeMS, ArrayList<Integer> repeats){
    	Calendar cl = getFutureAlarm(timeMS);
        // Days are counted from the already-future date, so a repeating alarm whose time has
        // passed today starts searching from tomorrow.
        int toAdd = getRepeatDaysToAdd(repeats, cl);
        // With -1 the date is left as the plain next occurrence of the time.
        if (toAdd == -1)
            Log.d("bralavia", "something weird happened in calculating next day of alarm, in WDAlarmManager class");
        // If future than today
        else cl.add(Calendar.DAY_OF_WEEK, toAdd);
        return cl.getTimeInMillis();
    }

    /**
     * Make a input 'cl' with Hours and Minutes the same as the inputted one, and year, date of today
     */
    static Calendar getDateOfTodayWithHoursAndMinutesOf(Calendar timeCl){
        Calendar result = Calendar.getInstance();
        result.setTimeInMillis(System.currentTimeMillis());
        result.set(Calendar.HOUR_OF_DAY, timeCl.get(Calendar.HOUR_OF_DAY));
        result.set(Calendar.MINUTE, timeCl.get(Calendar.MINUTE));
        // Seconds are zeroed so the alarm lands on the minute boundary.
        result.set(Calendar.SECOND, 0);
        return result;
    }

    /**
     * Assume the hour and minute is in the future, and return the corrsponding time in milisec
     */
    public static Calendar getFutureAlarm(int h, int m){
    	Calendar cl = Calendar.getInstance();
    	cl.set(Calendar.HOUR_OF_DAY, h);
    	cl.set(Calendar.MINUTE, m);
    	return getFutureAlarm(cl.getTimeInMillis());
    }

    /**
     * Assume the Time is in the future, and return the corrsponding time in milisec
     */
    public static Calendar getFutureAlarm(long timeMs){
    	Calendar cl = Calendar.getInstance();
    	cl.setTimeInMillis(timeMs);
    	Calendar futureCl = getDateOfTodayWithHoursAndMinutesOf(cl);
        // If today's alarm too early, make it tomorrow's alarm
        if (alarmIsBehindCurrentTime(futureCl)) futureCl.add(Calendar.DAY_OF_WEEK, 1);
        // even if repeating alarm, modify it in future run
        return futureCl;
    }

    /**
     * Return the NextAlarmCalculator object that contains values of the next scheduled alarm
     */
    public static NextAlarmCalculator getNextAlarm(Context ctx){
        NextAlarmCalculator nac = new NextAlarmCalculator(ctx);
        nac.calculateNextAlarm();
        return nac;
    }

    /**
     * Return the number of days (0 to 6) from the day of week of the given calendar
     * to the next day contained in the given list, days in the list taken modulo 7.
     * Return -1 if no day matches.
     */
    private static int getRepeatDaysToAdd(ArrayList<Integer> dayOfWeekList, Calendar cl) {
        // DAY_OF_WEEK runs 1 (Sunday) to 7, so this maps to 0..6; e.g. Wednesday 4 gives 3, and a
        // list holding 5 returns 2.
        int today = cl.get(Calendar.DAY_OF_WEEK) - 1;
        for(int i = 0 ; i < 7 ; ++i){
            int candidate = (today + i) % 7;
            for(int day : dayOfWeekList){
                // Entries are taken modulo 7, so both 0 and 7 match Sunday; an empty list returns
                // -1.
                if (day%7 == candidate) return i;
            }
        }
        return -1;
    }

    /**
     * Get the work done
     */
    public NextAlarmCalculator calculateNextAlarm() {
        Log.i("bralavia", "begin calculateNextAlarm");
        // Reset on each call so stale results never survive; Long.MAX_VALUE lets the first enabled
        // alarm win the comparison below.
        minTime = Long.MAX_VALUE;
        // -1 means no enabled alarm was found; hasFoundNextEneabledAlarm relies on it.
        nextAlarmId = -1;
        alarmData = null;
        Cursor cursor = ctx.getContentResolver().query(
        		AlarmData.AlarmColumns.CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            long alarmId = cursor.getLong(cursor.getColumnIndex("_id"));
            AlarmData ad = new AlarmData(cursor);
            long timeMS = ad.getTime().getTime();
            Log.i("bralavia", "on: " + ad.onOff + ", id: " + alarmId + ", time: " + ad.time.toLocaleString());
            if (ad.onOff) {
                long alarmTimeMS;
                if (ad.isAlarmRepeatOnce()) {
                    Calendar now = Calendar.getInstance();
                    now.setTimeInMillis(System.currentTimeMillis());
                    alarmTimeMS = getAlarmTimeForRepeatOnceAlarm(now, timeMS);
                } else {
                    alarmTimeMS = getAlarmTimeForRepeatingAlarm(timeMS, ad.getRepeats());
                }
                // Strict less-than keeps the earlier row when two alarms share a time.
                if (alarmTimeMS < minTime) {
                    Log.i("bralavia", "near");
                    alarmData = ad;
                    nextAlarmId = alarmId;
                    minTime = alarmTimeMS;
                }else{
                    Log.i("bralavia", "far");
                }
            }
        }
		if (cursor != null) cursor.close();
		Log.i("bralavia", "minTime: " + minTime + ", " + new Date(minTime).toLocaleString());
		return this;
    }

    /**
     * Get the AlarmData contains scheduled alarm
     */
    public AlarmData getAlarmData(){
        return alarmData;
    }

    /**
     * Get the next scheduled alarm time in milisec
     */
    public long getAlarmTime(){
        // Long.MAX_VALUE when no enabled alarm exists.
        return minTime;
    }

    /**
     * Get the Alarm Id of alarm scheduled
     */
    public long getNextAlarmId(){
        return nextAlarmId;
    }

    /**
     * Return whether a scheduled alarm found
     */
    public boolean hasFoundNextEneabledAlarm(){
        return nextAlarmId != -1;
    }

}
