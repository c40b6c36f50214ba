/*
 * Exercises services that sit around the player and alarms: the shared MusicPlayer pausing for
 * phone calls, WDDownloadManager queuing into the system DownloadManager and reporting progress,
 * Speaker's use of TextToSpeech, log capture, crash handling on start, and MobclickAgent calls
 * from each screen. A shadow for DownloadManager.Request lets download destinations use any folder
 * of external storage. Statics held by the download classes are reset where a test needs them
 * bound to its own context.
 */
package com.bralavia.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import com.bralavia.clock.activity.AddAlarmActivity;
import com.bralavia.clock.activity.MainActivity;
import com.bralavia.clock.activity.MoreSettingActivity;
import com.bralavia.clock.activity.RingEditActivity;
import com.bralavia.clock.activity.TurnOffAlarmActivity;
import com.bralavia.clock.datastore.DataRepository;
import com.bralavia.clock.download.DatabaseHelper;
import com.bralavia.clock.download.FileDao;
import com.bralavia.clock.download.FileInfo;
import com.bralavia.clock.download.WDDownloadManager;
import com.bralavia.clock.model.MusicsListEntity;
import com.bralavia.clock.model.RingEditItem;
import com.bralavia.clock.player.MusicPlayer;
import com.bralavia.clock.service.Speaker;
import com.umeng.analytics.MobclickAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Pausing for phone calls, the system download queue, text to speech, log capture and usage
 * analytics.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppServicesTest.LegacyStorageRequest.class)
public class AppServicesTest {

    /**
     * Robolectric's request refuses folders other than the standard ones, as scoped storage does;
     * the app targets SDK 22, whose requests may name any folder of the external storage.
     */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        /**
         * The real Request this shadow wraps, so the destination can be set on it.
         */
        @RealObject
        private DownloadManager.Request mRequest;

