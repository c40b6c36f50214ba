/*
 * Keeps the alarm table of a second SQLite database and converts between its rows and Alarm
 * objects through static methods. init creates one shared helper, and getDatabase opens a writable
 * connection once and then reuses it. init must therefore run before any other call. deactivate
 * closes the connection and drops both, so init is needed again. Writes build ContentValues from
 * an Alarm's getters and fields, and reads rebuild Alarms from cursor columns taken by position.
 */
package com.bralavia.clock.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.bralavia.clock.bean.Alarm;

import java.util.ArrayList;
import java.util.List;

public class Database extends SQLiteOpenHelper{
	
	final static String DATABASE_NAME = "wediclock.db";
	
	final static int DATABASE_VERSION = 1;
	
	/**
	 * Shared helper set by init; getDatabase dereferences it whenever no connection is cached, so
	 * it must be set first.
	 */
	static Database instance = null;
	
	/**
	 * Cached writable connection, opened once by getDatabase and shared by every static method
	 * until deactivate.
	 */
	static SQLiteDatabase database = null;
	
	public static final String ALARM_TABLE = "alarm";
	
	public static final String COLUMN_ALARM_ID = BaseColumns._ID;
	
	public static final String COLUMN_ALARM_ACTIVE = "alarm_active";
	
	public static final String COLUMN_ALARM_TIME = "alarm_time";
	
	public static final String COLUMN_ALARM_DAYS = "alarm_days";
	
	public static final String COLUMN_ALARM_HOUR = "alarm_hour";
	
	public static final String COLUMN_ALARM_MIN = "alarm_min";
	
	public static final String COLUMN_ALARM_TONE = "alarm_tone";
	
	public static final String COLUMN_ALARM_VIBRATE = "alarm_vibrate";
	
	public static final String COLUMN_ALARM_NAME = "alarm_name";
	
	public static final String COLUMN_ALARM_REPEAT = "alarm_repeat";
	
	
	/**
	 * Keeps the first helper, so later calls with another context change nothing.
	 */
	public static void init(Context context){
		if(instance == null)
			instance = new Database(context);
	}
	
	public static SQLiteDatabase getDatabase() {
		if(database == null)
			database = instance.getWritableDatabase();
		return database;
	}
	
	/**
	 * Clearing instance as well as database means the next getDatabase needs a fresh init.
	 */
	public static void deactivate() {
		if(database != null && database.isOpen())
			database.close();
		database = null;
		instance = null;
	}
	
