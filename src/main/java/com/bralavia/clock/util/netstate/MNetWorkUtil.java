/*
 * Holds only the NetType enum: Wi-Fi, mobile or no connection.
 */
package com.bralavia.clock.util.netstate;

/**
 * @功能: 网络类型
 */
public class MNetWorkUtil {

	public enum NetType {
		WIFI, MOBILE, NONE
	}
}
