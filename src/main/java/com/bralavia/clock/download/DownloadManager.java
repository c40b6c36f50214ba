/*
 * Holds the shared list of FileInfo records the app knows about, and turns start and cancel
 * requests into intents for DownloadService. Download threads call the static progress methods,
 * which copy finishedSize into the list entry with the same url, and getProgress turns that into a
 * percentage. newInstance must run once with a Context before getInstance returns anything but
 * null. initDownloadList reloads the list from FileDao and sends every stored file that is not yet
 * complete to the service again.
 */
package com.bralavia.clock.download;

import android.content.Context;
import android.content.Intent;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the in-memory list of known downloads and sends commands to DownloadService. Status codes
 * are FileInfo's STATE_ constants.
 */
public class DownloadManager {

    private final String TAG = DownloadManager.class.getSimpleName();

    public static final String ACTION_UPDATE_PROGRESS = "action_upadte_progress";
    public static final String ACTION_FINISH = "action_finish";
    public static final String ACTION_DOWNLOAD = "action_download";
    public static final String ACTION_PAUSE = "action_pause";

    private static DownloadManager sDownloadManager = null;
    private FileDao fileDao = null;
    private Context context = null;
    // The range threads update it while the UI thread adds to it, so every pass reads a snapshot.
    private static List<FileInfo> sAudioList = new CopyOnWriteArrayList<>();

    private DownloadManager(Context context) {
        this.context = context;
        fileDao = new FileDao(context);
    }

    /**
     * Matches on url alone and ignores status; url must not be null.
     */
    public static  boolean isDownloading(String url) {
        for (FileInfo info : sAudioList) {
            if (url.equals(info.url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies into every entry with the same url, so duplicate entries all get the new value;
     * DownloadTask calls it after each timed save and on completion.
     */
    public static void updateProgress(FileInfo fileInfo) {
        for(FileInfo info : sAudioList){
            if(fileInfo.url.equals(info.url)){
                info.finishedSize = fileInfo.finishedSize;
            }
        }
    }

    /**
     * Same as the FileInfo overload, for callers that hold only the url and a byte count.
     */
    public static void updateProgress(String url, int finishedSize) {
        for (FileInfo info : sAudioList) {
            if(url.equals(info.url)){
                info.finishedSize = finishedSize;
            }
        }
    }

    /**
     * Returns the first in-progress match as a whole percent, truncated: 250 of 1000 bytes gives
     * 25. An unknown url, an unsized entry, or one whose finishedSize has reached size gives -1.
     */
    public static int getProgress(String url) {
        for (FileInfo info : sAudioList) {
            if(url.equals(info.url) && info.finishedSize < info.size && info.size > 0){
                return (int) (((float)info.finishedSize/(float)info.size)*100);
            }
        }
        return -1;
    }

    public static DownloadManager getInstance() {
        return sDownloadManager;
    }

    /**
     * Only the first call's Context is kept; later calls return the same instance whatever Context
     * they pass.
     */
    public static DownloadManager newInstance(Context context) {
        if(sDownloadManager == null){
            synchronized (DownloadManager.class) {
                if(sDownloadManager == null){
                    sDownloadManager = new DownloadManager(context);
                }
            }
        }
        return sDownloadManager;
    }

    /**
     * Builds a new list, so callers may change it without touching the shared one; any status
     * other than downloading, paused or waiting is left out.
     */
    public List<FileInfo> getDownloadingAudios(){
        List<FileInfo> tempList = new LinkedList<>();
        for(FileInfo fileInfo : sAudioList){
            if(fileInfo == null){
                continue;
            }

            if( fileInfo.status == FileInfo.STATE_DOWNLOADING ||
                fileInfo.status == FileInfo.STATE_PAUSED ||
                fileInfo.status == FileInfo.STATE_WAIT ){
                tempList.add(fileInfo);
            }
        }
        return tempList;
    }

    public void initDownloadList() {
        sAudioList.clear();
        sAudioList = new CopyOnWriteArrayList<>(fileDao.getFileInfos());
        // startDownload adds to sAudioList, so iterate over a copy
        for(FileInfo fileInfo : new LinkedList<>(sAudioList)){
            // Skips complete records, where finishedSize equals size (which also holds when both
            // are 0); every other record is removed and listed again through startDownload.
            if(fileInfo == null || fileInfo.finishedSize == fileInfo.size){
                continue;
            }
            // startDownload lists it again
            sAudioList.remove(fileInfo);
            startDownload(fileInfo);
        }
    }

    /**
     * Changes the caller's FileInfo, while the service gets a parcelled copy and acts through its
     * own task found by url.
     */
    public void cacelDownload(FileInfo fileInfo) {
        fileInfo.status = FileInfo.STATE_DELETED;
        // The file record is removed here, before the service receives the cancel command.
        fileDao.deleteFileInfo(fileInfo.url);
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(DownloadService.ACTION_CANCEL);
        intent.putExtra(DownloadService.EXTRA_FILE_INFO, fileInfo);
        context.startService(intent);
    }

    public void startDownload(FileInfo fileInfo) {
        fileInfo.status = FileInfo.STATE_DOWNLOADING;
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(DownloadService.ACTION_START);
        intent.putExtra(DownloadService.EXTRA_FILE_INFO, fileInfo);
        context.startService(intent);
        // Added after the intent is sent, and add does not check for duplicates, so a FileInfo
        // started twice is listed twice.
        sAudioList.add(fileInfo);
    }

    public void startDownload(String url) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.url = url;
        // The current time in milliseconds becomes the local file name under
        // DownloadService.DOWNLOAD_DIR.
        fileInfo.name = System.currentTimeMillis() + "";
        startDownload(fileInfo);
    }
}
