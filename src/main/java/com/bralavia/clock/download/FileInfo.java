/*
 * Holds one download's url, file name, total and finished sizes, and status code, plus the enqueue
 * id, description and title used when it is handed to the system download queue. It can travel in
 * a Parcel, for example as an Intent extra.
 */
package com.bralavia.clock.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 下载视频信息
 */
public class FileInfo implements Parcelable {
    public String name;
    public int    size = 0; // 文件总大小
    public String url;
    public int finishedSize = 0; // 当前下载到的文件大小
    /**
     * New objects start in STATE_WAIT; the status codes below run from 0 to 4.
     */
    public int status       = STATE_WAIT;
    /**
     * Set from the system download queue's enqueue call; stays 0 until then.
     */
    public long downloadId;
    public String desc = "";
    public String title = "";

    /** 等待下载 */
    public final static int STATE_WAIT        = 0;
    /** 正在下载 */
    public final static int STATE_DOWNLOADING = 1;
    /** 暂停 */
    public final static int STATE_PAUSED      = 2;
    /** 下载完成 */
    public final static int STATE_DOWNLOADED  = 3;
    /** 取消 */
    public final static int STATE_DELETED     = 4;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only url, name, size, finishedSize and status are written, and createFromParcel must
        // read them back in this same order; downloadId, desc and title are not carried and come
        // back as their defaults.
        dest.writeString(url);
        dest.writeString(name);
        dest.writeInt(size);
        dest.writeInt(finishedSize);
        dest.writeInt(status);
    }

    public static Parcelable.Creator<FileInfo> CREATOR = new Parcelable.Creator<FileInfo>() {
                                                           @Override
                                                           public FileInfo createFromParcel(Parcel in) {
                                                               FileInfo fileInfo = new FileInfo();
                                                               fileInfo.url = in.readString();
                                                               fileInfo.name = in.readString();
                                                               fileInfo.size = in.readInt();
                                                               fileInfo.finishedSize = in.readInt();
                                                               fileInfo.status = in.readInt();
                                                               return fileInfo;
                                                           }

                                                           @Override
                                                           public FileInfo[] newArray(int size) {
                                                               return new FileInfo[size];
                                                           }
                                                       };

}
