package com.bralavia.clock.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Single helper for both download tables. Thread rows hold one byte range and its bytes done per
 * worker, and file rows hold overall size and progress. The DAOs share its one database from
 * several threads, so none of them closes it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;

    private static final String DB_NAME = "file_download.db";

    private static final String THREAD_TB_CREATE_SQL=
            "create table download_thread_info(_id integer primary key autoincrement, url text, thread_id integer, start integer, end integer, finished integer)";
    private static final String FILE_TB_CREATE_SQL=
            "create table download_file_info(_id integer primary key autoincrement, url text, file_name text, size integer, finished integer, download_status integer)";

    private static DatabaseHelper sDbHelper = null;

    private DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Double-checked creation. Only the context passed by the first call is used, and later
     * contexts are ignored.
     */
    public static DatabaseHelper getInstance(Context context) {
        if(sDbHelper == null){
            synchronized (DatabaseHelper.class) {
                if(sDbHelper == null){
                    sDbHelper = new DatabaseHelper(context);
                }
            }
        }
        return sDbHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(THREAD_TB_CREATE_SQL);
        db.execSQL(FILE_TB_CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops both tables and recreates them empty, so all stored download
        // progress is lost.
        db.execSQL("drop table download_thread_info");
        db.execSQL("drop table download_file_info");
        onCreate(db);
    }
}
