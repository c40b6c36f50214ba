/*
 * Serves the alarm and alarm-ringtone tables of one SQLite database through content URIs under the
 * com.bralavia.clock.provider authority. Each of getType, delete, insert, query and update first
 * runs the URI through sUriMatcher and picks the table from the result. For URIs ending in a
 * number, it adds a where term built from that number. The database helper is created in onCreate
 * and opens the database on first use. Writes that change at least one row notify the content
 * resolver, and query cursors register for those notifications, so open lists reload after a
 * change.
 */
package com.bralavia.clock.datastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class WDDataProvider extends ContentProvider {
	private static final String DATABASE_NAME = "wddata.db";
	private static final int DATABASE_VERSION = 0x1;
	/**
	 * Codes returned by sUriMatcher: odd values name a whole table, and even values name a single
	 * numbered path such as alarms/4.
	 */
	private static final int ALARMS = 0x1;
	private static final int ALARM_ID = 0x2;
	private static final int ALARMRINGS = 0x3;
	private static final int ALARMRING_ID = 0x4;
	private static final String ALARMS_TABLE_NAME = "alarms";
	private static final String ALARM_RINGSTONS_TABLE_NAME = "alarmringstones";
	/** @_@ 辅助处理表的工具 */
	private DatabaseHelper mOpenHelper;
	/**
	 * Projection maps for SQLiteQueryBuilder map each public column name to the same column, so a
	 * requested column that is not in a map makes the query throw instead of reaching SQLite.
	 */
	private static HashMap<String, String> sAlarmsProjectionMap;
	private static HashMap<String, String> sAlarmsRingstoneProjectionMap;
	private static final UriMatcher sUriMatcher;

	/** @_@ 创建表辅助类 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file does not exist yet; both tables get an
			// autoincrement _id, and alarmringstones rows carry an alarm_id that the numbered
			// ringtone URIs filter on.
			db.execSQL("CREATE TABLE "
					+ ALARMS_TABLE_NAME
					+ " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "name TEXT,"
					+ "repeats TEXT,"
					+ "time INTEGER,"
					+ "ringtone TEXT,"
					+ "al_volume INTEGER,"
					+ "desc TEXT,"
					+ "vibration INTEGER,"
					+ "active INTEGER"
					+ ");"
			);
			
			db.execSQL("CREATE TABLE "
					+ ALARM_RINGSTONS_TABLE_NAME
					+ " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "alarm_id INTEGER,"
					+ "ringstone INTEGER, "
					+ "title TEXT, "
					+ "singer TEXT, "
					+ "channel INTEGER, "
					+ "ring_type INTEGER"
					+ ");"
					);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db,
			int oldVersion, int newVersion) {

		}
	}

	Context context;
	SQLiteDatabase db;

	/**
	 * Reports a dir MIME type for table URIs and an item type for numbered ones, e.g. alarms/3
	 * gives the alarm item type.
	 */
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case ALARMS:
			return "vnd.android.cursor.dir/vnd.bralavia.alarm";

		case ALARM_ID:
			return "vnd.android.cursor.item/vnd.bralavia.alarm";
			
		case ALARMRINGS:
			return "vnd.android.cursor.dir/vnd.bralavia.alarmringstones";

		case ALARMRING_ID:
			return "vnd.android.cursor.item/vnd.bralavia.alarmringstones";

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public boolean onCreate() {
		// Only builds the helper; the file is opened or created later by the first
		// getReadableDatabase or getWritableDatabase call.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase database = mOpenHelper.getWritableDatabase();
		int delResult = 0;

		switch (sUriMatcher.match(uri)) {
		case ALARMS:
			delResult = database.delete(ALARMS_TABLE_NAME, selection,
					selectionArgs);
			break;

		// ALARM_ID falls through to share the where-building code with ALARMRING_ID, and the URI
		// is matched again below to tell the two apart.
		case ALARM_ID:

		case ALARMRING_ID:
			StringBuilder sb = new StringBuilder();
			
			Log.i("bralavia", "delete, uri: " + uri);
			// For a numbered ringtone URI the number is compared with alarm_id, not _id, so
			// deleting alarmringstones/5 removes every ringtone row of alarm 5.
			if (ALARMRING_ID == sUriMatcher.match(uri)) {
				sb.append("alarm_id").append("=")
						.append(uri.getPathSegments().get(1));
			} else {
				sb.append("_id").append("=")
						.append(uri.getPathSegments().get(1));
			}

			// The caller's selection is ANDed in parentheses so an OR inside it cannot widen the
			// id match, e.g. _id=3 AND (active=1).
			if (!TextUtils.isEmpty(selection)) {
				sb.append(" AND (" + selection + ")");
			}

			if (ALARM_ID == sUriMatcher.match(uri)) {
				delResult = database.delete(ALARMS_TABLE_NAME, sb.toString(),
						selectionArgs);
			} else {
				delResult = database.delete(ALARM_RINGSTONS_TABLE_NAME, sb.toString(),
						selectionArgs);
			}
			break;
		case ALARMRINGS:
			delResult = database.delete(ALARM_RINGSTONS_TABLE_NAME, selection,
					selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers hear of the change only when rows were really removed; a delete of zero rows
		// stays silent.
		if (delResult > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return delResult;
	}

	public Uri insert(Uri uri, ContentValues contentValues) {
		long id = 0;
		switch (sUriMatcher.match(uri)) {
		case ALARMS:
		// A numbered alarm URI inserts a new alarm row just like the table URI, and the number in
		// its path is not used.
		case ALARM_ID:
			id = mOpenHelper.getWritableDatabase().insert(
					ALARMS_TABLE_NAME,
					"alarm_column_hack",
					contentValues);

			// SQLiteDatabase.insert returns -1 on failure, so a positive id means the row exists;
			// its URI, e.g. the content URI plus /7, is returned after observers are notified.
			if (id > 0) {
				Uri alarmUri = ContentUris.withAppendedId(
						AlarmData.AlarmColumns.CONTENT_URI, id);
				getContext().getContentResolver().notifyChange(alarmUri,
						null);
				return alarmUri;
			}
			break;
		
		case ALARMRINGS:
		case ALARMRING_ID:
			id = mOpenHelper.getWritableDatabase().insert(
					ALARM_RINGSTONS_TABLE_NAME,
					"alarmringstone_column_hack",
					contentValues);

			if (id > 0) {
				Uri ringUri = ContentUris.withAppendedId(
						AlarmRingstones.AlarmRingsColumns.CONTENT_URI, id);
				getContext().getContentResolver().notifyChange(ringUri,
						null);
				return ringUri;
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Reached only when an insert did not give a positive row id.
		throw new SQLException("Failed to insert row into " + uri);
	}

	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		Cursor c = null;

		switch (sUriMatcher.match(uri)) {
		case ALARMS:
		case ALARM_ID:
			qb.setTables(ALARMS_TABLE_NAME);
			qb.setProjectionMap(sAlarmsProjectionMap);

			// For alarms/N the builder adds _id=N to the where clause alongside any caller
			// selection.
			if (ALARM_ID == sUriMatcher.match(uri)) {
				qb.appendWhere("_id" + "="
						+ uri.getPathSegments().get(1));
			}

			String orderBy;
			if (!TextUtils.isEmpty(sortOrder)) {
				orderBy = sortOrder;
			} else {
				orderBy = "time ASC";
			}

			c = qb.query(mOpenHelper.getReadableDatabase(),
					projection, selection,
					selectionArgs, null, null, orderBy);

			// Registers the cursor on the queried URI and its descendants, so a later notifyChange
			// on that URI, or on a numbered URI under it, reaches the cursor's observers.
			c.setNotificationUri(getContext().getContentResolver(),
					uri);
			
			break;
			
		case ALARMRINGS:
		case ALARMRING_ID:
			qb.setTables(ALARM_RINGSTONS_TABLE_NAME);
			qb.setProjectionMap(sAlarmsRingstoneProjectionMap);
			
			// orderBy stays in scope from the alarms branch because a switch body is one block,
			// and it is assigned here before use; ringtones default to _id order.
			if (!TextUtils.isEmpty(sortOrder)) {
				orderBy = sortOrder;
			} else {
				orderBy = "_id ASC";
			}
			
			// As in delete, the number in alarmringstones/N is matched against alarm_id, so this
			// query lists all ringtone rows of alarm N.
			if (ALARMRING_ID == sUriMatcher.match(uri)) {
				qb.appendWhere("alarm_id" + "=" + uri.getPathSegments().get(1));
			}
			
			c = qb.query(mOpenHelper.getReadableDatabase(),
					projection, selection,
					selectionArgs, null, null, orderBy);

			c.setNotificationUri(getContext().getContentResolver(),
					uri);
			
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return c;
	}

	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		Log.i("bralavia", "update, uri: " + uri.toString() + ", values: " + values.toString());
		SQLiteDatabase database = mOpenHelper.getWritableDatabase();
		int updateResult = 0;

		switch (sUriMatcher.match(uri)) {
		case ALARMS:
			updateResult = database.update(ALARMS_TABLE_NAME, values,
					selection,
					selectionArgs);
			break;

		case ALARM_ID:
		// Unlike delete, a numbered ringtone URI is matched here against the row's own _id, so
		// alarmringstones/5 updates only the ringtone row whose _id is 5.
		case ALARMRING_ID:
			StringBuilder sb = new StringBuilder();
			sb.append("_id").append("=")
					.append(uri.getPathSegments().get(1));

			if (!TextUtils.isEmpty(selection)) {
				sb.append(" AND (" + selection + ")");
			}

			if (ALARM_ID == sUriMatcher.match(uri)) {
				updateResult = database.update(ALARMS_TABLE_NAME, values,
						sb.toString(), selectionArgs);
			} else	{
				updateResult = database.update(ALARM_RINGSTONS_TABLE_NAME, values,
						sb.toString(), selectionArgs);
			}
			break;
		case ALARMRINGS:
			updateResult = database.update(ALARM_RINGSTONS_TABLE_NAME, values, selection,
					selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// As in delete, observers are notified only if at least one row changed.
		if (updateResult > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		Log.i("bralavia", "update result: " + updateResult);
		return updateResult;
	}

	static {
		// Unknown URIs reach the default branches and throw IllegalArgumentException. "#" matches
		// only numeric segments, so getPathSegments().get(1) is always digits.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("com.bralavia.clock.provider", "alarms", ALARMS);
		sUriMatcher.addURI("com.bralavia.clock.provider", "alarms/#", ALARM_ID);
		sUriMatcher.addURI("com.bralavia.clock.provider", "alarmringstones", ALARMRINGS);
		sUriMatcher.addURI("com.bralavia.clock.provider", "alarmringstones/#", ALARMRING_ID);

		sAlarmsProjectionMap = new HashMap<String, String>();
		sAlarmsProjectionMap.put("_id", "_id");
		sAlarmsProjectionMap.put("name", "name");
		sAlarmsProjectionMap.put("desc", "desc");
		sAlarmsProjectionMap.put("repeats", "repeats");
		sAlarmsProjectionMap.put("time", "time");
		sAlarmsProjectionMap.put("ringtone", "ringtone");
		sAlarmsProjectionMap.put("al_volume", "al_volume");
		sAlarmsProjectionMap.put("active", "active");
		sAlarmsProjectionMap.put("vibration", "vibration");
		
		sAlarmsRingstoneProjectionMap = new HashMap<String, String>();
		sAlarmsRingstoneProjectionMap.put("_id", "_id");
		sAlarmsRingstoneProjectionMap.put("alarm_id", "alarm_id");
		sAlarmsRingstoneProjectionMap.put("ringstone", "ringstone");
		sAlarmsRingstoneProjectionMap.put("title", "title");
		sAlarmsRingstoneProjectionMap.put("singer", "singer");
		sAlarmsRingstoneProjectionMap.put("channel", "channel");
		sAlarmsRingstoneProjectionMap.put("ring_type", "ring_type");
	}
}
