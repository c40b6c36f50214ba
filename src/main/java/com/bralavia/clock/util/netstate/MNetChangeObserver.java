/*
 * Callbacks for a network connecting, with its type, or disconnecting.
 */
package com.bralavia.clock.util.netstate;

/**
 * @功能: 网络连接状态监听类
 */

public interface MNetChangeObserver {

	public void onConnect(MNetWorkUtil.NetType type);
	public void onDisConnect();
}
