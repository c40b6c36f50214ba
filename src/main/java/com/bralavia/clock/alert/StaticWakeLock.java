package com.bralavia.clock.alert;

import android.content.Context;
import android.os.PowerManager;

/**
 * One wake lock for the whole process: taken when an alarm alert is brought up, released when
 * the alert leaves the foreground.
 */
public class StaticWakeLock {

	private static PowerManager.WakeLock sWakeLock = null;

	public static void lockOn(Context context) {
		if (sWakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bralavia:alarm_alert");
			// Not counted, so one lockOff releases however many lockOn calls came before.
			sWakeLock.setReferenceCounted(false);
		}
		sWakeLock.acquire();
	}

	public static void lockOff(Context context) {
		if (sWakeLock != null && sWakeLock.isHeld()) {
			sWakeLock.release();
		}
	}
}
