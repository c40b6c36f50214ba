package com.bralavia.clock.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.FileDescriptor;

/**
 * One entry of the player's list: a url, or the default file descriptor (with the asset's offset
 * and length) when the url is null. The descriptor is not parcelled.
 */
public class MusicsListEntity implements Parcelable {

    private String url;
    private String title;
    private String artist;
    private FileDescriptor defaultFD;
    private long defaultOffset;
    private long defaultLength;

    public MusicsListEntity() {
    }

    protected MusicsListEntity(Parcel in) {
        url = in.readString();
        title = in.readString();
        artist = in.readString();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public FileDescriptor getDefaultFD() {
        return defaultFD;
    }

    /** An asset's descriptor is the whole package file: the asset starts at offset. */
    public void setDefaultFD(FileDescriptor defaultFD, long offset, long length) {
        this.defaultFD = defaultFD;
        this.defaultOffset = offset;
        this.defaultLength = length;
    }

    public long getDefaultOffset() {
        return defaultOffset;
    }

    public long getDefaultLength() {
        return defaultLength;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(artist);
    }

    public static final Creator<MusicsListEntity> CREATOR = new Creator<MusicsListEntity>() {
        @Override
        public MusicsListEntity createFromParcel(Parcel in) {
            return new MusicsListEntity(in);
        }

        @Override
        public MusicsListEntity[] newArray(int size) {
            return new MusicsListEntity[size];
        }
    };
}
