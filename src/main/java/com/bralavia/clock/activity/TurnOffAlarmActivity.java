/*
 * Shows the alarm screen while an alarm rings. It wakes and unlocks the device and works out which
 * alarm is ringing. A two-way switch then snoozes or dismisses the alarm. It starts
 * MusicPlayService and controls it only through broadcasts with action strings, while the disc
 * view and play button follow the local isPlaying flag. The track title and singer come first from
 * the alarm's first ring, which is read on a background thread and posted back through mHandler,
 * and later from ACTION__PLAY_MUSIC_ENTITY broadcasts. Snoozing and dismissing both stop the
 * AlarmNoiser service and finish the screen.
 */
package com.bralavia.clock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvidor.clock.R;
import com.bralavia.clock.BralaviaApplication;
import com.bralavia.clock.broadcastreceiver.AlarmBroadcastReceiver;
import com.bralavia.clock.common.Constants;
import com.bralavia.clock.datastore.AlarmData;
import com.bralavia.clock.datastore.SnoozeState;
import com.bralavia.clock.datastore.WDAlarmManager;
import com.bralavia.clock.model.MusicsListEntity;
import com.bralavia.clock.model.RingEditItem;
import com.bralavia.clock.player.MusicPlayService;
import com.bralavia.clock.wd_service.AlarmNoiser;
import com.bralavia.clock.widget.DoubleSwitch;
import com.bralavia.clock.widget.PlayerDiscView;

import java.util.ArrayList;
import java.util.List;

public class TurnOffAlarmActivity extends AlarmBaseActivity {

	private static String LOGTAG = "TurnOffAlarmActivity";

	private ImageView mBackgroundImage;

	private PlayerDiscView mPlayerDiscView;

	private ImageButton mPlayerCtrlBtn;
	private ImageButton mPlayerNextBtn;
	private ImageButton mPlayerPrevBtn;

	private TextView mTitle;
	private TextView mSonger;

	private View mLoadingTargetView;

	private DoubleSwitch mDoubleSwitch;

	private List<MusicsListEntity> mPlayListData;
	private String mMusicsCollectId = "";
	private boolean isPlaying = false;

	public static String EXTRA_MUSIC_ENTITY = "extra_music_entity";
	public static String ACTION__PLAY_MUSIC_ENTITY = "action_play_music_entity";
	private static final int BLUR_RADIUS = 100;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Holds -1 while no alarm is known; getAlarmData then returns null and no ring text is loaded.
	 */
	private long alarmId=-1;
	private AlarmData mLoadedAlarm;
	/**
	 * Created when the activity is built on the main thread, so runnables posted from the
	 * ring-loading thread run where views may be touched.
	 */
	private Handler mHandler = new Handler();

	/**
	 * The id comes from the "_id" extra, with -1 meaning none. Only without it does a pending
	 * snooze's alarm stand in.
	 */
	private void initAlarmId() {
		alarmId = getIntent().getLongExtra("_id",-1);
		SnoozeState  snoozeState = new SnoozeState(getApplicationContext());
		if(alarmId == -1 && snoozeState.isInSnooze()) {
			alarmId = snoozeState.getAlarmInSnoozeId();
		}
	}

	/* 安排稍后再响闹钟提示 */
	private void setupSnoozeReminder() {
		// Schedules the repeat from the snooze interval WDAlarmManager returns for this context,
		// keyed by alarmId, which may still be -1.
		WDAlarmManager.setSnooze(this,WDAlarmManager.getAlarmSnoozeIntervalMinuteSet(this),alarmId);
		//重置稍后再响次数
		WDAlarmManager.setAlarmSnoozeCountForAlarm(this,alarmId,0);
	}


	private void wakeUpDevice() {
		getWindow().getDecorView().setKeepScreenOn(true);
		// Together these flags let the window appear above the lock screen, and keep-screen-on
		// holds the display while the activity is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time, and ON_AFTER_RELEASE keeps it
		// lit briefly after release. The lock has no timeout and stays held until onPause releases
		// it.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "TempWakeLock");
		wakeLock.acquire();
	}

	private AlarmData getAlarmData() {
		AlarmData alarm = null;
		Log.e(LOGTAG,"getAlarmData alarmId="+alarmId);
		if (alarmId != -1) {
			 alarm = new AlarmData(alarmId, this);
		}
		return alarm;
	}

