/*
 * Holds one editable ring's title, singer, id, audio path, channel id and ring type; copy()
 * returns a new item with every field copied, so changing the copy's fields leaves this one
 * unchanged.
 */
package com.bralavia.clock.model;

/**
 * 编辑数据实体对象
 * 
 */
public class RingEditItem {
	/**铃声名称*/
	public String title;
	/**歌手名称*/
	public String singer;
	/**铃声ID*/
	public int no;
	/**音频文件路径*/
	public String data=null;
	
	
	/**
	 * Starts at -1 until a channel is assigned.
	 */
	public int channel_id=-1;

	public int mRingType = 0;
	
	public int getRingType() {
		return mRingType;
	}

	public void setRingType(int ringType) {
		this.mRingType = ringType;
	}

	
	public RingEditItem copy(){
		RingEditItem item = new RingEditItem();
		item.singer=this.singer;
		item.data=this.data;
		item.no=this.no;
		item.title=this.title;
		item.channel_id=channel_id;
		item.mRingType = this.mRingType;
		return item;
	}
}
