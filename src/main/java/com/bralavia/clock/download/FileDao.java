/*
 * Reads and writes rows of the download_file_info table, one row per download keyed by its url,
 * holding file name, total size, bytes finished and a status code. Each method opens the database
 * through the helper from DatabaseHelper.getInstance and builds its SQL from the column constants,
 * with values bound as ? parameters. Queries swallow any exception and return what they had read
 * so far. Inserts, updates and deletes let errors propagate and are synchronized on this DAO
 * instance, so only calls made through the same instance are serialized.
 */
package com.bralavia.clock.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件信息查询表
 */
public class FileDao {
    public static final String TB_DOWNLOAD_FILE_INFO = "download_file_info";
    public static final String COLUM_URL             = "url";
    public static final String COLUM_FILE_NAME       = "file_name";
    public static final String COLUM_SIZE            = "size";
    public static final String COLUM_FINISHED        = "finished";
    public static final String COLUM_STATUS          = "download_status";
    private DatabaseHelper dbHelper = null;

    public FileDao(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
    }

    public List<FileInfo> getFileInfos() {
        String sql = "select * from " + TB_DOWNLOAD_FILE_INFO;
        Cursor cursor = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<FileInfo> list = new ArrayList<FileInfo>();
        try {
            cursor = db.rawQuery(sql, null);
            // Column indexes are looked up once, before the loop; a missing column throws here,
            // and the catch then returns an empty list.
            int columUrlIndex = cursor.getColumnIndexOrThrow(COLUM_URL);
            int columNameIndex = cursor.getColumnIndexOrThrow(COLUM_FILE_NAME);
            int columSizeIndex = cursor.getColumnIndexOrThrow(COLUM_SIZE);
            int columFinishedIndex = cursor.getColumnIndexOrThrow(COLUM_FINISHED);
            int columDownloadStatusIndex = cursor.getColumnIndexOrThrow(COLUM_STATUS);
            // Each row becomes a new FileInfo; downloadId, desc and title are not in the table and
            // keep their defaults.
            while (cursor.moveToNext()) {
                FileInfo info = new FileInfo();
                info.url = cursor.getString(columUrlIndex);
                info.name = cursor.getString(columNameIndex);
                info.size = cursor.getInt(columSizeIndex);
                info.finishedSize = cursor.getInt(columFinishedIndex);
                info.status = cursor.getInt(columDownloadStatusIndex);
                list.add(info);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    public boolean isExists(String url) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        boolean isExist = false;
        String sql = "select " + COLUM_URL + " from " + TB_DOWNLOAD_FILE_INFO + " where " + COLUM_URL + "=?";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, new String[] {
                url
            });
            // Any row count above zero means at least one row has this url; a failed query leaves
            // the result false.
            isExist = cursor.getCount() > 0;
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return isExist;
    }

    public synchronized void insertFileInfo(FileInfo fileInfo) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "insert into " + TB_DOWNLOAD_FILE_INFO + " (" + COLUM_URL + ", " + COLUM_FILE_NAME + ", " + COLUM_SIZE + ", " + COLUM_FINISHED + ", "
                   + COLUM_STATUS + ") values(?, ?, ?, ?, ?)";
        // All five values are bound as strings in column order; for example a status of
        // STATE_DOWNLOADING is bound as "1".
        db.execSQL(sql,
                   new String[] {
                       fileInfo.url, fileInfo.name, String.valueOf(fileInfo.size), String.valueOf(fileInfo.finishedSize), String.valueOf(fileInfo.status)
                   });
    }

    public synchronized void updateFileInfo(String url, int finished) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only the finished column changes, and it changes on every row with this url.
        String sql = "update " + TB_DOWNLOAD_FILE_INFO + " set " + COLUM_FINISHED + "=? where " + COLUM_URL + "=? ";
        db.execSQL(sql,
                   new String[] {
                       String.valueOf(finished), url
                   });
    }

    public synchronized void deleteFileInfo(String url) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "delete from " + TB_DOWNLOAD_FILE_INFO + " where " + COLUM_URL + "=?";
        db.execSQL(sql, new String[] {
            url
        });
    }
}
