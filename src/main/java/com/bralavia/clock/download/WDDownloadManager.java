/*
 * Tracks audio downloads in a static in-memory list and hands the transfers to the system
 * DownloadManager, recording each enqueue id on its FileInfo. newInstance must run with a Context
 * before getInstance returns anything but null. initDownloadList rebuilds the list from the table
 * through FileDao and re-enqueues unfinished entries. The static helpers read and patch progress
 * by url, and cancelling deletes the stored row and sends an intent to DownloadService.
 */
package com.bralavia.clock.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class WDDownloadManager {
    private final String TAG                  = "DownloadManager";
    public static final String DOWNLOAD_FOLDER_NAME = "wd_audios";
    public static final String ACTION_UPDATE_PROGRESS = "action_upadte_progress";
    public static final String ACTION_DOWNLOAD = "action_download";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_FINISH = "action_finish";
    
    /**
     * Entries are matched by url, and the update methods change every entry that matches.
     */
    private static List<FileInfo> sAudioList = new LinkedList<FileInfo>();    // 音频下载任务列表
    private static WDDownloadManager sDownloadManager = null;
    private Context            context         = null;
    private FileDao            fileDao         = null;
    private DownloadManager downloadManager;

    private WDDownloadManager(Context context) {
        fileDao = new FileDao(context);
        this.context = context;
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }
    
    /**
     * 是否在任务列表中
     *
     * @param url
     * @return
     */
    public static boolean isDownloading(String url) {
        // Membership alone counts, whatever the entry's status; url must not be null.
        for (FileInfo info : sAudioList) {
            if (url.equals(info.url)) {
                return true;
            }
        }
        return false;
    }
    
    public static void updateProgress(FileInfo info) {
        for (FileInfo downloadInfo : sAudioList) {
            if(info.url.equals(downloadInfo.url)) {
                downloadInfo.finishedSize = info.finishedSize;
            }
        }
    }
    
    public static void updateProgress(String url, int finishSize) {
        for (FileInfo downloadInfo : sAudioList) {
            if (url.equals(downloadInfo.url)) {
                downloadInfo.finishedSize = finishSize;
            }
        }
    }

    /***
     *  获取下载进度
     * @return
     */
    public static int getProgress(String url) {
        for (FileInfo downloadInfo : sAudioList) {
            if (url.equals(downloadInfo.url)
                     && downloadInfo.finishedSize < downloadInfo.size
                     && downloadInfo.size > 0) {
                // Example: 250 of 1000 bytes gives 250 / 1000f * 100 = 25. The method returns -1
                // when no entry matches, when size is zero, or when the download has reached its
                // size.
                return (int) (downloadInfo.finishedSize / (float) downloadInfo.size * 100);
            }
        }
        return -1;
    }

    public static WDDownloadManager getInstance() {
        return sDownloadManager;
    }

    public static WDDownloadManager newInstance(Context context) {
        // Checked again inside the lock so that two racing callers create only one instance;
        // contexts passed to later calls are ignored.
        if (sDownloadManager == null) {
            synchronized (WDDownloadManager.class) {
                if (sDownloadManager == null) {
                    sDownloadManager = new WDDownloadManager(context);
                }
            }
        }
        return sDownloadManager;
    }

    public List<FileInfo> getDownloadingAudios() {
        List<FileInfo> list = new LinkedList<FileInfo>();
        for (FileInfo info : sAudioList) {
            if (info != null) {
                // Only waiting, downloading and paused entries are kept; the returned list is new
                // but holds the same FileInfo objects as the shared list.
                if (info.status == FileInfo.STATE_DOWNLOADING
                        || info.status == FileInfo.STATE_PAUSED
                        || info.status == FileInfo.STATE_WAIT) {
                    list.add(info);
                }
            }
        }
        return list;
    }

    /** 恢复下载列表  **/
    public void initDownloadList() {
        // The list is then replaced with the table's rows, so earlier in-memory entries and their
        // progress are dropped.
        sAudioList.clear();
        sAudioList = fileDao.getFileInfos();
        // startDownload adds to sAudioList, so iterate over a copy
        for (FileInfo info : new ArrayList<FileInfo>(sAudioList)) {
            // Entries whose finished count equals their size stay as loaded; any other entry is
            // enqueued again as a new request.
            if (info != null && info.finishedSize != info.size) {
                // startDownload lists it again
                sAudioList.remove(info);
                startDownload(info);
            }
        }
    }

    /**
     * 取消下载
     *
     * @param info
     */
    public void cacelDownload(FileInfo info) {
        info.status = FileInfo.STATE_DELETED;
        // The row is deleted before DownloadService is told, and the entry itself stays in the
        // in-memory list with status STATE_DELETED.
        fileDao.deleteFileInfo(info.url);
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(DownloadService.ACTION_CANCEL);
        intent.putExtra(DownloadService.EXTRA_FILE_INFO, info);
        context.startService(intent);
    }

    public long startDownload(FileInfo info) {
        info.status = FileInfo.STATE_DOWNLOADING;
        sAudioList.add(info);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(info.url));
        // The file goes to the wd_audios folder of external public storage under info.name, and
        // the notification stays visible after completion.
        request.setDestinationInExternalPublicDir(DOWNLOAD_FOLDER_NAME,
                                                  info.name);
        request.setTitle(info.name);
        request.setDescription(info.desc);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(false);
        request.setMimeType("application/com.bralavia.download.file");
        info.downloadId = downloadManager.enqueue(request);
        return info.downloadId;
    }

    public long startDownload(String url, String desc, String title) {
        FileInfo info = new FileInfo();
        info.url = url;
        info.desc = desc;
        if (TextUtils.isEmpty(title)) {
            // With no title, the name is the current time in milliseconds plus .wd; otherwise a
            // title of "news" gives news.wd.
            info.name = System.currentTimeMillis() + ".wd";
        } else {
            info.name = title + ".wd";
        }
        return startDownload(info);
    }
}
