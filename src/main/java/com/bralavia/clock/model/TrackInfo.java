package com.bralavia.clock.model;

/**
 * 本地音频: title, file path (data) and artist from the media store.
 */
public class TrackInfo {
    public String title;
    public String data;
    public String artist;
    public boolean playing = false;
}
