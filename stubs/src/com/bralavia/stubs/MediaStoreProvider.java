// Stand-in for the device's media store, written for this project: a test registers it under the authority
// "media", inserts audio rows through MediaStore.Audio.Media.EXTERNAL_CONTENT_URI and the app queries them back.
package com.bralavia.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Locale;

/**
 * Keeps the inserted audio rows (title, _data, artist) in one in-memory SQLite table and answers queries on it
 * with the caller's projection, selection, arguments and sort order. title_key is filled from the title
 * (lower-cased), so MediaStore.Audio.Media.DEFAULT_SORT_ORDER sorts by title ignoring case.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "audio";
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE " + TABLE + " (" + MediaStore.Audio.Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MediaStore.Audio.Media.TITLE + " TEXT, " + MediaStore.Audio.Media.TITLE_KEY + " TEXT, "
                + MediaStore.Audio.Media.DATA + " TEXT, " + MediaStore.Audio.Media.ARTIST + " TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = mDb.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.Audio.Media.TITLE_KEY, values.getAsString(MediaStore.Audio.Media.TITLE).toLowerCase(Locale.ROOT));
        Uri added = ContentUris.withAppendedId(uri, mDb.insert(TABLE, null, row));
        getContext().getContentResolver().notifyChange(added, null);
        return added;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/audio";
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(TABLE, selection, selectionArgs);
    }
}
