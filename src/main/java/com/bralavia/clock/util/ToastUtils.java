package com.bralavia.clock.util;

import android.widget.Toast;

import com.bralavia.clock.BralaviaApplication;

/**
 * Short toasts on the application context.
 */
public class ToastUtils {

	public static void showToast(String msg) {
		Toast.makeText(BralaviaApplication.appContext, msg, Toast.LENGTH_SHORT).show();
	}
}