        /**
         * Places the file at <external storage>/dirType/subPath and creates the folder first. For
         * example, dirType "wd_audios" and subPath "morning.wd" end in /wd_audios/morning.wd.
         */
        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File dir = new File(Environment.getExternalStorageDirectory(), dirType);
            dir.mkdirs();
            return mRequest.setDestinationUri(Uri.fromFile(new File(dir, subPath)));
        }
    }

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    /**
     * Playback must pause when a call rings or is answered, pause when a call is placed, and
     * resume each time the state returns to idle.
     */
    @Test
    public void callsPauseTheSharedPlayerAndIdleResumesIt() {
        // The URL is given media info, 60,000 ms long, so the shadow player can prepare it without
        // any network.
        String url = "http://127.0.0.1/ring.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        MusicPlayer player = BralaviaApplication.getMusicPlayer();
        // a device's MediaPlayer refuses calls that its state does not allow
        ShadowMediaPlayer media = shadowOf((MediaPlayer) ReflectionHelpers.getField(player, "mMediaPlayer"));
        media.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        MusicsListEntity ring = new MusicsListEntity();
        ring.setUrl(url);
        // Gives the player a one-entry list; the test then expects play state 2 once the main
        // looper has run.
        player.onlyOneMusicList(ring);
        player.play();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, player.getPlayState());

        TelephonyManager telephony = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        // Each of the two active call states is checked separately, so resuming after one cannot
        // hide a missing pause for the other.
        for (int call : new int[] {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK}) {
            shadowOf(telephony).setCallState(call);
            assertEquals(ShadowMediaPlayer.State.PAUSED, media.getState());
            shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
            assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());
        }

        // Placing an outgoing call is announced by broadcast; the looper is run so the broadcast
        // is delivered before the check.
        mApp.sendBroadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, media.getState());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());
    }

    /**
     * Checks that a started download becomes a system request with the expected URL, destination,
     * title and description, and that progress is the finished share of the known size. It also
     * checks that an unfinished stored download is queued again and listed once.
     */
    @Test
    public void downloadIsQueuedInWdAudiosAndListedProgressIsReported() {
        WDDownloadManager manager = WDDownloadManager.getInstance();
        String url = "http://127.0.0.1/audio/morning.mp3";
        // The returned id is the system download id, used to read the queued request back from the
        // shadow.
        long id = manager.startDownload(url, "morning news", "morning");

        DownloadManager system = (DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(system).getRequest(id));
        assertEquals(url, request.getUri().toString());
        // The file name is the given name with ".wd" added, e.g. "morning" becomes morning.wd.
        assertTrue(request.getDestination().getPath().endsWith("/wd_audios/morning.wd"));
        assertEquals("morning.wd", request.getTitle().toString());
        assertEquals("morning news", request.getDescription().toString());
        // listed, but its size is not known yet
        assertTrue(WDDownloadManager.isDownloading(url));
        assertEquals(-1, WDDownloadManager.getProgress(url));

        FileInfo info = new FileInfo();
        info.url = "http://127.0.0.1/audio/evening.mp3";
        info.name = "evening.wd";
        info.size = 1200;
        manager.startDownload(info);
        // 300 of 1,200 bytes is 25 percent. At 1,200 of 1,200 the test expects −1, the same value
        // an unlisted URL gets.
        WDDownloadManager.updateProgress(info.url, 300);
        assertEquals(25, WDDownloadManager.getProgress(info.url));
        WDDownloadManager.updateProgress(info.url, 1200);
        assertEquals(-1, WDDownloadManager.getProgress(info.url));
        assertEquals(-1, WDDownloadManager.getProgress("http://127.0.0.1/audio/unlisted.mp3"));

        // a stored download that did not finish is queued again on restore, and listed once; the
        // manager and the database helper keep the context of the test that made them, so they are
        // made anew on this one
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "sDbHelper", null);
        ReflectionHelpers.setStaticField(WDDownloadManager.class, "sDownloadManager", null);
        manager = WDDownloadManager.newInstance(mApp);
        FileInfo stored = new FileInfo();
        stored.url = "http://127.0.0.1/audio/night.mp3";
        stored.name = "night.wd";
        stored.size = 1000;
        stored.finishedSize = 100;
        // Stored at 100 of 1,000 bytes, so it counts as unfinished when the download list is
        // restored.
        new FileDao(mApp).insertFileInfo(stored);
        manager.initDownloadList();
        int listed = 0;
        // Matches are counted rather than just found, so listing the stored download twice would
        // give 2 and fail.
        for (FileInfo entry : manager.getDownloadingAudios()) {
            listed += entry.url.equals(stored.url) ? 1 : 0;
        }
        // The stored row is removed before the assertion, so it goes even when the count is wrong.
        new FileDao(mApp).deleteFileInfo(stored.url);
        assertEquals(1, listed);
    }

    /**
     * Nothing spoken before the engine reports ready should reach TextToSpeech; afterwards, each
     * text is queued after the previous one.
     */
    @Test
    public void speakerSpeaksOnlyOnceTheEngineIsReady() {
        Speaker speaker = new Speaker(mApp);
        // The shadow's last instance is the one Speaker has just created.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speaker.speak("too early");
        assertTrue(tts.getSpokenTextList().isEmpty());

        // the engine reports ready
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        speaker.speak("七点了");
        speaker.pause(500);
        speaker.speak("起床");
        // The pause between the two texts does not appear in the spoken list, and only the last
        // queue mode is recorded.
        assertEquals(Arrays.asList("七点了", "起床"), tts.getSpokenTextList());
        assertEquals(TextToSpeech.QUEUE_ADD, tts.getQueueMode());
        // the silence reaches the real TextToSpeech, which has no bound engine service here
        assertTrue(hasLog("TextToSpeech", "playSilentUtterance"));
    }

    /**
     * The main screen must start even though logcat cannot run here. After onCreate is called
     * again under a capturing default handler, an uncaught exception must be logged and then
     * passed to that handler.
     */
    @Test
    public void appStartsAndLogsThatLogcatIsMissing() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return hasLog("LogcatHelper", "logcat failed");
            }
        });
        assertFalse(activity.isFinishing());

        // started where the platform's handler ends the app on an uncaught exception, the app logs
        // such an exception and then hands it on to that handler
        final List<Throwable> ended = new ArrayList<Throwable>();
        // Kept so the finally block can restore the handler for later tests.
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                ended.add(e);
            }
        });
        IllegalStateException crash = new IllegalStateException("crash on the main thread");
        try {
            // onCreate runs again after the capturing handler is installed, so the handler the app
            // installs receives it as the one to hand exceptions on to.
            mApp.onCreate();
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
        assertTrue(hasLog("bralavia", "error: crash on the main thread"));
        assertEquals(Arrays.asList(crash), ended);
    }

    /**
     * Opens each listed screen in turn and expects the analytics agent's resume handling to run on
     * start. It expects no onPause before the screen is paused and an "onPause called" log line
     * after.
     */
    @Test
    public void everyAlarmScreenTellsMobclickAgentOfResumeAndPause() {
        // debug mode only makes the analytics jar log what it does with each call
        MobclickAgent.setDebugMode(true);
        // the edit screen hands RingEditActivity its list before opening it
        DataRepository.setCurrentRingEditList(new ArrayList<RingEditItem>());
        // Debug mode is turned off again in finally so later tests see no extra analytics logging.
        try {
            List<Class<? extends Activity>> screens = Arrays.asList(MainActivity.class,
                    AddAlarmActivity.class, RingEditActivity.class, MoreSettingActivity.class,
                    TurnOffAlarmActivity.class);
            for (Class<? extends Activity> screen : screens) {
                // Cleared for each screen, so a log line left by the previous screen cannot
                // satisfy this screen's checks.
                ShadowLog.clear();
                ActivityController<? extends Activity> controller =
                        Robolectric.buildActivity(screen).setup();
                // onResume looks for the app key to start a session; there is none here
                TestSupport.waitFor(new TestSupport.Condition() {
                    public boolean holds() {
                        return hasLog(null, "UMENG_APPKEY");
                    }
                });
                assertFalse(screen.getSimpleName(), hasLog("MobclickAgent", "onPause"));
                controller.pause();
                TestSupport.waitFor(new TestSupport.Condition() {
                    public boolean holds() {
                        return hasLog("MobclickAgent", "onPause called");
                    }
                });
            }
        } finally {
            MobclickAgent.setDebugMode(false);
        }
    }

    /** Whether a log line with the tag (any tag for null) contains the text. */
    private static boolean hasLog(String tag, String text) {
        // Scans every captured log line and skips lines with no message.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if ((tag == null || tag.equals(item.tag)) && item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
