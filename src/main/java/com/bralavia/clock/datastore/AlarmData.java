/*
 * Holds one alarm's settings in memory: name, time with a cached display string, repeat days,
 * on/off state, ringtone URI, volume, vibration and attached ringstones. It also defines the
 * content provider URI and column names used to store them. Instances come from the defaults
 * constructor, a cursor row, or a provider lookup by id, and the last two fill fields through
 * loadFromCursor. Repeats are day codes, 0 for once and 1 to 7 for Monday to Sunday, stored as a
 * comma-joined string that parseRepeatString and getCodedRepeatString convert between. copy
 * duplicates another instance using new lists, Date and Uri objects.
 */
package com.bralavia.clock.datastore;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.torvidor.clock.R;
import com.bralavia.clock.model.RingEditItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * This class is used when needing to pass just the Alarm info as a single object between classes.
 */
public class AlarmData {
    /**
     * CONTENT_URI below and the ringstones table URI are both built from this authority.
     */
    public static final String AUTHORITY = "com.bralavia.clock.provider";
    
    /**
     * Non-final day codes. Each code indexes the repeat_entries array in getRepeatString, and each
     * weekday code minus one indexes getRepeatDaysOfWeek's result.
     */
    public static int REPEAT_ONCE = 0;
    public static int REPEAT_MONDAY = 1;
    public static int REPEAT_TUESDAY = 2;
    public static int REPEAT_WEDNESDAY = 3;
    public static int REPEAT_THURSDAY= 4;
    public static int REPEAT_FRIDAY = 5;
    public static int REPEAT_SATURDAY = 6;
    public static int REPEAT_SUNDAY = 7;

    /**
     * Stays -1 until a caller sets it; loadFromCursor never reads the _ID column.
     */
    public long alarmId = -1;
    
    public Uri alarmSound;
    /**
     * Default only; loadFromCursor overwrites it from the al_volume column.
     */
    public int alarmVolume = 50;
    private String desc;
    public boolean enableFadeIn;
    public boolean hasVibration = false;
    public int minutesForFadeIn;
    public String name = "";
    public boolean onOff = false;
    private ArrayList<Integer> repeats;
    /**
     * Assigning it directly leaves timeString unchanged; setTime updates both.
     */
    public Date time;
    String timeString;
    
    /**
     * loadFromCursor does not fill this list; only copy and the ringstone methods below change it.
     */
    public ArrayList<RingEditItem> ringstones = new ArrayList<RingEditItem>();

