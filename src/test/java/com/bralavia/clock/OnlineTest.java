/*
 * Drives the online channel list, alarm ringing, weather and channel queries, and the multi-range
 * downloader under Robolectric, after TestSupport.startRingServer. The download tests swap
 * DownloadTask's shared executor for one that only queues work. runQueued then decides when the
 * size probe and the range runnables start and waits for them, and tearDown puts the original pool
 * back. Local servers from serveSlowly feed the downloader bytes slowly, or answer as a broken
 * server would, so the tests can check pausing and resuming. Each download test follows the same
 * order: start, take the started-service intent, build DownloadService from it, run the probe,
 * idle the main looper, then run the ranges.
 */
package com.bralavia.clock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bralavia.clock.activity.MusicAlbumActivity;
import com.bralavia.clock.bean.Result;
import com.bralavia.clock.broadcastreceiver.AlarmBroadcastReceiver;
import com.bralavia.clock.common.Constants;
import com.bralavia.clock.datastore.AlarmData;
import com.bralavia.clock.datastore.DataRepository;
import com.bralavia.clock.datastore.WDAlarmManager;
import com.bralavia.clock.download.DatabaseHelper;
import com.bralavia.clock.download.DownloadManager;
import com.bralavia.clock.download.DownloadService;
import com.bralavia.clock.download.DownloadTask;
import com.bralavia.clock.download.FileDao;
import com.bralavia.clock.download.FileInfo;
import com.bralavia.clock.download.ThreadDao;
import com.bralavia.clock.download.ThreadInfo;
import com.bralavia.clock.fragment.OnlineRingsFragment;
import com.bralavia.clock.model.MusicsListEntity;
import com.bralavia.clock.model.RingEditItem;
import com.bralavia.clock.player.MusicPlayer;
import com.bralavia.clock.service.PostService;
import com.bralavia.clock.util.URLConnUtils;
import com.bralavia.clock.view.AlarmRingActivity;
import com.bralavia.clock.wd_service.AlarmNoiser;
import com.torvidor.clock.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Online channels (picked and rung), the channel chooser, weather and channel info, resumable
 * downloads and the file download helper, all against the ring server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

    /**
     * Both tone URLs get a 1000 ms media entry in setUp, so the shadow media player can prepare
     * and play them when a row is auditioned.
     */
    private static final String TONE_440 = Constants.HOST + "/media/tone_440.mp3";
    private static final String TONE_660 = Constants.HOST + "/media/tone_660.mp3";
    // what the slow test server does wrong, if anything
    private static final int SERVES_WELL = 0;
    /**
     * The server ignores the Range header and answers 200 with the whole body to every request.
     */
    private static final int IGNORES_RANGES = 1;
    /**
     * The first ranged request starting at byte 0 breaks off past its midpoint, once per server;
     * every later request is served in full.
     */
    private static final int DROPS_A_RANGE_ONCE = 2;
    /**
     * Every request gets half the body, then the handler throws, so the client sees the stream end
     * early.
     */
    private static final int DIES_MID_STREAM = 3;

    private Application mApp;
    /**
     * Captured when the test instance is built, so tearDown can restore the static pool that
     * queueDownloadThreads replaces.
     */
    private ExecutorService mPool = DownloadTask.sExecutorService;
    /**
     * Runnables handed to the queuing executor wait here until runQueued takes and clears them.
     */
    private final List<Runnable> mQueued = new ArrayList<Runnable>();

    @Before
    public void setUp() throws Exception {
        TestSupport.startRingServer();
        mApp = RuntimeEnvironment.getApplication();
        DataRepository.clearCurrentRingEdit();
        // The download singletons keep the context of the first test: start them on this one.
        field(DatabaseHelper.class, "sDbHelper").set(null, null);
        field(DownloadManager.class, "sDownloadManager").set(null, null);
        // After the reset, newInstance binds the manager to this test's Application, and the tests
        // then reach it through getInstance.
        DownloadManager.newInstance(mApp);
        // Clearing the intents left by earlier starts makes getNextStartedService return only the
        // services this test starts.
        shadowOf(mApp).clearStartedServices();
        for (String url : new String[] {TONE_440, TONE_660}) {
            // MediaInfo(1000, 0) gives each tone a 1000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    @After
    public void tearDown() {
        // The executor field is static and shared by every test, so without this the queuing
        // executor would stay in place for later tests.
        DownloadTask.sExecutorService = mPool;
    }

    @Test
    public void onlineTabPagesChannelsPreviewsAndPicksThem() {
        // An empty edit list means no channel starts out picked, so after OK the list holds only
        // what this test picks.
        DataRepository.setCurrentRingEditList(new ArrayList<RingEditItem>());
        MusicAlbumActivity activity = Robolectric.buildActivity(MusicAlbumActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.lv_online_ring);
        // The list wraps its adapter to add a footer; the wrapped adapter counts data rows only,
        // while list.getCount also counts the footer.
        final ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        activity.findViewById(R.id.btn_tv_tab_online_ring).performClick();
        waitForRows(rows, 9); // page 0 holds channels 1-10; the disabled 3 is left out
        assertEquals("晨间新闻", text(row(list, 0), R.id.tv_channel_name));
        assertEquals("王晓", text(row(list, 0), R.id.tv_name_album));

        row(list, 8); // the last row comes into view: load more
        waitForRows(rows, 11);
        assertEquals("睡前故事", text(row(list, 10), R.id.tv_channel_name));
        // Showing the last row again asks for one more page; with none left, a toast appears and
        // the count stays at 11.
        row(list, 10);
        assertEquals("已取出所有频道", ShadowToast.getTextOfLatestToast());
        assertEquals(11, rows.getCount());
        // the footer is back to its idle text, not left loading
        assertEquals("加载更多", ((TextView) list.findViewById(R.id.tv_load_more_footer_msg)).getText().toString());

        // Each tap on the avatar toggles the row's description, shown on the first tap and gone on
        // the second.
        view(list, 0, R.id.iv_avator).performClick();
        assertEquals(View.VISIBLE, view(list, 0, R.id.tv_channel_descrition).getVisibility());
        assertEquals("每天早上七点的新闻摘要", text(row(list, 0), R.id.tv_channel_descrition));
        view(list, 0, R.id.iv_avator).performClick();
        assertEquals(View.GONE, view(list, 0, R.id.tv_channel_descrition).getVisibility());

        MusicPlayer player = BralaviaApplication.getMusicPlayer();
        // A speaker tap auditions that row's audio. Tapping a second row replaces the first track,
        // so the player still holds exactly one, and the first row's box is unchecked.
        view(list, 0, R.id.cb_speaker).performClick();
        assertPlaying(player, TONE_440);
        view(list, 1, R.id.cb_speaker).performClick(); // audition without a leading slash
        assertPlaying(player, TONE_660);
        assertFalse(((CheckBox) view(list, 0, R.id.cb_speaker)).isChecked());
        view(list, 1, R.id.cb_speaker).performClick();
        // A second tap on the speaker of the row already playing moves the player out of state 2
        // and into state 4.
        assertEquals(4, player.getPlayState());

        // The plus button toggles selection: row 0 ends selected and row 1, tapped twice, ends
        // unselected, so OK hands back only row 0.
        view(list, 0, R.id.iv_plus_right).performClick();
        assertTrue(view(list, 0, R.id.iv_plus_right).isSelected());
        view(list, 1, R.id.iv_plus_right).performClick();
        view(list, 1, R.id.iv_plus_right).performClick();
        assertFalse(view(list, 1, R.id.iv_plus_right).isSelected());
        activity.findViewById(R.id.tv_ok).performClick();
        List<RingEditItem> picked = DataRepository.getCurrentRingEditList();
        assertEquals(1, picked.size());
        RingEditItem ring = picked.get(0);
        // The fields are joined into one string: channel id 1, ring type 1, then the row's title
        // and singer as shown in row 0.
        assertEquals("1 1 晨间新闻 王晓", ring.channel_id + " " + ring.getRingType() + " " + ring.title + " " + ring.singer);
    }

    @Test
    public void rejectedPageIsAskedAgainWithoutAdvancing() throws Exception {
        MusicAlbumActivity activity = Robolectric.buildActivity(MusicAlbumActivity.class).setup().get();
        // Index 1 of the fragment list is taken to be the online fragment. Setting mCurPage by
        // reflection jumps straight to a page the server refuses.
        OnlineRingsFragment fragment = (OnlineRingsFragment) activity.getSupportFragmentManager().getFragments().get(1);
        Field page = field(OnlineRingsFragment.class, "mCurPage");
        page.setInt(fragment, 2); // past the stand-in's last page: it answers result false
        activity.findViewById(R.id.btn_tv_tab_online_ring).performClick();
        waitForToast("没有更多频道了");
        ShadowToast.reset();
        // A refresh after the refusal asks for the same page again. The page stays at 2 because a
        // refused page does not advance it, and no rows are added.
        fragment.onRefresh();
        waitForToast("没有更多频道了");
        assertEquals(2, page.getInt(fragment));
        assertEquals(1, ((ListView) activity.findViewById(R.id.lv_online_ring)).getCount()); // footer only
    }

    @Test
    public void ringingAlarmQueuesChannelAudioAndSkipsDeadChannel() throws Exception {
        // The alarm gets three rings: a local file of type 0, channel 1, and channel 3, whose
        // audio the server refuses.
        long id = WDAlarmManager.AddNewAlarm(mApp, new AlarmData("早安", new Date(), true));
        ArrayList<RingEditItem> rings = new ArrayList<RingEditItem>();
        rings.add(ring(0, -1, "/sdcard/Music/local.mp3"));
        rings.add(ring(1, 1, null));
        rings.add(ring(1, 3, null)); // disabled: the server refuses its audio
        WDAlarmManager.saveAlarmRings(rings, id, mApp);

        // The receiver starts AlarmNoiser for this alarm id, and the service is built from that
        // started intent, as the system would do.
        new AlarmBroadcastReceiver().onReceive(mApp, new Intent().putExtra(AlarmData.AlarmColumns._ID, id));
        Robolectric.buildService(AlarmNoiser.class, shadowOf(mApp).getNextStartedService()).create()
                .startCommand(0, 1);
        // Counts the music-play broadcasts and waits until exactly one has gone out before reading
        // the player's list.
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                int plays = 0;
                for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
                    plays += "ACTION_MUSIC_PLAY".equals(intent.getAction()) ? 1 : 0;
                }
                return plays == 1;
            }
        });
        List<String> urls = new ArrayList<String>();
        // mPlayer is a static field of AlarmNoiser, so it is read with a null target. Its list
        // keeps the order of the rings: the local path, then channel 1's audio, with channel 3
        // missing.
        for (MusicsListEntity music : ((MusicPlayer) field(AlarmNoiser.class, "mPlayer").get(null)).getMusicsList()) {
            urls.add(music.getUrl());
        }
        assertEquals(Arrays.asList("/sdcard/Music/local.mp3", TONE_440), urls);
    }

    @Test
    public void channelChooserListsServerChannelsByPost() {
        final List<Runnable> background = new ArrayList<Runnable>();
        // The background step of every paused AsyncTask is collected here instead of run, so the
        // test chooses when the fetch happens.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable task) {
                background.add(task);
            }
        });
        AlarmRingActivity activity = Robolectric.buildActivity(AlarmRingActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.online_ring_list);
        background.get(0).run(); // the fetch; the list changes only on the main thread, with its notice
        assertEquals(0, list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        // Only after the main looper runs the delivered result does the list show the server's 12
        // channels.
        assertEquals(12, list.getCount());
        assertEquals("晨间新闻", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
    }

    @Test
    public void postServiceBringsWeatherAndChannelStatus() {
        // Each Result's fields are joined into one string, so a single assert covers both the
        // success flag and the payload for a known and an unknown code.
        Result weather = PostService.getWeatherInfo("101010100");
        assertEquals("true 北京 晴 12℃~24℃ 北风3级", weather.isSuccess() + " " + weather.getData());
        weather = PostService.getWeatherInfo("100000000");
        assertEquals("false null", weather.isSuccess() + " " + weather.getData());
        Result known = PostService.getChannelInfo("1");
        assertEquals("true ok", known.isSuccess() + " " + known.getStatusmsg());
        Result unknown = PostService.getChannelInfo("99");
        assertEquals("false 频道不存在", unknown.isSuccess() + " " + unknown.getStatusmsg());
    }

    @Test
    public void downloadFetchesThreeRangesAtOnceKeepsProgressInDatabaseAndTakesTheNextUrl() throws Exception {
        // 180 KB of seeded random bytes. At 256 bytes per 10 ms, a 60 KB range takes about 2.4
        // seconds, long enough for progress to be stored at least once.
        byte[] body = new byte[3 * 60 * 1024];
        new Random(7).nextBytes(body);
        HttpServer slow = serveSlowly(body, SERVES_WELL);
        String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp3";
        // The queuing executor must be installed before startDownload so that the probe and the
        // ranges are queued rather than run at once.
        queueDownloadThreads();
        // The range writes need the download directory's parent to exist.
        new File(DownloadService.DOWNLOAD_DIR).getParentFile().mkdirs();
        DownloadManager.getInstance().startDownload(url);
        // startDownload hands the work to DownloadService through an intent. The test later
        // expects this intent's FileInfo to show the finished status.
        Intent started = shadowOf(mApp).getNextStartedService();
        FileInfo info = started.getParcelableExtra(DownloadService.EXTRA_FILE_INFO);
        ServiceController<DownloadService> service =
                Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        // After the probe, the main-looper idle runs the step that splits the file into ranges and
        // stores them.
        runQueued(); // the size probe
        shadowOf(Looper.getMainLooper()).idle();

        // The stored ranges cover the file with no gaps: the first starts at 0, each next one
        // starts one past the previous end, and the last ends at body.length (184320).
        List<ThreadInfo> ranges = new ThreadDao(mApp).getThreadInfos(url);
        assertEquals(3, ranges.size());
        assertEquals(0, ranges.get(0).start);
        assertEquals(ranges.get(0).end + 1, ranges.get(1).start);
        assertEquals(ranges.get(1).end + 1, ranges.get(2).start);
        assertEquals(body.length, ranges.get(2).end);
        FileInfo stored = new FileDao(mApp).getFileInfos().get(0);
        assertEquals(url + " " + body.length, stored.url + " " + stored.size);

        runQueued(); // the three ranges, side by side, storing their progress every second
        slow.stop(0);
        // After the three threads join, the file matches the body byte for byte and the range rows
        // are gone.
        assertArrayEquals(body, Files.readAllBytes(new File(DownloadService.DOWNLOAD_DIR, info.name).toPath()));
        assertTrue(new ThreadDao(mApp).getThreadInfos(url).isEmpty());
        assertEquals(FileInfo.STATE_DOWNLOADED, info.status);

        // the running service probes and fetches the next url as well
        DownloadManager.getInstance().startDownload(TONE_660);
        // The running service gets the second intent with start id 2. Probe, idle and ranges then
        // run again in the same order as before.
        Intent next = shadowOf(mApp).getNextStartedService();
        service.withIntent(next).startCommand(0, 2);
        runQueued();
        shadowOf(Looper.getMainLooper()).idle();
        runQueued();
        FileInfo second = next.getParcelableExtra(DownloadService.EXTRA_FILE_INFO);
        assertArrayEquals(media("tone_660.mp3"),
                Files.readAllBytes(new File(DownloadService.DOWNLOAD_DIR, second.name).toPath()));
    }

    @Test
    public void restartResumesOnlyTheUnfinishedPartOfStoredRanges() throws Exception {
        queueDownloadThreads();
        byte[] server = media("tone_660.mp3");
        File file = new File(DownloadService.DOWNLOAD_DIR, "resume");
        file.getParentFile().mkdirs();
        // The file is filled with '#' beforehand, so any byte left untouched shows which parts
        // were not fetched again.
        byte[] earlier = new byte[server.length];
        Arrays.fill(earlier, (byte) '#');
        Files.write(file.toPath(), earlier);
        ThreadDao threads = new ThreadDao(mApp);
        // Three ranges: 0 to 806 with 300 bytes done, 807 to 1613 with 500 done, and 1614 to the
        // end with none done.
        threads.insertThreadInfo(new ThreadInfo(0, TONE_660, 0, 806, 300));
        threads.insertThreadInfo(new ThreadInfo(1, TONE_660, 807, 1613, 500));
        threads.insertThreadInfo(new ThreadInfo(2, TONE_660, 1614, server.length, 0));
        FileInfo stored = new FileInfo();
        stored.url = TONE_660;
        stored.name = "resume";
        stored.size = server.length;
        stored.finishedSize = 800; // what the ranges had done
        new FileDao(mApp).insertFileInfo(stored);

        // what the app's start does with the stored downloads
        DownloadManager.getInstance().initDownloadList();
        // initDownloadList finds the unfinished stored download and starts the service for it.
        Intent start = shadowOf(mApp).getNextStartedService();
        FileInfo info = start.getParcelableExtra(DownloadService.EXTRA_FILE_INFO);
        ServiceController<DownloadService> service =
                Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        int listed = 0;
        for (FileInfo entry : DownloadManager.getInstance().getDownloadingAudios()) {
            listed += entry.url.equals(TONE_660) ? 1 : 0;
        }
        assertEquals(1, listed);
        runQueued(); // the size probe
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first two queued ranges run here. Range 0 fetches bytes 300 to 806 (507) on top
        // of 300, and range 1 fetches 1307 to 1613 (307) on top of 500, giving 807 each and 1614
        // in all.
        mQueued.remove(0).run();
        mQueued.remove(0).run();
        assertEquals(807 + 807, info.finishedSize); // the first two ranges, each byte once
        runQueued(); // the last range
        byte[] expected = server.clone();
        // Bytes 0 to 299 and 807 to 1306 stay '#' because those parts were counted as done and are
        // not fetched again; every other byte matches the server.
        Arrays.fill(expected, 0, 300, (byte) '#');
        Arrays.fill(expected, 807, 1307, (byte) '#');
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
        assertTrue(threads.getThreadInfos(TONE_660).isEmpty());
        // finished, so the next start leaves it alone
        assertEquals(server.length, new FileDao(mApp).getFileInfos().get(0).finishedSize);
        // With finishedSize equal to size, initDownloadList starts no service.
        DownloadManager.getInstance().initDownloadList();
        assertEquals(null, shadowOf(mApp).getNextStartedService());
        // The stored row is deleted before the null-intent restart below, which must return
        // without throwing.
        new FileDao(mApp).deleteFileInfo(TONE_660);
        // the system restarts the sticky service with no intent
        service.get().onStartCommand(null, 0, 2);
    }

    @Test
    public void aRangeLeftUndonePausesTheDownloadAndAStartResumesIt() throws Exception {
        // 24 KB of seeded random bytes, so each of the three ranges is about 8 KB.
        byte[] body = new byte[3 * 8 * 1024];
        new Random(11).nextBytes(body);
        new File(DownloadService.DOWNLOAD_DIR).getParentFile().mkdirs();
        queueDownloadThreads();

        // a server without ranges sends the whole file to each range: nothing is written
        HttpServer whole = serveSlowly(body, IGNORES_RANGES);
        // Every request to this server gets a 200 with the full body, whatever range was asked
        // for.
        String url = "http://127.0.0.1:" + whole.getAddress().getPort() + "/whole.mp3";
        DownloadManager.getInstance().startDownload(url);
        Intent started = shadowOf(mApp).getNextStartedService();
        FileInfo info = started.getParcelableExtra(DownloadService.EXTRA_FILE_INFO);
        ServiceController<DownloadService> service =
                Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        runQueued(); // the size probe
        shadowOf(Looper.getMainLooper()).idle();
        runQueued();
        whole.stop(0);
        // No range completes, so the download pauses and all three range rows stay stored.
        assertEquals(FileInfo.STATE_PAUSED, info.status);
        assertEquals(3, new ThreadDao(mApp).getThreadInfos(url).size());
        // Both tables are cleared so the leftover rows do not steer the next download.
        new ThreadDao(mApp).deleteThreadInfo(url);
        new FileDao(mApp).deleteFileInfo(url);

        // a range cut off half way pauses the download; started again, it is fetched whole
        HttpServer cut = serveSlowly(body, DROPS_A_RANGE_ONCE);
        url = "http://127.0.0.1:" + cut.getAddress().getPort() + "/cut.mp3";
        DownloadManager.getInstance().startDownload(url);
        started = shadowOf(mApp).getNextStartedService();
        info = started.getParcelableExtra(DownloadService.EXTRA_FILE_INFO);
        // The same service takes the new intent with start id 2.
        service.withIntent(started).startCommand(0, 2);
        runQueued();
        shadowOf(Looper.getMainLooper()).idle();
        // Range 0 breaks off past its midpoint, which leaves the download paused.
        runQueued();
        assertEquals(FileInfo.STATE_PAUSED, info.status);
        // The server cuts only once, so after this second start the queued work finishes the file
        // and it matches the body.
        DownloadManager.getInstance().startDownload(url);
        service.withIntent(shadowOf(mApp).getNextStartedService()).startCommand(0, 3);
        runQueued();
        cut.stop(0);
        assertArrayEquals(body, Files.readAllBytes(new File(DownloadService.DOWNLOAD_DIR, info.name).toPath()));
        assertEquals(FileInfo.STATE_DOWNLOADED, info.status);
        new FileDao(mApp).deleteFileInfo(url);
    }

    @Test
    public void downloadProgressIsPercentOfKnownSize() {
        FileInfo info = new FileInfo();
        info.url = Constants.HOST + "/media/progress.mp3";
        info.size = 1000;
        info.finishedSize = 250;
        // 250 of 1000 gives 25. 999 gives 99 because the division is integer. A finished download
        // of 1000 and a URL never started both give -1.
        DownloadManager.getInstance().startDownload(info);
        assertEquals(25, DownloadManager.getProgress(info.url));
        DownloadManager.updateProgress(info.url, 999);
        assertEquals(99, DownloadManager.getProgress(info.url));
        DownloadManager.updateProgress(info.url, 1000);
        assertEquals(-1, DownloadManager.getProgress(info.url));
        info.size = 0;
        assertEquals(-1, DownloadManager.getProgress(info.url));
        assertEquals(-1, DownloadManager.getProgress(Constants.HOST + "/media/unknown.mp3"));
    }

    @Test
    public void fileHelperSavesServerFileUnderWedi() throws Exception {
        // The file is saved under external storage in wedi, named after the last segment of the
        // URL, with no .tmp file left beside it.
        URLConnUtils.getDownLoadFiles("GET", TONE_660);
        File wedi = new File(Environment.getExternalStorageDirectory(), "wedi");
        assertArrayEquals(media("tone_660.mp3"), Files.readAllBytes(new File(wedi, "tone_660.mp3").toPath()));
        assertFalse(new File(wedi, "tone_660.mp3.tmp").exists());

        // a server that dies half way leaves no file
        HttpServer dying = serveSlowly(new byte[4096], DIES_MID_STREAM);
        URLConnUtils.getDownLoadFiles("GET", "http://127.0.0.1:" + dying.getAddress().getPort() + "/cut.mp3");
        dying.stop(0);
        assertFalse(new File(wedi, "cut.mp3").exists());
        assertFalse(new File(wedi, "cut.mp3.tmp").exists());
    }

    /** Scrolls the row into view and returns its view once the list is laid out. */
    private static View row(ListView list, int position) {
        // setSelection followed by an idle lays the list out with the row on screen. The list's
        // children hold only the visible rows, so the index is the position minus the first
        // visible position.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static View view(ListView list, int position, int id) {
        return row(list, position).findViewById(id);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Polls through TestSupport.waitFor until the adapter reports exactly count rows; a count that
     * jumps past the target never matches.
     */
    private static void waitForRows(final ListAdapter rows, final int count) {
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return rows.getCount() == count;
            }
        });
    }

    private static void waitForToast(final String text) {
        TestSupport.waitFor(new TestSupport.Condition() {
            public boolean holds() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private static void assertPlaying(MusicPlayer player, String url) {
        // The idle lets posted player work run first. The player must then hold one track with
        // this URL and be in state 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, player.getMusicsList().size());
        assertEquals(url, player.getMusicsList().get(0).getUrl());
        assertEquals(2, player.getPlayState());
    }

    /**
     * Builds a ring with the given type, channel id and data path, and a title derived from the
     * channel id.
     */
    private static RingEditItem ring(int type, int channel, String data) {
        RingEditItem item = new RingEditItem();
        item.setRingType(type);
        item.channel_id = channel;
        item.data = data;
        item.title = "ring " + channel;
        return item;
    }

    private static byte[] media(String name) throws Exception {
        // The expected bytes are read from stubs/ringserver/media, relative to the working
        // directory.
        return Files.readAllBytes(new File("stubs/ringserver/media", name).toPath());
    }

    /** The download pool only queues, and runQueued runs what is queued. */
    private void queueDownloadThreads() {
        // execute only records the runnable. The shutdown methods do nothing and awaitTermination
        // returns true at once, so code that stops the pool never blocks.
        DownloadTask.sExecutorService = new AbstractExecutorService() {
            public void execute(Runnable command) {
                mQueued.add(command);
            }

            public void shutdown() { }
            public List<Runnable> shutdownNow() { return mQueued; }
            public boolean isShutdown() { return false; }
            public boolean isTerminated() { return false; }
            public boolean awaitTermination(long timeout, TimeUnit unit) { return true; }
        };
    }

    /** Runs what is queued, each on its own thread and all at once, as the pool does, and waits for them. */
    private void runQueued() throws InterruptedException {
        // Threads are made from a snapshot and the list is cleared before any of them starts, so
        // work queued while they run waits for the next call.
        List<Thread> threads = new ArrayList<Thread>();
        for (Runnable runnable : mQueued) {
            threads.add(new Thread(runnable));
        }
        mQueued.clear();
        for (Thread thread : threads) {
            thread.start();
        }
        // Joining every thread means the call returns only when all the runnables in this batch
        // have finished.
        for (Thread thread : threads) {
            thread.join();
        }
    }

    /**
     * Serves the bytes on loopback; a range comes 256 bytes each 10 ms, so 60 KB takes over two
     * seconds. A fault other than SERVES_WELL makes it answer as a broken server would.
     */
    private static HttpServer serveSlowly(final byte[] body, final int fault) throws IOException {
        // Port 0 lets the system pick a free loopback port, which callers read back through
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // dropped starts true for every fault except DROPS_A_RANGE_ONCE, so only that server can
        // drop, and getAndSet allows it just once.
        final AtomicBoolean dropped = new AtomicBoolean(fault != DROPS_A_RANGE_ONCE);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String range = fault == IGNORES_RANGES ? null : ex.getRequestHeaders().getFirst("Range");
                int from = 0;
                int to = body.length - 1;
                if (fault == DIES_MID_STREAM) {
                    ex.sendResponseHeaders(200, 0); // streamed in chunks
                    ex.getResponseBody().write(body, 0, body.length / 2);
                    ex.getResponseBody().flush();
                    throw new IllegalStateException("the server dies"); // and closes the connection
                }
                if (range != null) {
                    // Parses "bytes=from-to" and clamps the end to the last index: on 24576 bytes,
                    // "bytes=16384-24576" becomes 16384 to 24575, which is 8192 bytes.
                    String[] ends = range.substring("bytes=".length()).split("-");
                    from = Integer.parseInt(ends[0]);
                    to = Math.min(Integer.parseInt(ends[1]), to);
                    ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
                }
                // The declared length is the exact byte count, so a dropped range sends fewer
                // bytes than announced and the client sees a short body.
                ex.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
                boolean drop = range != null && from == 0 && !dropped.getAndSet(true);
                try {
                    for (int at = from; at <= to; at += 256) {
                        // For a range 0 to 8191, the loop stops once at passes 4095, at 4096, so
                        // 4096 bytes go out before the drop.
                        if (drop && at > to / 2) {
                            break;
                        }
                        ex.getResponseBody().write(body, at, Math.min(256, to + 1 - at));
                        ex.getResponseBody().flush();
                        // Only ranged answers are paced at 10 ms per 256-byte chunk; whole-body
                        // answers go out at full speed.
                        Thread.sleep(range == null ? 0 : 10);
                    }
                } catch (Exception closedByTheApp) {
                    // the size probe reads only the length
                }
                if (drop) {
                    throw new IllegalStateException("the connection drops"); // and is closed
                }
                ex.close();
            }
        });
        // A cached pool lets the server answer the three range requests at the same time instead
        // of one after another.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static Field field(Class<?> cls, String name) throws Exception {
        // getDeclaredField finds only fields declared on this exact class. setAccessible lets
        // private statics be read and set, with a null target.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
