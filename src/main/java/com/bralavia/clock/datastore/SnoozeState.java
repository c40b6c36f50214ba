/*
 * Takes a snapshot of any pending snooze when it is built: if WDAlarmManager reports a snooze, it
 * reads the trigger time, the snoozed alarm's id from the alarm preferences file, and that alarm's
 * snooze count. Otherwise all three stay -1. The getters only read this snapshot.
 */
package com.bralavia.clock.datastore;

import android.content.Context;

import com.bralavia.clock.BralaviaApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SnoozeState {

    /**
     * -1 means no snooze, and isInSnooze depends on that value.
     */
    private long alarmInSnoozeId = -1;
    private int sequenceSnoozeIndex = -1;
    private long snoozeTimeMs = -1;

    public SnoozeState(Context context){
        // If in snooze
        if (WDAlarmManager.isSnoozeSet(context)){
            snoozeTimeMs = WDAlarmManager.getNextSnoozeAlarmTimeMS(context);
            alarmInSnoozeId = BralaviaApplication.appContext.getSharedPreferences(WDAlarmManager.ALARM_PREF_FILE, Context.MODE_PRIVATE).getLong(WDAlarmManager.ALARM_SNOOZE_ID, -1);
            sequenceSnoozeIndex = WDAlarmManager.getAlarmSnoozeCountForAlarm(context, alarmInSnoozeId);
        }
    }

    public AlarmData getAlarmDataForSnoozedAlarm(){
        return new AlarmData(alarmInSnoozeId, BralaviaApplication.appContext);
    }

    public long getAlarmInSnoozeId(){
        return alarmInSnoozeId;
    }

    public String getPrintableSnoozeTime(){
        Date d = new Date(snoozeTimeMs);
        String prefix = new SimpleDateFormat("E").format(d);
        // Drops one trailing period from the abbreviated weekday, so "Mon." becomes "Mon" before
        // the short time is appended.
        if (prefix.lastIndexOf(".") == prefix.length() - 1) prefix = prefix.substring(0, prefix.length() - 1);
        return prefix + " " + DateFormat.getTimeInstance(DateFormat.SHORT).format(d);
    }

    public int getSequenceSnoozeIndex(){
        return sequenceSnoozeIndex;
    }

    public boolean isInSnooze(){
        return alarmInSnoozeId != -1;
    }
}
