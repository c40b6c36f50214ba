/*
 * Keeps at most one progress dialog, held in a shared static field: each show dismisses the
 * previous dialog first, and hide dismisses and clears it.
 */
package com.bralavia.clock.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.torvidor.clock.R;

public class ProgressBarUtils {
	public static Dialog dialog;

	/** 显示进度框 */
	public static void showProgressBar(Context cxt) {

		hideProgressBar();
		dialog = new Dialog(cxt, R.style.Dialog);

		dialog.setContentView(R.layout.layout_progress_bar);

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		// A dialog cancelled with back lets go of itself, and so of its activity.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface cancelled) {
				// Compares with the cancelled dialog so that cancelling an older one cannot clear
				// a newer dialog shown later.
				if (dialog == cancelled) {
					dialog = null;
				}
			}
		});
		dialog.show();

		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// Dims what lies behind the dialog to 0.3, where 0 is no dim and 1 is fully dark.
		params.dimAmount = 0.3f;

		window.setAttributes(params);

	}

	/** 显示带提示文字的进度框 */
	public static void showProgressBar(Context cxt, int resid) {

		showProgressBar(cxt);

		// Relies on the dialog just set by the call above and on its layout holding a TextView
		// with id message.
		TextView textView = (TextView) dialog.findViewById(R.id.message);

		textView.setText(resid);

	}

	/** 显示带提示文字的进度框 */
	public static void showProgressBar(Context cxt, String val) {
		showProgressBar(cxt);

		TextView textView = (TextView) dialog.findViewById(R.id.message);

		textView.setText(val);
	}

	public static void hideProgressBar() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
