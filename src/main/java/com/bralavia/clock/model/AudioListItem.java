/*
 * Write-only holder for one audio item of a channel: start time as text, duration, id, file path
 * and name, each set through its own setter, with no getters.
 */
package com.bralavia.clock.model;

/**
 * 频道当前音频
 */
public class AudioListItem {
    private String time_begin;
    private double duration;
    private int id;
    private String audio_file_path;
    private String name;

    public void setTime_begin(String time_begin) {
        this.time_begin = time_begin;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setAudio_file_path(String audio_file_path) {
        this.audio_file_path = audio_file_path;
    }

    public void setName(String name) {
        this.name = name;
    }
}
