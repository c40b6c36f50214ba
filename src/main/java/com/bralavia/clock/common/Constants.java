package com.bralavia.clock.common;

/*
 * This is a contract class which clearly defines different constants.
 */
public class Constants {

    /**
     * Event codes
     */
    public static final int EVENT_BEGIN = 0x100;
    /**
     * Offsets from EVENT_BEGIN, which is 0x100 (256): refresh is 266, load more 276, start play
     * 286, stop play 296.
     */
    public static final int EVENT_REFRESH_DATA = EVENT_BEGIN + 10;
    public static final int EVENT_LOAD_MORE_DATA = EVENT_BEGIN + 20;
    public static final int EVENT_START_PLAY_MUSIC = EVENT_BEGIN + 30;
    public static final int EVENT_STOP_PLAY_MUSIC = EVENT_BEGIN + 40;

    /**
     * Pager each Request Number
     */
    public static final int REQUEST_PAGENUM = 10;

    /**
     * Music keys
     */
    public static final String KEY_MUSIC_PARCELABLE_DATA = "KEY_MUSIC_PARCELABLE_DATA";
    /**
     * Keys are matched by their string values, so sender and receiver must use the same constant.
     */
    public static final String KEY_MUSIC_CURRENT_DUTATION = "KEY_MUSIC_CURRENT_DUTATION";
    public static final String KEY_MUSIC_TOTAL_DURATION = "KEY_MUSIC_TOTAL_DURATION";
    public static final String KEY_MUSIC_SECOND_PROGRESS = "KEY_MUSIC_SECOND_PROGRESS";
    public static final String KEY_PLAYER_SEEK_TO_PROGRESS = "KEY_PLAYER_SEEK_TO_PROGRESS";

    /**
     * Used ==Preference Tag==
     */
    public static final String PREF_VOLUME_CONTROL = "pref_volumecontrol";
    public static final String PREF_SOUND_STRONG = "pref_soundstrong";
    public static final String PREF_SNOOZE_TIME = "pref_snoozetime";
    /**
     * The stored key text is what counts; changing it orphans values already saved under the old
     * key.
     */
    public static final String PREF_SNOOZE_INTERVAL = "pref_snoozeinternal";
    public static final String PREF_SNOOZE_IDS = "pref_snoozeids";

    /**
     * Host
     */
    public static final String HTTP = "http://";
    /**
     * Already carries the scheme and port, so the URLs below append "/" and the path directly.
     * The system property "bralavia.host" points the app at another ring server.
     */
    public static final String HOST = System.getProperty("bralavia.host", "http://203.0.113.10:8888");

    /**
     * Api
     */
    public static final String API_URL = "api";
    public static final String REQUEST_TYPE = "apitype";

    /**
     * Online Alarm
     */
    public static final String ONLINE_RING_PREFIX = "http";
    public static final String ONLINE_RING_SUFFIX = ".wd";

    /**
     * Weather
     */
    public static final String WEATHER = "weather_text/";

    /**
     * URL Type
     */
    public static final String URL_CHANEL_LIST = HOST + "/" + API_URL + "?" + REQUEST_TYPE + "=cl";
    /**
     * Adds a slash before the query, unlike the channel list URL; the caller appends the channel
     * id, as in HOST + "/api/?apitype=cd&cid=" + id.
     */
    public static final String URL_CHANEL_DETAIL = HOST + "/" + API_URL + "/?" + REQUEST_TYPE + "=cd&cid=";
    public static final String URL_CHANEL_RING_DETAIL = HOST + "/" + API_URL + "/?" + REQUEST_TYPE + "=cf&cid=";

    /**
     * Music Action
     */
    public static final String ACTION_MUSIC_BUNDLE_BROADCAST = "ACTION_MUSIC_BUNDLE_BROADCAST";
    /**
     * Each action string equals its constant's name; receivers must register for the same string.
     */
    public static final String ACTION_MUSIC_CURRENT_PROGRESS_BROADCAST = "ACTION_MUSIC_CURRENT_PROGRESS_BROADCAST";
    public static final String ACTION_MUSIC_SECOND_PROGRESS_BROADCAST = "ACTION_MUSIC_SECOND_PROGRESS_BROADCAST";

}
