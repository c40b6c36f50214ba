/*
 * Full-screen alert for a ringing alarm. It lights the screen over the lock screen, shows the name
 * and HH:mm time of the "alarm" parcelable extra, and loops the chosen tone on the alarm stream,
 * with vibration if the alarm asks for it. A phone-state listener pauses the tone while a call
 * rings and restarts it when the line goes idle. Dismiss and snooze both end in updateAlarm and
 * finish; snooze first stores a new ring time and broadcasts to the schedule receiver.
 */
package com.bralavia.clock.alert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.torvidor.clock.R;
import com.bralavia.clock.bean.Alarm;
import com.bralavia.clock.bean.Alarms;
import com.bralavia.clock.common.Constants;
import com.bralavia.clock.db.Database;
import com.bralavia.clock.service.AlarmServiceBroadcastReciever;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AlarmAlertActivity extends Activity implements View.OnClickListener {
	private MediaPlayer mediaPlayer;
	private Vibrator vibrator;
	private Alarm mAlarm;
	/**
	 * Set on every resume and cleared only when no tone can be played. While it is true, Back is
	 * ignored; while it is false, the buttons do nothing.
	 */
	private boolean alarmActive;
	private PhoneStateListener listener;

	/*
	 * 闹钟激活界面
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 界面布局
		Window window = getWindow();
		window.addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
						// 添加在锁屏界面之上
						WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
						// 添加取消锁屏，使锁屏失效
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
						// 添加常亮
						WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);// 点亮屏幕
		setContentView(R.layout.activity_alarm_alert);
		// The launching intent must carry extras holding this parcelable.
		mAlarm = (Alarm) getIntent().getExtras().getParcelable("alarm");
		// 获取TelephonyManager
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// 创建一个监听对象，监听电话状态改变事件
		listener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					Log.d(getClass().getSimpleName(), "Call State Idle");
					try {
						//开启播放
						mediaPlayer.start();
					} catch (IllegalStateException e) {

					}

					break;
				case TelephonyManager.CALL_STATE_RINGING:
					Log.d(getClass().getSimpleName(), "Incoming call: "
							+ incomingNumber);
					try {
						//暂停播放
						mediaPlayer.pause();
					} catch (IllegalStateException e) {

					}
					break;
				}
				super.onCallStateChanged(state, incomingNumber);
			}
		};
		// 监听电话状态改变事件
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
		initViews();
		startAlarm();
	}

	/**
	 * Init Views
	 */
	private void initViews() {
		// 显示闹钟提醒文本
		String name = mAlarm.getAlarmName();
		TextView tvName = (TextView) findViewById(R.id.alarm_screen_name);
		tvName.setText(name);
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(mAlarm.getAlarmTimeLong());
		String formatTime = format.format(calendar.getTime());
		TextView tvTime = (TextView) findViewById(R.id.alarm_screen_time);
		tvTime.setText(formatTime);

		Button dismissButton = (Button) findViewById(R.id.alarm_screen_button);
		dismissButton.setOnClickListener(this);
		Button snoozeBtn = (Button) findViewById(R.id.alarm_snooze_button);
		snoozeBtn.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		alarmActive = true;
	}

	private void startAlarm() {
		// Vibration starts inside this block too, so an alarm without a tone path neither sounds
		// nor vibrates.
		if (mAlarm.getAlarmTonePath() != "") {

			mediaPlayer = new MediaPlayer();
			if (mAlarm.getVibrate()) {
				vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				long[] pattern = { 1000, 200, 200, 200 };
				// Repeats from index 0 (wait 1 s, buzz 200 ms, pause 200 ms, buzz 200 ms) until it
				// is cancelled in onDestroy.
				vibrator.vibrate(pattern, 0);
			}
			try {
				mediaPlayer.setVolume(1.0f, 1.0f);
				mediaPlayer.setDataSource(this,
						Uri.parse(mAlarm.getAlarmTonePath()));
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				mediaPlayer.setLooping(true);
				mediaPlayer.prepare();
				mediaPlayer.start();
				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
							}
						});

			} catch (Exception e) {
				// A tone that cannot be played gives way to the system's default alarm sound.
				Log.e("AlarmAlertActivity", "cannot play " + mAlarm.getAlarmTonePath(), e);
				try {
					mediaPlayer.reset();
					mediaPlayer.setDataSource(this,
							RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
					mediaPlayer.setLooping(true);
					mediaPlayer.prepare();
					mediaPlayer.start();
				} catch (Exception fallbackFailed) {
					// If the default tone fails as well, the player is released and alarmActive is
					// cleared, which frees Back but disables both buttons.
					mediaPlayer.release();
					alarmActive = false;
				}
			}
		}
	}

	/*
	 * 除非关闭按钮，其它屏蔽不响应
	 */

	@Override
	public void onBackPressed() {
		if (!alarmActive) {
			super.onBackPressed();
		}
	}

	/*
	 * 
	 * 关闭WakeLock
	 */

	@Override
	protected void onPause() {
		super.onPause();
		StaticWakeLock.lockOff(this);
	}

	@Override
	protected void onDestroy() {
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(listener,
				PhoneStateListener.LISTEN_NONE);
		// Each cleanup step has its own try, so a failing one, such as stopping a player already
		// released after a failed fallback, doesn't skip the rest.
		try {
			if (vibrator != null) {
				vibrator.cancel();
			}
		} catch (Exception e) {
		}
		try {
			mediaPlayer.stop();
		} catch (Exception e) {
		}
		try {
			mediaPlayer.release();
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (alarmActive) {
			switch (v.getId()) {
			case R.id.alarm_screen_button:
				doFinishAlert(false);
				break;
			case R.id.alarm_snooze_button:
				doAlarmSnooze();
				break;
			default:
				break;
			}
		}

	}

	//闹钟Snooze
	private void doAlarmSnooze() {
		// 清除以前的设置
		Alarms.clearSnoozePreference(this, mAlarm.getId());
		// The interval is in minutes and defaults to 5 when unset; 5 minutes puts the snooze
		// 300,000 ms after now.
		int snooze = PreferenceManager.getDefaultSharedPreferences(this).getInt(Constants.PREF_SNOOZE_INTERVAL, 5);
		long snoozeTime = System.currentTimeMillis() + (1000L * 60 * snooze);
		Log.e("WediAlarm", "doAlarmSnooze snoozeTime="+snoozeTime+";mAlarm.getId()="+mAlarm.getId());
		// 保存下一次的闹钟
		Alarms.saveSnoozeAlarm(this, mAlarm.getId(), snoozeTime);
		// 创建下次闹钟
		callAlarmScheduleService();
		// Passing true keeps the snooze entry just saved, while a plain dismiss clears it.
		doFinishAlert(true);
	}

	// 开始闹钟
	protected void callAlarmScheduleService() {
		Intent scheduleAlarmIntent = new Intent(this, AlarmServiceBroadcastReciever.class);
		sendBroadcast(scheduleAlarmIntent, null);
	}

	private void doFinishAlert(boolean afterSnooze) {
		if (!afterSnooze) {
			Alarms.clearSnoozePreference(this, mAlarm.getId());
		}
		updateAlarm();
		finish();
	}

	private void updateAlarm() {
		mAlarm.cancelAlarm(this);
		// A one-time alarm is also switched off and saved, while a repeating one stays active.
		if (!mAlarm.mDaysOfWeek.isRepeatSet()) {
			mAlarm.setAlarmActive(false);
			Database.update(mAlarm);
		}
	}
}
