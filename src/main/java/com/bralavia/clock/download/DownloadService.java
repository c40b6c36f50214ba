/*
 * Runs downloads in the background: each command intent carries a FileInfo, and its url selects
 * the DownloadTask kept in downloadTasks. For a url with no task, an InitThread on the shared
 * executor asks the server for the content length, creates the local file at that length, and
 * posts the FileInfo back to handler. The handler builds a three-range DownloadTask on the main
 * thread, starts it, and stores it. Stop and cancel only change the status of an existing task,
 * and its threads notice and end. Commands for a url whose probe has not finished find no task, so
 * they change nothing.
 */
package com.bralavia.clock.download;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class DownloadService extends Service {

    public static final String ACTION_START = "action_download_start";
    public static final String ACTION_STOP = "action_download_stop";
    public static final String ACTION_UPDATE = "action_download_update";
    public static final String ACTION_FINISHED = "action_download_finished";
    public static final String ACTION_CANCEL = "action_download_cancel";

    /**
     * Computed once when the class loads; InitThread and DownloadTask both build file paths from
     * it plus FileInfo.name.
     */
    public static final String DOWNLOAD_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/bralavia_audio";
    private static final int MSG_INIT = 1;
    public static final String EXTRA_FILE_INFO = "fileInfo";

    /**
     * Read and written only in onStartCommand and handler, both on the main thread, so it has no
     * lock. A task stays in the map after it finishes or is cancelled.
     */
    private Map<String, DownloadTask> downloadTasks = new LinkedHashMap<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart brings no intent, and so no download to act on.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        String action = intent.getAction();
        FileInfo fileInfo = intent.getParcelableExtra(EXTRA_FILE_INFO);
        DownloadTask task = downloadTasks.get(fileInfo.url);
        // A start keeps this default, so for an existing task it sets STATE_DOWNLOADING, and
        // updateStatus restarts threads only if the task was paused.
        int state = FileInfo.STATE_DOWNLOADING;
        if(ACTION_START.equals(action)){
            // A url with no task yet is probed; a known one changes its task's status below, which
            // starts a paused one again.
            if(task == null){
                DownloadTask.sExecutorService.execute(new InitThread(fileInfo));
            }
        } else if(ACTION_STOP.equals(action)){
            state = FileInfo.STATE_PAUSED;
        } else if(ACTION_CANCEL.equals(action)){
            state = FileInfo.STATE_DELETED;
        }

        if(task != null){
            task.updateStatus(state);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Created on the service's main thread, so MSG_INIT is handled there once a probe finishes.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case MSG_INIT:
                {
                    FileInfo fileInfo = (FileInfo) msg.obj;
                    // Three ranges per file; download() does its database work and starts the
                    // threads before the task is stored.
                    DownloadTask downloadTask = new DownloadTask(DownloadService.this, fileInfo, 3);
                    downloadTask.download();
                    downloadTasks.put(fileInfo.url, downloadTask);
                }
            }
            super.handleMessage(msg);
        }
    };

    public class InitThread extends Thread
    {
        private FileInfo fileInfo = null;
        public InitThread(FileInfo fileInfo)
        {
            this.fileInfo = fileInfo;
        }

        @Override
        public void run()
        {
            HttpURLConnection conn = null;
            RandomAccessFile raf = null;
            try
            {
                // 连接网络文件
                URL url = new URL(fileInfo.url);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(3000);
                conn.setRequestMethod("GET");
                int length = -1;
                // Only a 200 answer gives a length. Any other code, or an unknown length of -1,
                // leaves length at -1, and the method returns without posting, so no task is made
                // for the url.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    length = conn.getContentLength();
                }
                if (length <= 0)
                {
                    return;
                }
                File dir = new File(DOWNLOAD_DIR);
                if (!dir.exists())
                {
                    // mkdir creates only the last folder, so this needs the public Downloads
                    // folder to exist already.
                    dir.mkdir();
                }
                // 在本地创建文件
                File file = new File(DOWNLOAD_DIR, fileInfo.name);
                raf = new RandomAccessFile(file, "rw");
                // 设置本地文件的长度
                raf.setLength(length);
                // size is set only after the file exists at full length, and DownloadTask splits
                // its ranges from it. The same FileInfo then becomes the message payload.
                fileInfo.size = length;
                handler.obtainMessage(MSG_INIT, fileInfo).sendToTarget();
            } catch (MalformedURLException e)
            {
                e.printStackTrace();
            } catch (IOException e)
            {
                e.printStackTrace();
            } finally
            {
                // Runs on every path, including the early return when no length is known.
                if (conn != null)
                {
                    conn.disconnect();
                }
                try
                {
                    if (raf != null)
                    {
                        raf.close();
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
