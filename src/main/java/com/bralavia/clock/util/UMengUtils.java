/*
 * Forwards an activity's resume and pause events to the Umeng analytics agent, one static call
 * each.
 */
package com.bralavia.clock.util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class UMengUtils {

	public static void uMengAgentResume(Context cxt) {
		MobclickAgent.onResume(cxt);
	}

	public static void uMengAgentPause(Context cxt) {
		MobclickAgent.onPause(cxt);
	}

}
