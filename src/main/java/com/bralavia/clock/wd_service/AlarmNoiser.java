/*
 * Background service that rings an alarm. Each start command loads the alarm whose id is in the
 * intent and records it as the ringing alarm. It switches off one-shot alarms, schedules the next
 * alarm or clears snooze, queues the alarm's rings into a shared MusicPlayer and opens the
 * shut-off screen. Local rings are queued at once, while online channel rings are resolved to a
 * URL on worker threads, and a counter under a lock sends ACTION_MUSIC_PLAY once every ring has
 * reported. That broadcast and the other ACTION_MUSIC_* broadcasts reach the service's own
 * receiver, which turns them into player calls.
 */
package com.bralavia.clock.wd_service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bralavia.clock.BralaviaApplication;
import com.bralavia.clock.activity.TurnOffAlarmActivity;
import com.bralavia.clock.broadcastreceiver.AlarmBroadcastReceiver;
import com.bralavia.clock.common.Constants;
import com.bralavia.clock.datastore.AlarmData;
import com.bralavia.clock.datastore.WDAlarmManager;
import com.bralavia.clock.model.AudioListItem;
import com.bralavia.clock.model.ChanelDetailItem;
import com.bralavia.clock.model.MusicsListEntity;
import com.bralavia.clock.model.RingEditItem;
import com.bralavia.clock.player.MusicPlayMode;
import com.bralavia.clock.player.MusicPlayer;