	/**
	 * The snooze is scheduled before the noise service stops, so the repeat is already set when
	 * the ringing ends.
	 */
	protected void snoozeTheAlarm() {
		setupSnoozeReminder();
		//暂停播放铃声
		Intent stopIntent = new Intent(getApplicationContext(), AlarmNoiser.class);
		stopService(stopIntent);
	}

	/**
	 * Unlike snoozeTheAlarm, this is not passed alarmId.
	 */
	protected void turnOffAlarm() {
		//取消本次闹钟的稍后再响
		WDAlarmManager.disableSnooze(this);
		//暂停播放铃声
		Intent stopIntent = new Intent(getApplicationContext(), AlarmNoiser.class);
		stopService(stopIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(LOGTAG,"TurnOffAlarmActivity onCreate start");
		// Both calls share one try block. If wakeUpDevice throws, initAlarmId is skipped, alarmId
		// stays -1, and no ring text is shown.
		try {
			wakeUpDevice();

			initAlarmId();
		} catch (Exception e) {
			Log.i("bralavia", "wake error");
		}

		// Must come before initViews, which looks up views by id in this layout.
		setContentView(R.layout.activity_turn_off_alarm);
		//启动音乐播放服务
		startService(new Intent(this, MusicPlayService.class));
		initViews();

		// Registered after the views exist because the receiver writes to them; onDestroy
		// unregisters it.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION__PLAY_MUSIC_ENTITY);
		registerReceiver(mBroadCastReceiver, intentFilter); // 注册监听
	}

	private void initViews() {
		getViewAndBindListener();

		final AlarmData alarm = getAlarmData();
		if (null != alarm) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Only the first ring is shown. An empty list leaves the layout's default
					// title and singer text.
					final ArrayList<RingEditItem> ringstones = WDAlarmManager.getAlarmRings(BralaviaApplication.appContext, alarmId);
					Log.e(LOGTAG, "initViews ringstones.size()=" + ringstones.size());
					if (ringstones.size()>0) {
						final RingEditItem item = ringstones.get(0);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
							mTitle.setText(item.title);
							Log.e(LOGTAG, "initViews item.title=" + item.title + ";item.title=" + item.title);
							String singer = item.singer;
							mSonger.setText(("--" + "\t" + singer + "\t--").trim());
							}
						});
					}
				}
			}).start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releasing on pause stops a hidden screen from keeping the device awake. The isHeld check
		// keeps a later onPause from releasing a lock that is no longer held, which PowerManager
		// rejects with an exception.
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
	}

	@Override
	protected void onDestroy() {
		Log.i("bralavia", "Turnoffalarmactivity onDestroy");
		Log.e("myweidi", "TurnOffAlarmActivity onDestroy start");
		super.onDestroy();
		unregisterReceiver(mBroadCastReceiver); // 注销注册
		try {
			// Releases a separate lock kept by AlarmBroadcastReceiver. Failures are logged and
			// swallowed so that destroy still completes.
			AlarmBroadcastReceiver.releaseWakeLock();
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("bralavia", "AlarmBroadcastReceiver.releaseWakeLock error");
		}
	}

	private void getViewAndBindListener() {
		Log.e("bralavia","getViewAndBindListener start");
		mBackgroundImage = (ImageView) findViewById(R.id.musics_player_background);
		mPlayerDiscView = (PlayerDiscView) findViewById(R.id.musics_player_disc_view);
		mPlayerCtrlBtn = (ImageButton) findViewById(R.id.musics_player_play_ctrl_btn);
		mPlayerNextBtn = (ImageButton) findViewById(R.id.musics_player_play_next_btn);
		mPlayerPrevBtn = (ImageButton) findViewById(R.id.musics_player_play_prev_btn);
		mTitle = (TextView) findViewById(R.id.musics_player_name);
		mSonger = (TextView) findViewById(R.id.musics_player_songer_name);
		mLoadingTargetView = findViewById(R.id.musics_player_loading_view);

		mDoubleSwitch= (DoubleSwitch) findViewById(R.id.dw_switch);
		mDoubleSwitch.setOnStateChangedListener(new DoubleSwitch.OnStateChangedLisnter() {
			@Override
			public void onStateChanged(int state) {
				// STATE_MIDDLE leaves the alarm ringing and the screen open.
				if(state==DoubleSwitch.STATE_LEFT){
					//snooze
					snoozeOrClose=true;
					snoozeTheAlarm();
					finish();
				}else if(state==DoubleSwitch.STATE_RIGHT){
					//close
					snoozeOrClose=true;
					turnOffAlarm();
					finish();
				}

			}
		});
		mPlayerCtrlBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isPlaying picks pause or resume. startPlayMusic sets it to true when the screen
				// opens, so the first tap pauses.
				if (isPlaying) {
					pausePlayMusic();
				} else {
					rePlayMusic();
				}

			}
		});
		mPlayerNextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playNextMusic();

			}
		});
		mPlayerPrevBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playPrevMusic();
			}
		});
		mPlayerDiscView.loadAlbumCover(R.drawable.dsc_img);
		Log.e(LOGTAG,"getViewAndBindListener end 12");
		// Only the disc and button are set to the playing state here, and no broadcast is sent;
		// playback itself is left to the service started in onCreate.
		startPlayMusic();
	}

	/** 继续播放音乐 */
	public void rePlayMusic() {
		isPlaying = true;
		mPlayerDiscView.rePlay();
		mPlayerCtrlBtn.setImageResource(R.drawable.btn_pause_selector);

		// Sent with only an action string and no target, so any receiver registered for this
		// action gets it.
		Intent intent = new Intent("ACTION_MUSIC_REPLAY");
		sendBroadcast(intent);
	}

	/** 开始播放音乐 */
	public void startPlayMusic() {
		isPlaying = true;
		mPlayerDiscView.startPlay();
		mPlayerCtrlBtn.setImageResource(R.drawable.btn_pause_selector);
	}

	/** 停止播放音乐 */
	public void stopPlayMusic() {
		isPlaying = false;
		mPlayerDiscView.pause();
		mPlayerCtrlBtn.setImageResource(R.drawable.btn_play_selector);

		Intent intent = new Intent("ACTION_MUSIC_STOP");
		sendBroadcast(intent);
	}

	/** 暂停播放音乐 */
	public void pausePlayMusic() {
		isPlaying = false;
		mPlayerDiscView.pause();
		mPlayerCtrlBtn.setImageResource(R.drawable.btn_play_selector);

		Intent intent = new Intent("ACTION_MUSIC_PAUSE");
		sendBroadcast(intent);
	}

	/** 播放下一首音乐 */
	public void playNextMusic() {
		isPlaying = true;
		mPlayerDiscView.next();
		mPlayerCtrlBtn.setImageResource(R.drawable.btn_pause_selector);

		Intent intent = new Intent("ACTION_MUSIC_NEXT");
		sendBroadcast(intent);
	}

	/** 播放上一首音乐 */
	public void playPrevMusic() {
		isPlaying = true;
		mPlayerDiscView.next();
		mPlayerCtrlBtn.setImageResource(R.drawable.btn_pause_selector);

		Intent intent = new Intent("ACTION_MUSIC_PREV");
		sendBroadcast(intent);
	}

	/**
	 * 发送快进指令
	 */
	public void seekToPosition(int progress) {
		// The progress value travels under Constants.KEY_PLAYER_SEEK_TO_PROGRESS; its unit is
		// whatever the receiving side expects.
		Intent intent = new Intent("ACTION_SEEK_TO").putExtra(Constants.KEY_PLAYER_SEEK_TO_PROGRESS, progress);
		sendBroadcast(intent);
	}

	private BroadcastReceiver mBroadCastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("bralavia", "EXTRA_MUSIC_ENTITY action: " + intent.getAction());
			// A broadcast without this extra gives null, and then nothing on the page changes.
			MusicsListEntity entity = intent.getParcelableExtra(EXTRA_MUSIC_ENTITY);
			if (null != entity) {
				/* Update Current Player Page Info. */
				refreshPageInfo(entity);
			}
		}
	};
	private boolean snoozeOrClose=false;

	@Override
	public void onBackPressed() {
		// Back counts as a snooze, not a dismissal, so the alarm rings again later.
		snoozeTheAlarm();
		finish();
	}

	/**
	 * 刷新页面信息
	 * 
	 * @param entity
	 */
	public void refreshPageInfo(MusicsListEntity entity) {
		mPlayerDiscView.startPlay();
		mPlayerCtrlBtn.setImageResource(R.drawable.btn_pause_selector);

		if (null != entity) {
			mTitle.setText(entity.getTitle());
			String artist = entity.getArtist();
			// For artist "Ann" this shows "--\tAnn\t--". trim leaves it unchanged because both
			// ends are dashes.
			mSonger.setText(("--" + "\t" + artist + "\t--").trim());
		}
	}
}
