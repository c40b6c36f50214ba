/*
 * Sets up process-wide singletons when the app process starts, and keeps the shared MusicPlayer in
 * step with phone calls. onCreate publishes the application context and this instance in static
 * fields, initialises the download managers, the Volley helper, the player and the database,
 * starts log capture, and installs an uncaught-exception logger. The player is paused when an
 * outgoing-call broadcast arrives or the call state turns ringing or off-hook, and replay is
 * called when the state returns to idle. The static getters return null until onCreate has run.
 */
package com.bralavia.clock;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bralavia.clock.db.Database;
import com.bralavia.clock.download.DownloadManager;
import com.bralavia.clock.download.WDDownloadManager;
import com.bralavia.clock.log.LogcatHelper;
import com.bralavia.clock.player.MusicPlayMode;
import com.bralavia.clock.player.MusicPlayer;
import com.bralavia.clock.util.VolleyHelper;

public class BralaviaApplication extends Application {
    /**
     * Set in onCreate, so it is null for any code that reads it earlier in the process.
     */
    public static Context appContext = null;
    private static BralaviaApplication sInstance = null;
    private static MusicPlayer sMusicPlayer = null;
    private PhoneCallReceiver mPhoneCallReceiver = null;
    private TelephonyManager mTelephonyManager = null;

    public static BralaviaApplication getInstance() {
        return sInstance;
    }

    public static MusicPlayer getMusicPlayer() {
        return sMusicPlayer;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // Set before the managers below are initialised, so getInstance already returns this while
        // they set up.
        sInstance = this;
        DownloadManager.newInstance(this).initDownloadList();
        WDDownloadManager.newInstance(this);
        VolleyHelper.getInstance().init(this);
        initMusicPlayer();
        Database.init(this);

        LogcatHelper.getInstance(this).start();
        // Logs an uncaught exception, then hands it to the handler it replaces.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionLogger());
    }

    /**
     * Creates the shared player in ordered play mode and wires two call sources to it: a receiver
     * for outgoing-call broadcasts, and a call-state listener on the telephony service.
     */
    private void initMusicPlayer() {
        sMusicPlayer = new MusicPlayer(this);
        sMusicPlayer.setPlayMode(MusicPlayMode.MPM_ORDER_PLAY);
        mPhoneCallReceiver = new PhoneCallReceiver();
        IntentFilter phoneCallFilter = new IntentFilter();
        phoneCallFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        // The filter holds only the outgoing-call action, so broadcasts reach this receiver only
        // for that action.
        registerReceiver(mPhoneCallReceiver, phoneCallFilter);

        // 注册电话状态改变监听
        mTelephonyManager = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
        mTelephonyManager.listen(new PhoneStateChangedListener(),
                PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Any state value other than idle, off-hook or ringing falls through the switch and leaves the
     * player as it is.
     */
    private class PhoneStateChangedListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // 闲置状态,结束通话.继续播放音频
                    sMusicPlayer.replay();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    // 接到电话和正在通话状态,暂停播放
                    sMusicPlayer.pause();
                    break;
            }
        }
    }

    /**
     * Pauses the player on the outgoing-call action. For any other action it registers a new
     * anonymous call-state listener that handles idle, ringing and off-hook the same way
     * PhoneStateChangedListener does.
     */
    public class PhoneCallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent is ignored, so the player is left as it is.
            if (intent != null) {
                if (intent.getAction().equals(
                        Intent.ACTION_NEW_OUTGOING_CALL)) {
                    // 去电,则暂停播放
                    sMusicPlayer.pause();
                } else {
                    TelephonyManager telephonyManager = (TelephonyManager) context
                            .getSystemService(Service.TELEPHONY_SERVICE);

                    telephonyManager.listen(new PhoneStateListener() {
                        public void onCallStateChanged(int state,
                                                       String incomingNumber) {
                            super.onCallStateChanged(state, incomingNumber);
                            switch (state) {
                                case TelephonyManager.CALL_STATE_IDLE:
                                    // 闲置状态,结束通话.继续播放音频
                                    sMusicPlayer.replay();
                                    break;
                                case TelephonyManager.CALL_STATE_OFFHOOK:
                                case TelephonyManager.CALL_STATE_RINGING:
                                    // 接到电话和正在通话状态,暂停播放
                                    sMusicPlayer.pause();
                                    break;
                            }
                        }
                    }, PhoneStateListener.LISTEN_CALL_STATE);
                }
            }
        }
    }

    /**
     * Logs each stack frame, then the message, under the "bralavia" tag, and passes the exception on
     * to the handler that was the default before it, so the app still ends as it would have.
     */
    private static class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler{
        /**
         * Read when the logger is constructed, which is before onCreate installs it, so this holds
         * the handler that was in place then and not the logger itself.
         */
        private final Thread.UncaughtExceptionHandler mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            StackTraceElement[] stackTrace =  ex.getStackTrace();
            for (StackTraceElement element : stackTrace){
                Log.i("bralavia","error: " +element.toString());
            }
            Log.i("bralavia","error: " +ex.getMessage());
            // With no earlier handler, the exception is only logged.
            if (mDefaultHandler != null) {
                mDefaultHandler.uncaughtException(thread, ex);
            }
        }
    }

}