    /**
     * _ID comes from BaseColumns. Rows sort by time ascending by default.
     */
    public static final class AlarmColumns implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AlarmData.AUTHORITY + "/alarms");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.bralavia.alarm";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.bralavia.alarm";

        public static final String NAME = "name";
        public static final String TIME = "time";
        public static final String ACTIVE = "active";
        public static final String REPEATS = "repeats";
        public static final String RINGTONE = "ringtone";
        public static final String VIBRATION = "vibration";
        public static final String DESCRIPTION = "desc";
        public static final String ALARM_VOLUME = "al_volume";

        public static final String DEFAULT_SORT_ORDER = TIME + " ASC";
    }

    /**
     * Sets the current time with seconds zeroed; milliseconds are left as they are. The alarm
     * repeats once and starts off.
     */
    public AlarmData() {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        now.set(Calendar.SECOND, 0);
        setTime(now.getTime());
        repeats = new ArrayList<Integer>();
        repeats.add(REPEAT_ONCE);
    }

    /**
     * Reads the row at the cursor's current position; the caller positions and closes the cursor.
     */
    public AlarmData(Cursor cursor) {
        loadFromCursor(cursor);
    }

    /**
     * Looks the row up by id through the content resolver. If no row exists, the fields keep their
     * declared defaults, so repeats and time stay null and alarmId stays -1.
     */
    public AlarmData(long id, Context c) {
        Uri u = ContentUris.withAppendedId(AlarmColumns.CONTENT_URI, id);
        Cursor cursor = c.getContentResolver().query(u, null, null, null, null);
        if (cursor.moveToNext()) {
            loadFromCursor(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    public AlarmData (String name, Date time, boolean active) {
        super();
        setTime(time);
        this.name = name;
        this.onOff = active;
        this.repeats = new ArrayList<Integer>();
        repeats.add(REPEAT_ONCE);
    }

    /**
     * Splits on commas and parses each token, so "1,3,5" gives [1,3,5]. An empty string gives an
     * empty list, and a non-numeric token throws NumberFormatException.
     */
    public static ArrayList<Integer> parseRepeatString(String str) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        StringTokenizer stringTokenizer = new StringTokenizer(str, ",");
        while (stringTokenizer.hasMoreTokens()) {
            String token = stringTokenizer.nextToken();
            list.add(Integer.parseInt(token));
        }
        return list;
    }

    /**
     * Reverses parseRepeatString: [1,3,5] becomes "1,3,5" by appending each value plus a comma and
     * then dropping the last comma. An empty list yields "0".
     */
    public String getCodedRepeatString(Context context) {
        StringBuilder sb = new StringBuilder();
        Iterator<Integer> i = repeats.iterator();
        while (i.hasNext()) {
            Integer value =  i.next();
            sb.append(value).append(",");
        }
        if (sb.length()!=0)
            return sb.substring(0, sb.length() - 1);
        return String.valueOf(REPEAT_ONCE);
    }

    public String getDescription() {
        return desc;
    }

    /**
     * Joins the repeat_entries label of each code with spaces, so [1,5] gives the labels at
     * indexes 1 and 5. Null repeats give "".
     */
    public String getRepeatString(Context context) {
        String[] repeatArray = context.getResources().getStringArray(R.array.repeat_entries);
        StringBuilder ret = new StringBuilder();
        if (repeats != null) {
            int cnt = repeats.size();
            for (int i = 0; i < cnt; ++i) {
                if (i != 0) {
                    ret.append(" ");
                } 
                ret.append(repeatArray[repeats.get(i)]);
            }
        }
        return ret.toString();
    }

    public ArrayList<Integer> getRepeats() {
        return repeats;
    }

    public String getRingtoneString() {
        String ret = "";
        if (alarmSound != null) {
            ret = alarmSound.toString();
        }
        return ret;
    }

    public Date getTime() {
        return time;
    }

    public String getTimeString() {
    	return timeString;
    }
    
    // Is this repeat an alarm once
    public boolean isAlarmRepeatOnce() {
        // Null or empty repeats count as once. Otherwise only the first code is checked, so any
        // list starting with 0 counts as once whatever follows.
        if (repeats == null || repeats.size() < 1)
            return true;
        // No repeats have been selected
        if (repeats.get(0) == REPEAT_ONCE)
            return true;
        else
            return false;
    }
    
    /**
     * Columns are looked up by name, so their order in the query does not matter. Active and
     * vibration are true only for the value 1, and a null or empty ringtone string gives a null
     * alarmSound. alarmId, ringstones and the fade-in fields are left untouched.
     */
    public void loadFromCursor(Cursor cursor) {
        int nameIndex = cursor.getColumnIndex(AlarmColumns.NAME);
        int timeIndex = cursor.getColumnIndex(AlarmColumns.TIME);
        int repeatsIndex = cursor.getColumnIndex(AlarmColumns.REPEATS);
        int activeIndex = cursor.getColumnIndex(AlarmColumns.ACTIVE);
        int ringtoneIndex = cursor.getColumnIndex(AlarmColumns.RINGTONE);
        int volumeIndex = cursor.getColumnIndex(AlarmColumns.ALARM_VOLUME);
        int descIndex = cursor.getColumnIndex(AlarmColumns.DESCRIPTION);
        int vibrationIndex = cursor.getColumnIndex(AlarmColumns.VIBRATION);
        this.name = cursor.getString(nameIndex);
        this.desc = cursor.getString(descIndex);
        // Goes through setTime so timeString is refreshed too.
        setTime(new Date(cursor.getLong(timeIndex)));

        setRepeats(parseRepeatString(cursor.getString(repeatsIndex)));
        this.onOff = cursor.getInt(activeIndex) == 1;
        this.hasVibration = (cursor.getInt(vibrationIndex) == 1);
        this.alarmVolume = cursor.getInt(volumeIndex);
        String soundURIText = cursor.getString(ringtoneIndex);
        if (soundURIText == null || soundURIText.length() == 0) {
        	this.alarmSound = null;
        }
        else {
        	this.alarmSound = Uri.parse(soundURIText);
        }
    }

    public void setDescription(String description) {
        desc = description;
    }

    public void setRepeats(ArrayList<Integer> repeats) {
        this.repeats = repeats;
    }

    /**
     * time must be non-null, because its milliseconds feed the printable text.
     */
    public void setTime(Date time) {
        this.time = time;
        timeString = WDAlarmManager.getPrintableTimeText(time.getTime());
    }

    /**
     * Copying from null or from itself does nothing. A null alarmSound, time or repeats in the
     * source leaves this instance's value as it was. ringstones is emptied and refilled with a
     * copy of each source item.
     */
    public void copy(AlarmData clockData) {
        if (clockData != null) {
            if (this != clockData) {
                alarmId = clockData.alarmId;
                if (clockData.alarmSound != null)
                    alarmSound = Uri.parse(clockData.alarmSound.toString());
                alarmVolume = clockData.alarmVolume;
                desc = clockData.desc;
                hasVibration = clockData.hasVibration;
                enableFadeIn = clockData.enableFadeIn;
                minutesForFadeIn = clockData.minutesForFadeIn;
                name = clockData.name;
                onOff = clockData.onOff;
                if (clockData.time != null) {
                    setTime(new Date(clockData.time.getTime()));
                }
                if (clockData.repeats != null) {
                    int cnt = clockData.repeats.size();
                    repeats = new ArrayList<Integer>(cnt);
                    for (int i = 0; i < cnt; ++i)
                        repeats.add(clockData.repeats.get(i));
                }
                ringstones.clear();
                if (clockData.ringstones != null) {
                	int cnt = clockData.ringstones.size();
                	for (int i = 0; i < cnt; i++) {
                		ringstones.add(clockData.ringstones.get(i).copy());
                	}
                }
            }
        }
    }
    
    /**
     * Adds the given items by reference, not as copies; a null list leaves ringstones empty.
     */
    public void resetRingstones(ArrayList<RingEditItem> pathList) {
    	ringstones.clear();
    	if (pathList != null) {
    		ringstones.addAll(pathList);
    	}
    }
    
    public void addRingstones(ArrayList<RingEditItem> pathList) {
    	if (pathList != null) {
    		ringstones.addAll(pathList);
    	}
    }

    public void addRingstone(RingEditItem ring) {
    	if (ring != null) {
    		ringstones.add(ring);
    	}
    }
    
    /**
     * Returns seven flags: code n sets index n-1, so [1,7] sets ret[0] and ret[6]. Code 0 is
     * skipped, and codes outside 1 to 7 throw on the array index, are logged and are ignored.
     */
    public boolean[] getRepeatDaysOfWeek() {
    	boolean[] ret = new boolean[7];
    	int dayCnt = this.repeats.size();
    	for (int i = 0; i < dayCnt; i++) {
    		if (this.repeats.get(i) != AlarmData.REPEAT_ONCE) {
    			try {
    				ret[this.repeats.get(i) - 1] = true;
    			}
    			catch (Exception e) {
    				Log.i("bralavia", "getRepeatDaysOfWeek: repeats outof index: " + this.repeats.get(i));
    			}
    		}
    	}
    	return ret;
    }
}
