/*
 * getInstance builds one helper per process and creates the log directory under the app's files
 * dir. start spawns a thread that runs logcat filtered to this pid and appends its output to the
 * file until the stream ends.
 */
package com.bralavia.clock.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies this process's logcat output into files/log/logcat.log on a background thread. A
 * failure to run logcat is logged, not thrown.
 */
public class LogcatHelper {

	private static final String LOGTAG = "LogcatHelper";
	private static LogcatHelper sInstance = null;
	private final File mLogFile;

	private LogcatHelper(Context context) {
		File dir = new File(context.getFilesDir(), "log");
		dir.mkdirs();
		mLogFile = new File(dir, "logcat.log");
	}

	/**
	 * Synchronized so two first calls cannot build two helpers; the context passed on the first
	 * call fixes the file location.
	 */
	public static synchronized LogcatHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new LogcatHelper(context);
		}
		return sInstance;
	}

	/**
	 * Each call launches another logcat process and thread, all writing to the same file.
	 */
	public void start() {
		new Thread() {
			@Override
			public void run() {
				try {
					Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-v", "time",
							"--pid=" + android.os.Process.myPid()});
					InputStream in = process.getInputStream();
					// Opened in append mode, so output from earlier runs is kept.
					OutputStream out = new FileOutputStream(mLogFile, true);
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
						// Flushing after every chunk puts the lines on disk as they arrive.
						out.flush();
					}
					out.close();
				} catch (Exception e) {
					Log.e(LOGTAG, "logcat failed: " + e.getMessage());
				}
			}
		}.start();
	}
}
