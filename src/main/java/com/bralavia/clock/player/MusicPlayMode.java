package com.bralavia.clock.player;

/**
 * 音乐播放模式
 */
public class MusicPlayMode {

	/**单曲循环播放*/
	public static final int MPM_SINGLE_LOOP_PLAY = 0;
	/**顺序播放*/
	public static final int MPM_ORDER_PLAY = 1;
	/**列表循环播放*/
	public static final int MPM_LIST_LOOP_PLAY = 2;
	/**随机播放*/
	public static final int MPM_RANDOM_PLAY = 3;

}
