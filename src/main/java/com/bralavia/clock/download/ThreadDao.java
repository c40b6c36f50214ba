/*
 * Stores per-thread progress for downloads in the download_thread_info table, where each row is
 * identified by a url together with a thread id and records the byte range from start to end and
 * how much of it is finished. Reads build ThreadInfo objects for one url, the existence check
 * tests one url and thread id pair, and writes insert a row, update its finished count, or delete
 * either one thread's row or every row of a url. Queries swallow exceptions and return what was
 * gathered. The synchronized writes propagate errors and serialize only callers that share this
 * instance.
 */
package com.bralavia.clock.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 断点表信息查询
 */
public class ThreadDao {
    public static final String TB_DOWNLOAD_THREAD_INFO = "download_thread_info";
    public static final String COLUM_URL = "url";
    public static final String COLUM_THREAD_ID = "thread_id";
    public static final String COLUM_START = "start";
    public static final String COLUM_END = "end";
    public static final String COLUM_FINISHED = "finished";
    private DatabaseHelper dbHelper = null;

    public ThreadDao(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
    }

    public List<ThreadInfo> getThreadInfos(String url) {
        String sql = "select * from " + TB_DOWNLOAD_THREAD_INFO + " where " + COLUM_URL + "=?";
        Cursor cursor = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<ThreadInfo> list = new ArrayList<ThreadInfo>();
        try {
            // Only rows for this url are returned, in whatever order the database yields them; no
            // match gives an empty list.
            cursor = db.rawQuery(sql, new String[] {url});
            // A missing column throws before any row is read, and the catch then leaves the list
            // empty.
            int columThreadIdIndex = cursor.getColumnIndexOrThrow(COLUM_THREAD_ID);
            int columUrlIndex = cursor.getColumnIndexOrThrow(COLUM_URL);
            int columStartIndex = cursor.getColumnIndexOrThrow(COLUM_START);
            int columEndIndex = cursor.getColumnIndexOrThrow(COLUM_END);
            int columFinishedIndex = cursor.getColumnIndexOrThrow(COLUM_FINISHED);
            while (cursor.moveToNext()) {
                ThreadInfo info = new ThreadInfo();
                info.id = cursor.getInt(columThreadIdIndex);
                info.url = cursor.getString(columUrlIndex);
                info.start = cursor.getInt(columStartIndex);
                info.end = cursor.getInt(columEndIndex);
                info.finished = cursor.getInt(columFinishedIndex);
                list.add(info);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    public boolean isExists(String url, int threadId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        boolean isExist = false;
        String sql = "select " + COLUM_THREAD_ID + " from " + TB_DOWNLOAD_THREAD_INFO + " where " + COLUM_URL + "=? and " + COLUM_THREAD_ID + "=?";
        Cursor cursor = null;
        try {
            // The thread id is bound as text next to the url, for example 2 becomes "2".
            cursor = db.rawQuery(sql, new String[] {url, String.valueOf(threadId)});
            isExist = cursor.getCount() > 0;
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return isExist;
    }

    public synchronized void insertThreadInfo(ThreadInfo threadInfo) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "insert into " + TB_DOWNLOAD_THREAD_INFO + " (" + COLUM_URL + ", " + COLUM_THREAD_ID + ", " + COLUM_START + ", " + COLUM_END + ", " + COLUM_FINISHED + ") values(?, ?, ?, ?, ?)";
        // Values are bound in column order: url, thread id, start, end, finished.
        db.execSQL(sql, new String[] {threadInfo.url, String.valueOf(threadInfo.id), String.valueOf(threadInfo.start), String.valueOf(threadInfo.end), String.valueOf(threadInfo.finished)});
    }

    public synchronized void updateThreadInfo(int threadId, String url, int finished) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "update " + TB_DOWNLOAD_THREAD_INFO + " set " + COLUM_FINISHED + "=? where " + COLUM_URL + "=? and " + COLUM_THREAD_ID + "=?";
        // Bind order follows the placeholders: finished first, then url, then thread id.
        db.execSQL(sql, new String[] {String.valueOf(finished), url, String.valueOf(threadId)});
    }

    public synchronized void deleteThreadInfo(String url, int threadId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "delete from " + TB_DOWNLOAD_THREAD_INFO + " where " + COLUM_URL + "=? and " + COLUM_THREAD_ID + "=?";
        db.execSQL(sql, new String[] {url, String.valueOf(threadId)});
    }

    /**
     * Removes the rows of every thread for this url, unlike the overload above, which removes a
     * single thread's row.
     */
    public synchronized void deleteThreadInfo(String url) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "delete from " + TB_DOWNLOAD_THREAD_INFO + " where " + COLUM_URL + "=?";
        db.execSQL(sql, new String[] {url});
    }
}