import java.io.FileDescriptor;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AlarmNoiser extends Service {
    private static final String LOGTAG = "AlarmNoiser";
    private PlayBroadCastReceiver mBroadCastReceiver = null;
    private PhoneCallReceiver mPhoneCallReceiver = null;
    private TelephonyManager mTelephonyManager = null;
    private PhoneStateChangedListener mPhoneStateListener = null;
    private Intent mIntent;
    private AlarmData mLoadedAlarm;
    /**
     * The player is static, so every instance shares it; onCreate replaces it with a new player
     * each time the service is created.
     */
    private static MusicPlayer mPlayer = null;
    private Handler mHandler = new Handler();
    /**
     * mRingtoneCnt is how many rings the current alarm has, and mRingIdx is how many have reported
     * through addRingUrl; playback starts when the two become equal.
     */
    private int mRingtoneCnt = 0;
    private int mRingIdx = 0;

    /**
     * The intent carries only the alarm id under "_id". Building it also records an alarm-noise
     * time stamp through WDAlarmManager, so every call has that side effect.
     */
    @SuppressLint("InlinedApi")
    public static Intent createAlarmShutOffActivityIntent(Context context, long alarmId,AlarmData alarm,
            boolean snoozOn) {
        Intent intent = new Intent(context, TurnOffAlarmActivity.class);
        intent.putExtra("_id", alarmId);
        
        // A service may start an activity only into a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // Together with NEW_TASK, CLEAR_TASK empties any existing task of the target activity
        // before it starts. NO_USER_ACTION keeps the paused activity from getting onUserLeaveHint,
        // and EXCLUDE_FROM_RECENTS leaves the screen out of recents.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        WDAlarmManager.recordAlarmNoiseTimeStamp(context);
        return intent;
    }

    /**
     * A missing "_id" extra yields -1. The AlarmData is still built for that id, and -1 later
     * makes playRingstones fall back to the bundled default sound.
     */
    private long loadAlarm(Intent intent, Context c) {
        long alarmId = intent.getLongExtra("_id", -1);
        
        mLoadedAlarm = new AlarmData(alarmId,c);
        WDAlarmManager.logAlarm(mLoadedAlarm);
        return alarmId;
    }
    
    /**
     * Looks up the file path in the DATA column of the ringtone URI that RingtoneManager returns.
     * A null or empty cursor, or any exception, ends in an empty string, and the cursor is closed
     * in every case.
     */
    private String getDefaultRingstone(){
        Uri defaultRingUri = RingtoneManager.getValidRingtoneUri(this);
        Cursor ringCursor = null;
        try {
            ringCursor = getContentResolver().query(defaultRingUri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
            if (ringCursor.moveToFirst()) {
                return ringCursor.getString(ringCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            Log.i("bralavia", "get deault ringstone failed");
        } finally {
            if (ringCursor != null)
                ringCursor.close();
        }
        return "";
    }

    private void playRingstones(long alarmId) {
        Log.i(LOGTAG,"alarm comming, id: " + alarmId);
        // Clearing first keeps the previous alarm's rings out of this alarm's queue.
        mPlayer.clear();
        if(alarmId != -1){
            ArrayList<RingEditItem> ringstones  = WDAlarmManager.getAlarmRings(BralaviaApplication.appContext,alarmId);
            int length = ringstones.size();
            Log.i("bralavia","alrm ringstone' size: " + length);
            // Both counters are set before any ring is added, because channel threads may call
            // addRingUrl while this loop still runs, and they must compare against the full count.
            // With rings [local, channel, local], the two local calls bring mRingIdx to 2 and the
            // channel thread's call makes it 3, which equals the count and starts playback.
            mRingtoneCnt = length;
            mRingIdx = 0;
            for(int  i = 0 ; i < length ;i++){
                RingEditItem ri = ringstones.get(i);
                // 类型 0 为本地铃声, 其他为在线频道
                if(ri.mRingType == 0){
                    addRingUrl(ri,ri.data);
                }else{
                    loadChanelItems(ri,ri.channel_id);
                }
            }
            // With no rings, addRingUrl is never called, so nothing would send the play broadcast;
            // the default sound is played instead.
            if(length == 0)
                playDefault();
        }else{
            playDefault();
        }
    }

    /**
     * Queues the bundled default.mp3 asset by file descriptor, with its start offset and length,
     * and sends ACTION_MUSIC_PLAY straight away without the counter. If openFd fails, the
     * exception is printed and the entry is still queued and played without a descriptor.
     */
    private void playDefault() {
        MusicsListEntity music = new MusicsListEntity();
        try {
            AssetFileDescriptor afd = this.getAssets().openFd("default.mp3");
            music.setDefaultFD(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (Exception e) {
            e.printStackTrace();
        }
        music.setUrl(null);
        music.setArtist("未知");
        mPlayer.refreshMusicList(music);
        sendBroadcast(new Intent("ACTION_MUSIC_PLAY"));// 开始播放
    }

    /**
     * The HTTP request runs on a new thread, since Android rejects network calls on the main
     * thread. It fetches the channel's detail by appending the channel id to
     * URL_CHANEL_RING_DETAIL. The ring URL is HOST plus data.audio.audio_file_path.
     */
    private void loadChanelItems(final RingEditItem ri,final int chanleId) {
        new Thread() {
            @Override
            public void run() {
                String firstAudioUrl = null;
                DefaultHttpClient httpClient = null;
                try {
                    ChanelDetailItem detaiItem = new ChanelDetailItem();
                    String url = Constants.URL_CHANEL_RING_DETAIL + chanleId;
                    HttpGet request = new HttpGet(url);
                    HttpParams httpParameters = new BasicHttpParams();
                    // Limits the connect phase and each wait for data to 4000 ms.
                    final int timeoutConnection = 4000;
                    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                    HttpConnectionParams.setSoTimeout(httpParameters, timeoutConnection);
                    httpClient = new DefaultHttpClient(httpParameters);
                    HttpResponse response = httpClient.execute(request);
                    String result = EntityUtils.toString(response.getEntity());
                    Log.e(LOGTAG,"loadChanelItems url=" + url + ";result=" + result);
                    
                    JSONObject json = new JSONObject(result);
                    // The response must hold a boolean "result" and, when that is true, a "data"
                    // object holding "channel_id" and an "audio" object. Any missing key throws
                    // JSONException, which the catch logs, leaving the URL null.
                    if (json.getBoolean("result")) {
                        JSONObject obj = json.getJSONObject("data");
                        String id = obj.getString("channel_id");
                        detaiItem.setChannel_id(id);

                        JSONObject audioData = obj.getJSONObject("audio");
                        AudioListItem item = new AudioListItem();
                        String time_begin = audioData.getString("time_begin");
                        double duration = audioData.getDouble("duration");
                        int itemid = audioData.getInt("id");
                        String audio_file_path = audioData.getString("audio_file_path");
                        String name = audioData.getString("name");

                        item.setTime_begin(time_begin);
                        item.setDuration(duration);
                        item.setId(itemid);
                        item.setAudio_file_path(audio_file_path);
                        item.setName(name);
                        
                        Log.i("bralavia loadChanelItems", "name:" + name);
                        
                        firstAudioUrl = Constants.HOST + audio_file_path;
                        
                    }else{
                        Log.i("bralavia", "load chanel failed");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }finally{
                    if (httpClient != null) {
                        httpClient.getConnectionManager().shutdown();
                    }
                    // addRingUrl is called in finally, so a failed or empty channel still counts
                    // toward mRingtoneCnt; it arrives with a null URL and queues nothing.
                    addRingUrl(ri,firstAudioUrl);
                }
            }
        }.start();
    }

    /**
     * Counts every ring, queued or not. With 3 rings and one failed channel, 2 entries are queued
     * and the play broadcast goes out on the third call. The channel threads call it at the same
     * time, so it runs one call at a time.
     */
    private synchronized void addRingUrl(final RingEditItem ri, String url) {
        mRingIdx++;
        if(url != null){
            MusicsListEntity music = new MusicsListEntity();
            music.setUrl(url);
            music.setTitle(ri.title);
            music.setArtist(ri.singer);
            mPlayer.refreshMusicList(music);
        }
        Log.e(LOGTAG,"addRingUrl mRingIdx=" + mRingIdx + ";mRingtoneCnt=" + mRingtoneCnt + ";url=" + url);
        // The broadcast goes to this service's own PlayBroadCastReceiver, which calls
        // mPlayer.play().
        if(mRingIdx == mRingtoneCnt)
            sendBroadcast(new Intent("ACTION_MUSIC_PLAY"));// 所有铃声加载完后开始播放
    }
    
    /**
     * loadAlarm must run first because turnOffOneShotAlarm and showAlarmUI read mLoadedAlarm. The
     * shut-off screen starts right after the rings are queued, so with channel rings it can appear
     * before the sound starts.
     */
    private void runAlarmFromIntent(Intent intent) {
        Context ctx = getApplicationContext();
        long alarmId = loadAlarm(intent, ctx);
        saveAlarmIdAsCurrentRingingAlarm(alarmId);
        turnOffOneShotAlarm(ctx, alarmId);
        boolean isSnoozOn = intent.getBooleanExtra(WDAlarmManager.ALARM_SNOOZE_ON, false);
        setNextAlarm(intent, ctx);
        playRingstones(alarmId);
        showAlarmUI(alarmId,isSnoozOn);
    }

    /*
     * 将这个闹钟 id 存入 SharedPreferences, 作为   alarm_ringing_id
     * 
     * */
    private void saveAlarmIdAsCurrentRingingAlarm(long alarmId) {
        // commit writes the value before returning; when the intent had no id, -1 is stored.
        getApplicationContext().getSharedPreferences(WDAlarmManager.ALARM_PREF_FILE, Context.MODE_PRIVATE).edit()
                .putLong(WDAlarmManager.ALARM_RINGING_ID, alarmId).commit();
    }

    /**
     * An alarm that fired from snooze clears the snooze through WDAlarmManager. Any other firing
     * asks WDAlarmManager to schedule the next alarm.
     */
    private void setNextAlarm(Intent intent, Context ctx) {
        if (intent.getBooleanExtra(WDAlarmManager.ALARM_SNOOZE_ON, false))
            WDAlarmManager.disableSnooze(ctx);
        else
            WDAlarmManager.SetNextAlarm(ctx);
    }

    private void showAlarmUI(long alarmId,boolean isSnoozOn) {
        Log.e("myweidi", "AlarmNoiser showAlarmUI snoozOn=" + isSnoozOn);
        Intent intent = createAlarmShutOffActivityIntent(getBaseContext(),alarmId, mLoadedAlarm, isSnoozOn);
        startActivity(intent);
    }

    /**
     * Only repeat-once alarms are touched: their onOff becomes false and the change is saved under
     * the same id, while repeating alarms are left as they are.
     */
    private void turnOffOneShotAlarm(Context c, long alarmId) {
        if(mLoadedAlarm.isAlarmRepeatOnce()){
            mLoadedAlarm.onOff = false;
            WDAlarmManager.UpdateAlarm(c, mLoadedAlarm, alarmId);
            Log.i("bralavia", "Updating alarm and turning it off because it was repeat once ,alarmId : " + alarmId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Any exception from the alarm sequence is only logged, so the service keeps running; nothing
     * is played from this catch.
     */
    void handleCommand(Intent intent) {
        try {
            runAlarmFromIntent(intent);
        } catch (Exception e) {
            Log.i("bralavia",
                    "very weird. Starting alarm noise service : play default. intent must have been null");
        }
    }

    /**
     * Runs before the first onStartCommand, so the player and receivers exist when an alarm is
     * handled. List-loop mode replays the queued rings in turn. The player receiver listens for
     * the plain action strings that addRingUrl and playDefault broadcast.
     */
    @Override
    public void onCreate() {
        Log.e(LOGTAG, "AlarmNoiser onCreate start");
        mPlayer = new MusicPlayer(this);
        mPlayer.setPlayMode(MusicPlayMode.MPM_LIST_LOOP_PLAY);

        mBroadCastReceiver = new PlayBroadCastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_MUSIC_NEXT");
        filter.addAction("ACTION_MUSIC_PAUSE");
        filter.addAction("ACTION_MUSIC_PLAY");
        filter.addAction("ACTION_MUSIC_PREV");
        filter.addAction("ACTION_MUSIC_REPLAY");
        filter.addAction("ACTION_MUSIC_STOP");
        filter.addAction("ACTION_EXIT");
        filter.addAction("ACTION_SEEK_TO");
        registerReceiver(mBroadCastReceiver, filter);

        mPhoneCallReceiver = new PhoneCallReceiver();
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        registerReceiver(mPhoneCallReceiver, filter2);

        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mPhoneStateListener = new PhoneStateChangedListener();
        // Call-state changes reach PhoneStateChangedListener until onDestroy switches it to
        // LISTEN_NONE.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onDestroy() {
        // Player errors are swallowed, so the wake lock is still released and every receiver and
        // listener is still removed.
        try{
            mPlayer.stop();
            mPlayer.exit();
        }catch(Exception e){
        }
        Log.e("myweidi", "AlarmNoiser onDestroy start");
        AlarmBroadcastReceiver.releaseWakeLock();
        unregisterReceiver(mBroadCastReceiver);
        unregisterReceiver(mPhoneCallReceiver);
        if (mPhoneStateListener != null)
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * The framework calls onStart from the base onStartCommand, which is overridden below without
     * calling super.
     */
    @Override
    public void onStart(Intent intent, int startId) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts this sticky service after killing it.
        // Returning START_NOT_STICKY then means the service is not recreated if it is killed
        // again, while a real alarm intent returns START_STICKY.
        if (intent == null) {
            Log.e("myweidi", "AlarmNoiser onStartCommand start");
            return START_NOT_STICKY;
        }
        Log.e(LOGTAG, "AlarmNoiser onStartCommand start 1");
        Log.i("bralavia", "handling intent - " + intent.toString());
        mIntent = intent;
        handleCommand(intent);
        return START_STICKY;
    }

    private class PhoneCallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            }
        }
    }

    /**
     * Maps each registered action string to one player call on the main thread. ACTION_SEEK_TO
     * reads its position from KEY_PLAYER_SEEK_TO_PROGRESS, defaulting to 0.
     */
    private class PlayBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("ACTION_MUSIC_NEXT")) {
                mPlayer.playNext();
            } else if (action.equals("ACTION_MUSIC_PAUSE")) {
                mPlayer.pause();
            } else if (action.equals("ACTION_MUSIC_PLAY")) {
                mPlayer.play();
            } else if (action.equals("ACTION_MUSIC_PREV")) {
                mPlayer.playPrev();
            } else if (action.equals("ACTION_MUSIC_REPLAY")) {
                mPlayer.replay();
            } else if (action.equals("ACTION_MUSIC_STOP")) {
                mPlayer.stop();
            } else if (action.equals("ACTION_EXIT")) {
                mPlayer.exit();
            } else if (action.equals("ACTION_SEEK_TO")) {
                int progress = intent.getIntExtra(Constants.KEY_PLAYER_SEEK_TO_PROGRESS, 0);
                mPlayer.seekTo(progress);
            }
        }
    }

    private class PhoneStateChangedListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:

                break;
            case TelephonyManager.CALL_STATE_IDLE:
                break;
            default:
                break;
            }

        }
    }
}