	// Alarm functions
	public static long create(Alarm alarm) {
		// Stores the alarm as a new row and returns its _id, or -1 if the insert fails, e.g. when
		// a null tone path or name meets a NOT NULL column; no id is put, so SQLite assigns it.
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_ALARM_ACTIVE, alarm.getAlarmActive());
		Log.e("WediAlarm", "create alarm.getAlarmTimeFromTime()=" + alarm.getAlarmTimeFromTime());
		cv.put(COLUMN_ALARM_TIME, alarm.getAlarmTimeFromTime());
		// The days of the week are stored as the single integer from getCoded and rebuilt with the
		// DaysOfWeek constructor on read.
		cv.put(COLUMN_ALARM_DAYS, alarm.mDaysOfWeek.getCoded());
		cv.put(COLUMN_ALARM_HOUR, alarm.mHour);
		cv.put(COLUMN_ALARM_MIN, alarm.mMinute);
		cv.put(COLUMN_ALARM_TONE, alarm.getAlarmTonePath());
		cv.put(COLUMN_ALARM_VIBRATE, alarm.getVibrate());
		cv.put(COLUMN_ALARM_NAME, alarm.getAlarmName());
		cv.put(COLUMN_ALARM_REPEAT, alarm.getRepeat());
		return getDatabase().insert(ALARM_TABLE, null, cv);
	}
	
	public static int update(Alarm alarm) {
		Log.e("Alarm", "update start");
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_ALARM_ACTIVE, alarm.getAlarmActive());
		Log.e("WediAlarm", "update alarm.getAlarmTimeFromTime()=" + alarm.getAlarmTimeFromTime());
		cv.put(COLUMN_ALARM_TIME, alarm.getAlarmTimeFromTime());
		cv.put(COLUMN_ALARM_DAYS, alarm.mDaysOfWeek.getCoded());
		cv.put(COLUMN_ALARM_HOUR, alarm.mHour);
		cv.put(COLUMN_ALARM_MIN, alarm.mMinute);
		cv.put(COLUMN_ALARM_TONE, alarm.getAlarmTonePath());
		cv.put(COLUMN_ALARM_VIBRATE, alarm.getVibrate());
		cv.put(COLUMN_ALARM_NAME, alarm.getAlarmName());
		cv.put(COLUMN_ALARM_REPEAT, alarm.getRepeat());
		Log.e("Alarm", "update end");
		// Rewrites every column of the row whose _id equals alarm.getId() and returns the number
		// of rows changed, which is 0 if no row has that id.
		return getDatabase().update(ALARM_TABLE, cv, COLUMN_ALARM_ID + "=" + alarm.getId(), null);
	}
	public static int deleteEntry(Alarm alarm) {
		return deleteEntry(alarm.getId());
	}
	
	public static int deleteEntry(int id) {
		return getDatabase().delete(ALARM_TABLE, COLUMN_ALARM_ID + "=" + id, null);
	}
	
	public static int deleteAll() {
		// Passing "1" as the where clause deletes every row and makes delete return how many rows
		// were removed.
		return getDatabase().delete(ALARM_TABLE, "1", null);
	}
	/**
	 * Returns null when no row has the given id; the cursor is closed on both paths.
	 */
	public static Alarm getAlarm(int id) {
		String[] columns = new String[] {COLUMN_ALARM_ID, COLUMN_ALARM_ACTIVE, COLUMN_ALARM_TIME, COLUMN_ALARM_DAYS, COLUMN_ALARM_HOUR, COLUMN_ALARM_MIN, COLUMN_ALARM_TONE, COLUMN_ALARM_VIBRATE, COLUMN_ALARM_NAME, COLUMN_ALARM_REPEAT};
		Cursor c = getDatabase().query(ALARM_TABLE, columns, COLUMN_ALARM_ID + "=" + id, null, null, null, null);
		Alarm a = null;
		if(c.moveToFirst()) {
			a = new Alarm();
			a.setId(c.getInt(0));
			// Flags stored as integers read back as true only for 1, and any other value gives
			// false.
			a.setAlarmActive(c.getInt(1) == 1);
			Log.e("WediAlarm",
					"getAlarm time=" + c.getString(2) + ";c.getString(10)="
							+ c.getString(9) + ";id=" + id + ";c.getInt(1)="
							+ c.getInt(0));
			a.setAlarmTime(c.getLong(2));
			Log.e("WediAlarm", "getAlarm time after");
			a.mDaysOfWeek = new Alarm.DaysOfWeek(c.getInt(3));
			a.mHour = c.getInt(4);
			a.mMinute = c.getInt(5);
			a.setAlarmTonePath(c.getString(6));
			a.setVibrate(c.getInt(7) == 1);
			a.setAlarmName(c.getString(8));
			a.setRepeat(c.getInt(9) == 1);
		}
		
		c.close();
		return a;
	}
	
	public static Cursor getCursor() {
		return getCursor(null);
	}
	
	/**
	 * A null where returns all rows; the clause is raw SQL with no bound arguments.
	 */
	public static Cursor getCursor(String where) {
		// The same column order as getAlarm reads.
		String[] columns = new String[] {COLUMN_ALARM_ID, COLUMN_ALARM_ACTIVE, COLUMN_ALARM_TIME, COLUMN_ALARM_DAYS, COLUMN_ALARM_HOUR, COLUMN_ALARM_MIN, COLUMN_ALARM_TONE, COLUMN_ALARM_VIBRATE, COLUMN_ALARM_NAME, COLUMN_ALARM_REPEAT};
		return getDatabase().query(ALARM_TABLE, columns, where, null, null, null, null);
	}

	Database(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Cursor positions come from the columns arrays passed to the queries, not from the column
		// order in this statement.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + 
				ALARM_TABLE + 
				" ( " + 
				COLUMN_ALARM_ID + " INTEGER primary key autoincrement, " +  
				COLUMN_ALARM_ACTIVE + " INTEGER NOT NULL, " + 
				COLUMN_ALARM_TIME + " LONG NOT NULL, " + 
				COLUMN_ALARM_DAYS + " INTEGER NOT NULL, " + 
				COLUMN_ALARM_HOUR + " INTEGER NOT NULL, " + 
				COLUMN_ALARM_MIN + " INTEGER NOT NULL, " + 
				COLUMN_ALARM_TONE + " TEXT NOT NULL, " + 
				COLUMN_ALARM_VIBRATE + " INTEGER NOT NULL, " + 
				COLUMN_ALARM_NAME + " TEXT NOT NULL, " + 
				COLUMN_ALARM_REPEAT + " INTEGER NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping and recreating the table on a version change discards every stored alarm.
		db.execSQL("DROP TABLE IF EXISTS " + ALARM_TABLE);
		onCreate(db);
	}
	
	public static List<Alarm> getAll() {
		return getAlarmFromCondition(null);
	}
	
	public static List<Alarm> getActiveAlarms() {
		return getAlarmFromCondition(COLUMN_ALARM_ACTIVE + " = 1");
	}
	
	/**
	 * Walks the cursor from its first row and builds one Alarm per row by column index; an empty
	 * result gives an empty list, never null.
	 */
	private static List<Alarm> getAlarmFromCondition(String where) {
		Log.e("Alarm", "getAll start");
		List<Alarm> list = new ArrayList<Alarm>();
		Cursor c = getCursor(where);

		Alarm a;

		if (c.moveToFirst()) {
			do {
				a = new Alarm();
				a.setId(c.getInt(0));
				a.setAlarmActive(c.getInt(1) == 1);
				Log.e("WediAlarm", "getAll time=" + c.getString(2));
				a.setAlarmTime(c.getLong(2));
				a.mDaysOfWeek = new Alarm.DaysOfWeek(c.getInt(3));
				a.mHour = c.getInt(4);
				a.mMinute = c.getInt(5);
				a.setAlarmTonePath(c.getString(6));
				a.setVibrate(c.getInt(7) == 1);
				a.setAlarmName(c.getString(8));
				a.setRepeat(c.getInt(9) == 1);
				list.add(a);
			} while (c.moveToNext());
		}

		c.close();
		Log.e("Alarm", "getAll end");
		return list;
	}
	/**
	 * Selects the same active rows as getActiveAlarms, but passes the stored time to
	 * setAlarmTimeLong instead of setAlarmTime.
	 */
	public static List<Alarm> getAllEnableAlarm() {
		Log.e("Alarm", "getAll start");
		List<Alarm> list = new ArrayList<Alarm>();
		Cursor c = getCursor(COLUMN_ALARM_ACTIVE + "=1");

		Alarm a;

		if (c.moveToFirst()) {
			do {
				a = new Alarm();
				a.setId(c.getInt(0));
				a.setAlarmActive(c.getInt(1) == 1);
				Log.e("WediAlarm", "getAll time=" + c.getLong(2));
				a.setAlarmTimeLong(c.getLong(2));
				a.mDaysOfWeek = new Alarm.DaysOfWeek(c.getInt(3));
				a.mHour = c.getInt(4);
				a.mMinute = c.getInt(5);
				a.setAlarmTonePath(c.getString(6));
				a.setVibrate(c.getInt(7) == 1);
				a.setAlarmName(c.getString(8));
				a.setRepeat(c.getInt(9) == 1);
				list.add(a);
			} while (c.moveToNext());
		}

		c.close();
		Log.e("Alarm", "getAll end");
		return list;
	}

}
