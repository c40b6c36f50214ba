/*
 * Names the content provider table and columns for ringstones linked to an alarm. Each row points
 * to its alarm through alarm_id, and rows sort by _ID ascending by default. The table URI is built
 * from AlarmData.AUTHORITY, which holds the same string as this class's AUTHORITY.
 */
package com.bralavia.clock.datastore;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column definitions for the ringstones attached to an alarm.
 */
public class AlarmRingstones {
    public static final String AUTHORITY = "com.bralavia.clock.provider";
    
    public static final class AlarmRingsColumns implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AlarmData.AUTHORITY + "/alarmringstones");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.bralavia.alarmringstones";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.bralavia.alarmringstones";

        public static final String ALARM_ID = "alarm_id";
        public static final String ALARM_RANG = "ringstone";
        public static final String RINGTYPE = "ring_type";
        public static final String CHANNEL = "channel";
        public static final String SINGER = "singer";
        public static final String TITLE = "title";

        public static final String DEFAULT_SORT_ORDER = _ID + " ASC";
    }

}
