/*
 * Plain holder, filled through setters, for a channel's description, id, icon, name, author and
 * enabled flag; only the name can be read back here.
 */
package com.bralavia.clock.bean;

/**
 * One channel of the server's channel list (PostService.getChannelListInfo).
 */
public class ChannelListBean {

	private String description;
	private String id;
	private String smallIcon;
	private String name;
	private String author;
	private boolean enable;

	public void setDescription(String description) {
		this.description = description;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setSmallIcon(String smallIcon) {
		this.smallIcon = smallIcon;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}
}
