/*
 * Holds a channel id, which starts as an empty string rather than null, and that channel's list of
 * AudioListItem entries, with plain getters and setters.
 */
package com.bralavia.clock.model;

import java.util.List;

public class ChanelDetailItem {
    private String channel_id = "";
    private List<AudioListItem> audio_list;

    public String getChannel_id() {
        return channel_id;
    }

    public void setChannel_id(String channel_id) {
        this.channel_id = channel_id;
    }

    public List<AudioListItem> getAudio_list() {
        return audio_list;
    }

    public void setAudio_list(List<AudioListItem> audio_list) {
        this.audio_list = audio_list;
    }
}
