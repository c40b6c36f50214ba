/*
 * Holds one channel of the online list in public fields that the setters also write, so callers
 * can use either route. playing and showDescription have no setter and start false.
 */
package com.bralavia.clock.model;

/**
 * 在线频道列表项; playing and showDescription are screen state only.
 */
public class ChanelListItem {
    public int channel_id;
    public String name;
    public String create_date;
    public String description;
    public String podcastor;
    public String ads_image;
    /**
     * audition has no setter, so it is filled only by direct field writes.
     */
    public String audition;
    public boolean enabled;
    public boolean playing = false;
    public boolean showDescription = false;

    public void setChannel_id(int channel_id) {
        this.channel_id = channel_id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCreate_date(String create_date) {
        this.create_date = create_date;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPodcastor() {
        return podcastor;
    }

    public void setPodcastor(String podcastor) {
        this.podcastor = podcastor;
    }

    public void setAds_image(String ads_image) {
        this.ads_image = ads_image;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
