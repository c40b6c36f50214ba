/*
 * Tests alarm settings, scheduling, ringing and the ringing screen against Robolectric's shadow
 * alarm manager and shadow media player. setUp records the shadow of each new MediaPlayer in
 * player, so assertions read the player created most recently. It also names file-descriptor
 * sources by their first bytes, so the bundled default sound can be recognised. ring() stands in
 * for the system: it delivers the one scheduled broadcast to AlarmBroadcastReceiver, then builds
 * and starts the AlarmNoiser service the receiver asked for. It keeps that service's controller in
 * noiser, so stopNoiser can destroy it before the next ring and after each test. Helpers read the
 * single scheduled alarm and drive DoubleSwitch with full touch sequences.
 */
package com.bralavia.clock;

import static com.bralavia.clock.datastore.WDAlarmManager.ALARM_SNOOZE_ON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bralavia.clock.activity.MoreSettingActivity;
import com.bralavia.clock.activity.TurnOffAlarmActivity;
import com.bralavia.clock.broadcastreceiver.AlarmBroadcastReceiver;
import com.bralavia.clock.broadcastreceiver.AlarmInitReceiver;
import com.bralavia.clock.datastore.AlarmData;
import com.bralavia.clock.datastore.NextAlarmCalculator;
import com.bralavia.clock.datastore.WDAlarmManager;
import com.bralavia.clock.model.MusicsListEntity;
import com.bralavia.clock.model.RingEditItem;
import com.bralavia.clock.player.MusicPlayMode;
import com.bralavia.clock.player.MusicPlayer;
import com.bralavia.clock.wd_service.AlarmNoiser;
import com.bralavia.clock.widget.DoubleSwitch;
import com.torvidor.clock.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Alarm settings, ringing, the ringing screen, snooze, rescheduling, gradual volume. */
@RunWith(RobolectricTestRunner.class)
public class RingingTest {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    /**
     * Every repeat day from 1 to 7, which makes an alarm ring daily.
     */
    private static final Integer[] EVERY_DAY = {1, 2, 3, 4, 5, 6, 7};

    private Application app;
    private AlarmManager alarmManager;
    /**
     * Shadow of the MediaPlayer created most recently, written by the create listener. It
     * therefore follows the ringing service's player even when that service creates a new one.
     */
    private ShadowMediaPlayer player;
    /**
     * Controller of the running ring service, or null when none is running.
     */
    private ServiceController<AlarmNoiser> noiser;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The listener runs for every MediaPlayer constructed in the test, including the ones
        // created inside the service and inside MusicPlayer.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
                player = shadow;
            }
        });
        // A descriptor's data source is named by the bytes at its offset, so the asset is known.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                // Reads up to 64 bytes at the offset with a positional channel read, which does
                // not move the descriptor's position. Two descriptors onto the same asset region
                // therefore get the same name, and their DataSources compare equal.
                ByteBuffer head = ByteBuffer.allocate(64);
                try {
                    new FileInputStream(fd).getChannel().read(head, offset);
                } catch (IOException e) {
                    return "unreadable";
                }
                // The whole 64-byte buffer is named, including any zero bytes past a short read,
                // so equal regions always give equal strings.
                return Arrays.toString(head.array());
            }
        });
    }

    @After
    public void tearDown() {
        // Destroys any service still running so that its player and threads do not outlive the
        // test.
        stopNoiser();
    }

    @Test
    public void settingsAreStoredAndShownAgain() {
        WDAlarmManager.saveAlarmVolumnSet(app, 0); // the bar's own starting progress
        MoreSettingActivity settings = Robolectric.buildActivity(MoreSettingActivity.class).setup().get();
        idle();
        // The percent label follows the stored volume when the screen opens.
        assertEquals("0%", text(settings, R.id.sound_seekbar_value));
        // closeSoundStronger is the control shown while gradual ringing is off. Clicking it stores
        // gradual ringing as on, and the reopened screen shows openSoundStronger instead.
        settings.findViewById(R.id.closeSoundStronger).performClick();
        ((SeekBar) settings.findViewById(R.id.sound_seekbar)).setProgress(30);
        // Snooze choices are found by their tag, which is the minutes as text; the tag "15" is
        // stored as 15 minutes.
        settings.findViewById(R.id.sleep_group).findViewWithTag("15").performClick();
        assertTrue(WDAlarmManager.getAlarmGraduallyRingOnSet(app));
        assertEquals(30, WDAlarmManager.getAlarmVolumnSet(app));
        assertEquals(15, WDAlarmManager.getAlarmSnoozeIntervalMinuteSet(app));

        // A fresh screen has to read every value back from storage: the visibility, the percent
        // text and the checked button's tag.
        MoreSettingActivity again = Robolectric.buildActivity(MoreSettingActivity.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, again.findViewById(R.id.openSoundStronger).getVisibility());
        assertEquals("30%", text(again, R.id.sound_seekbar_value));
        RadioGroup group = (RadioGroup) again.findViewById(R.id.sleep_group);
        assertEquals("15", group.findViewById(group.getCheckedRadioButtonId()).getTag());
    }

    @Test
    public void scheduledAlarmSwitchesOffPlaysTheDefaultSoundAndOpensTheRingingScreen() throws IOException {
        // Gives the asset a one-hour media entry so the shadow player can play it. The source is
        // built before ringing so that its name matches the one the player gets.
        DataSource defaultMp3 = defaultMp3();
        long[] ids = ringOneShotBeforeDaily();
        // The one-shot alarm that rang is switched off, and the next broadcast scheduled is for
        // the daily alarm.
        assertFalse(WDAlarmManager.getAlarm(app, ids[0]).onOff);
        assertEquals(ids[1], scheduledId());
        // With no rings saved, the alarm plays the bundled default.mp3, and playback is started.
        assertEquals(defaultMp3, player.getDataSource());
        assertEquals(State.STARTED, player.getState());
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(TurnOffAlarmActivity.class.getName(), shown.getComponent().getClassName());
        // The ringing screen is launched with the ringing alarm's id in the _id extra.
        assertEquals(ids[0], shown.getLongExtra("_id", -1));
    }

    @Test
    public void ringingScreenShowsTheRingDrivesThePlayerAndTurnsOff() throws InterruptedException {
        // another alarm is snoozed till after this one rings: the screen keeps the ringing alarm
        WDAlarmManager.setSnooze(app, 90, addAlarm(System.currentTimeMillis() + 2 * HOUR, false));
        // Two local rings are saved in order, and the first one plays first.
        long ringing = ringWithLocalRings("/a/morning.mp3", "/a/rain.mp3");
        assertPlaying("/a/morning.mp3");
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device's
        Intent shown = shadowOf(app).getNextStartedActivity();
        final TurnOffAlarmActivity screen = Robolectric.buildActivity(TurnOffAlarmActivity.class, shown).setup().get();
        // The screen fills in the ring's title asynchronously, so the test waits for the first
        // ring's title before reading anything.
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return "/a/morning.mp3 title".equals(text(screen, R.id.musics_player_name));
            }
        });
        // The singer line puts the singer between -- markers, separated by tabs.
        assertEquals("--\t/a/morning.mp3 singer\t--", text(screen, R.id.musics_player_songer_name));
        // The play control toggles pause and start on the same shadow player, and next and
        // previous move through the alarm's two rings.
        click(screen, R.id.musics_player_play_ctrl_btn);
        assertEquals(State.PAUSED, player.getState());
        click(screen, R.id.musics_player_play_ctrl_btn);
        assertEquals(State.STARTED, player.getState());
        click(screen, R.id.musics_player_play_next_btn);
        assertPlaying("/a/rain.mp3");
        assertEquals("/a/rain.mp3 title", text(screen, R.id.musics_player_name));
        click(screen, R.id.musics_player_play_prev_btn);
        assertPlaying("/a/morning.mp3");

        screen.onBackPressed(); // back snoozes
        assertTrue(screen.isFinishing());
        // Snoozing replaces the schedule with a single broadcast carrying the snooze flag for the
        // ringing alarm. The other, earlier-snoozed alarm does not take its place.
        assertTrue(scheduledIntent().getBooleanExtra(ALARM_SNOOZE_ON, false));
        assertEquals(ringing, scheduledId());
        // A new screen is built from the same intent, and sliding right by 180 turns the alarm
        // off. The snooze is cleared, nothing is scheduled because both one-shots are off, and the
        // service is stopped.
        TurnOffAlarmActivity again = Robolectric.buildActivity(TurnOffAlarmActivity.class, shown).setup().get();
        slide(again, 180);
        assertTrue(again.isFinishing());
        assertFalse(WDAlarmManager.isSnoozeSet(app));
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        assertNoiserStopped();

        // the service releases the player while its position thread sleeps: the thread ends quietly
        final List<Throwable> uncaught = new ArrayList<Throwable>();
        // Installs a handler that records uncaught exceptions from any thread, and restores the
        // old one in finally so later tests keep the default handler.
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                uncaught.add(e);
            }
        });
        try {
            stopNoiser();
            // Leaves the thread time to wake after the release and to throw if it were going to.
            Thread.sleep(1500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
        // Comparing against an empty list makes a failure print the exceptions that were recorded.
        assertEquals(new ArrayList<Throwable>(), uncaught);
    }

    @Test
    public void slideLeftSnoozesForTheSavedIntervalAndTheSnoozeRingClearsIt() throws IOException {
        defaultMp3();
        // The 10-minute interval is saved before ringing, and it is what slide-left schedules.
        WDAlarmManager.saveAlarmSnoozeIntervalMinuteSet(app, 10);
        long[] ids = ringOneShotBeforeDaily();
        TurnOffAlarmActivity screen = Robolectric.buildActivity(TurnOffAlarmActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The slide is bracketed by the time before it and the time after it. The trigger must
        // fall between before plus 10 minutes and now plus 10 minutes, with no fixed clock.
        long before = System.currentTimeMillis();
        slide(screen, -180);
        assertTrue(screen.isFinishing());
        assertNoiserStopped();
        long at = onlyScheduledAlarm().triggerAtTime;
        assertTrue(at >= before + 10 * MINUTE && at <= System.currentTimeMillis() + 10 * MINUTE);
        assertTrue(scheduledIntent().getBooleanExtra(ALARM_SNOOZE_ON, false));
        assertEquals(ids[0], scheduledId());

        // The snooze broadcast rings the same alarm again. It clears the snooze, the schedule
        // moves on to the daily alarm, and the screen opens for the snoozed alarm.
        ring();
        assertFalse(WDAlarmManager.isSnoozeSet(app));
        assertEquals(ids[1], scheduledId());
        assertEquals(ids[0], shadowOf(app).getNextStartedActivity().getLongExtra("_id", -1));
    }

    @Test
    public void bootTimeAndZoneChangesDropOldSnoozesAndScheduleTheNextAlarm() {
        // A daily alarm one hour ahead is what each of the three events has to schedule.
        long daily = addAlarm(System.currentTimeMillis() + HOUR, true, EVERY_DAY);
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED}) {
            // The shadow alarm manager is reset for each action, so every action's schedule is
            // checked on its own.
            ShadowAlarmManager.reset();
            // Writes a snooze that expired a minute ago straight into the alarm preferences, as if
            // it were left over from before the event.
            app.getSharedPreferences(WDAlarmManager.ALARM_PREF_FILE, 0).edit()
                    .putLong(WDAlarmManager.ALARM_SNOOZE_TIME, System.currentTimeMillis() - MINUTE)
                    .putLong(WDAlarmManager.ALARM_SNOOZE_ID, daily).commit();
            new AlarmInitReceiver().onReceive(app, new Intent(action));
            assertFalse(action, WDAlarmManager.isSnoozeSet(app));
            assertEquals(action, daily, scheduledId());
            // The default of true makes a missing extra fail, so the plain alarm intent has to
            // carry the flag, set to false.
            assertFalse(action, scheduledIntent().getBooleanExtra(ALARM_SNOOZE_ON, true));
        }
    }

    @Test
    public void gradualRingStartsAtOneAndRisesToTheSavedVolume() {
        final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume is stored as a percent. (200 + max - 1) / max is the ceiling of 200/max, the
        // smallest percent whose share of max reaches 2. For example, with max 7 this is 206 / 7 =
        // 29, and 29% of 7 is 2.03.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        WDAlarmManager.saveAlarmVolumnSet(app, (200 + max - 1) / max); // level 2 of the stream
        WDAlarmManager.saveAlarmGraduallyRingOnSet(app, true);
        ringWithLocalRings("/a/morning.mp3");
        assertEquals(State.STARTED, player.getState());
        // Gradual ringing starts the alarm stream at level 1 and then steps up toward the saved
        // level.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        TestSupport.waitFor(new TestSupport.Condition() { // the ramp steps every 3 s
            @Override
            public boolean holds() {
                return audio.getStreamVolume(AudioManager.STREAM_ALARM) == 2;
            }
        });
    }

    @Test
    public void nextAlarmIsTheEarliestEnabledOccurrence() {
        long now = System.currentTimeMillis();
        // A one-shot alarm whose time of day has already passed is next due tomorrow at the same
        // hour and minute, so it falls within the coming day.
        long past = addAlarm(now - HOUR, true); // one-shot whose time of day has passed: tomorrow
        long time = NextAlarmCalculator.getNextAlarm(app).getAlarmTime();
        assertTrue(time > now && time < now + 24 * HOUR);
        assertEquals(timeOfDay(now - HOUR), timeOfDay(time));
        WDAlarmManager.deleteAlarm(app, past);
        int weekday = calendar(now + 49 * HOUR).get(Calendar.DAY_OF_WEEK); // two days on
        // (weekday + 5) % 7 + 1 turns Calendar's Sunday=1..Saturday=7 into the alarm's
        // Monday-first numbering. Sunday (1) gives (6 % 7) + 1 = 7, and Monday (2) gives (7 % 7) +
        // 1 = 1.
        long repeating = addAlarm(now + HOUR, true, (weekday + 5) % 7 + 1); // 1 Monday..7 Sunday
        time = NextAlarmCalculator.getNextAlarm(app).getAlarmTime();
        assertTrue(time > now + 24 * HOUR && time < now + 72 * HOUR);
        assertEquals(weekday, calendar(time).get(Calendar.DAY_OF_WEEK));
        // The disabled alarm ten minutes ahead is skipped, so the enabled one at thirty minutes is
        // the next alarm.
        addAlarm(now + 10 * MINUTE, false);
        long soon = addAlarm(now + 30 * MINUTE, true);
        assertEquals(soon, NextAlarmCalculator.getNextAlarm(app).getNextAlarmId());
        WDAlarmManager.deleteAlarm(app, soon);
        WDAlarmManager.deleteAlarm(app, repeating);
        // Only the disabled alarm is left, so no next alarm is found.
        assertFalse(NextAlarmCalculator.getNextAlarm(app).hasFoundNextEneabledAlarm());
    }

    @Test
    public void snoozeTakesTheBroadcastOnlyWhenEarlierThanTheNextAlarm() {
        // A snooze of 30 minutes comes after the alarm's next time at 20 minutes, so the plain
        // alarm stays scheduled. A 5-minute snooze comes before it and takes the broadcast,
        // carrying the snooze flag.
        long id = addAlarm(System.currentTimeMillis() + 20 * MINUTE, true, EVERY_DAY);
        WDAlarmManager.setSnooze(app, 30, id);
        assertFalse(WDAlarmManager.shouldDoSnooze(app));
        assertFalse(scheduledIntent().getBooleanExtra(ALARM_SNOOZE_ON, true));
        WDAlarmManager.setSnooze(app, 5, id);
        assertTrue(WDAlarmManager.shouldDoSnooze(app));
        assertTrue(scheduledIntent().getBooleanExtra(ALARM_SNOOZE_ON, false));
    }

    @Test
    public void playerWrapsItsIndexAndFollowsThePlayMode() {
        // A standalone player with three one-second tracks. Each track gets media info so that the
        // shadow player can prepare it.
        MusicPlayer music = new MusicPlayer(app);
        for (String url : new String[] {"a", "b", "c"}) {
            MusicsListEntity entry = new MusicsListEntity();
            entry.setUrl(url);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(1000, 0));
            music.refreshMusicList(entry);
        }
        music.play();
        // From index 0, previous wraps round to the last track, c, and next then wraps back to a.
        music.playPrev();
        assertPlaying("c");
        music.playNext();
        assertPlaying("a");
        music.play(2);
        // When the last track completes, the default mode goes back to a. In order mode,
        // completion moves b on to c, and completion after c stops the player.
        music.onCompletion(null); // list loop
        assertPlaying("a");
        music.setPlayMode(MusicPlayMode.MPM_ORDER_PLAY);
        music.play(1);
        music.onCompletion(null);
        assertPlaying("c");
        // Runs posted player work before the final completion is delivered.
        idle();
        music.onCompletion(null); // order: stops after the last
        assertEquals(State.STOPPED, player.getState());

        // a ring whose file is gone gives way to the next one
        MusicPlayer ringing = new MusicPlayer(app);
        // The deleted path has no media info, so it cannot be prepared, and play() moves on to b,
        // which was registered earlier.
        for (String url : new String[] {"/a/deleted.mp3", "b"}) {
            MusicsListEntity entry = new MusicsListEntity();
            entry.setUrl(url);
            ringing.refreshMusicList(entry);
        }
        ringing.play();
        assertPlaying("b");
    }

    @Test
    public void switchLeavesItsStateOnlyAfterAHalfWayDrag() {
        DoubleSwitch doubleSwitch = new DoubleSwitch(app);
        doubleSwitch.measure(exactly(300), exactly(100)); // thumb radius 50, travel -100..100
        doubleSwitch.layout(0, 0, 300, 100);
        // Records each state change in order. Drags that return the thumb to its current state add
        // nothing.
        final List<Integer> states = new ArrayList<Integer>();
        doubleSwitch.setOnStateChangedListener(new DoubleSwitch.OnStateChangedLisnter() {
            @Override
            public void onStateChanged(int state) {
                states.add(state);
            }
        });
        // The travel to either side is 100. +40 from the centre is short of half the travel, so
        // the state does not change, while +60 goes right. From the right end at 250, -120 comes
        // back to the middle, and -60 from the centre goes left.
        drag(doubleSwitch, 150, 40); // short: snaps back to the middle
        drag(doubleSwitch, 150, 60);
        drag(doubleSwitch, 250, -120); // from the right end back to the middle
        drag(doubleSwitch, 150, -60);
        assertEquals(Arrays.asList(DoubleSwitch.STATE_RIGHT, DoubleSwitch.STATE_MIDDLE,
                DoubleSwitch.STATE_LEFT), states);
    }

    /**
     * Adds an alarm at the given moment, repeating when repeat days are given and one-shot
     * otherwise, and returns its stored id.
     */
    private long addAlarm(long time, boolean on, Integer... repeats) {
        AlarmData alarm = new AlarmData("alarm", new Date(time), on);
        if (repeats.length > 0) {
            alarm.setRepeats(new ArrayList<Integer>(Arrays.asList(repeats)));
        }
        return WDAlarmManager.AddNewAlarm(app, alarm);
    }

    /** The data source of assets/default.mp3, made playable. */
    private DataSource defaultMp3() throws IOException {
        // The asset's offset and length are used so that the source names the same region the app
        // opens.
        AssetFileDescriptor asset = app.getAssets().openFd("default.mp3");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaPlayer.addMediaInfo(source, new MediaInfo(3600000, 0));
        return source;
    }

    /** A one-shot alarm in an hour and a daily one in two; the one-shot rings. Returns their ids. */
    private long[] ringOneShotBeforeDaily() {
        long now = System.currentTimeMillis();
        // Both alarms are enabled. SetNextAlarm schedules the earlier one, the one-shot, and
        // ring() then delivers it.
        long[] ids = {addAlarm(now + HOUR, true), addAlarm(now + 2 * HOUR, true, EVERY_DAY)};
        WDAlarmManager.SetNextAlarm(app);
        ring();
        return ids;
    }

    /** A one-shot alarm in an hour with local rings (type 0) of these paths, rung. Returns its id. */
    private long ringWithLocalRings(String... paths) {
        long id = addAlarm(System.currentTimeMillis() + HOUR, true);
        ArrayList<RingEditItem> rings = new ArrayList<RingEditItem>();
        for (String path : paths) {
            RingEditItem ring = new RingEditItem();
            ring.data = path;
            ring.title = path + " title";
            ring.singer = path + " singer";
            rings.add(ring);
            // Each path gets a media entry so the shadow player can prepare that ring.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(3600000, 0));
        }
        // The rings are saved under the alarm's id before the alarm is scheduled, so the service
        // finds them when the alarm rings.
        WDAlarmManager.saveAlarmRings(rings, id, app);
        WDAlarmManager.SetNextAlarm(app);
        ring();
        return id;
    }

    private ScheduledAlarm onlyScheduledAlarm() {
        List<ScheduledAlarm> scheduled = shadowOf(alarmManager).getScheduledAlarms();
        // Asserts that exactly one alarm is scheduled, so callers read a schedule that has only
        // one answer.
        assertEquals(1, scheduled.size());
        return scheduled.get(0);
    }

    private Intent scheduledIntent() {
        // The PendingIntent's saved intent carries the _id and the snooze flag that the receiver
        // is given.
        return shadowOf(onlyScheduledAlarm().operation).getSavedIntent();
    }

    private long scheduledId() {
        return scheduledIntent().getLongExtra("_id", -1);
    }

    /** Delivers the scheduled broadcast and runs the AlarmNoiser it starts, as the system would. */
    private void ring() {
        // Earlier started services are cleared, so the next started service is the one this
        // receiver asks for.
        shadowOf(app).clearStartedServices();
        new AlarmBroadcastReceiver().onReceive(app, scheduledIntent());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmNoiser.class.getName(), started.getComponent().getClassName());
        // The previous service is destroyed before a new one is built. The receiver's own stop
        // request is taken off the stopped queue, so assertNoiserStopped later sees only stops
        // made after this ring.
        stopNoiser();
        shadowOf(app).getNextStoppedService(); // the receiver stops an old one first
        // Creates the service and starts it with flags 0 and start id 1, then runs the work it
        // posts.
        noiser = Robolectric.buildService(AlarmNoiser.class, started).create().startCommand(0, 1);
        idle();
    }

    private void stopNoiser() {
        if (noiser != null) {
            noiser.destroy();
            noiser = null;
        }
    }

    private void assertNoiserStopped() {
        // Takes the next stopped-service intent and expects AlarmNoiser; ring() has already taken
        // the receiver's earlier stop off this queue.
        assertEquals(AlarmNoiser.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private void assertPlaying(String url) {
        assertEquals(DataSource.toDataSource(url), player.getDataSource());
    }

    private static Calendar calendar(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    private static int timeOfDay(long time) {
        // Minutes since midnight, so two times can be compared by hour and minute alone; 07:30
        // gives 450.
        return calendar(time).get(Calendar.HOUR_OF_DAY) * 60 + calendar(time).get(Calendar.MINUTE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static int exactly(int size) {
        // An exact measure spec, so the view takes exactly this size.
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    /** Lays the screen out at 480x800 and drags the switch's thumb from its centre. */
    private static void slide(Activity screen, int dx) {
        // Measuring and laying out the whole window at 480x800 gives the switch a real size.
        // Without that its width is 0, and the drag would start at x 0.
        View root = screen.getWindow().getDecorView();
        root.measure(exactly(480), exactly(800));
        root.layout(0, 0, 480, 800);
        View doubleSwitch = screen.findViewById(R.id.dw_switch);
        drag(doubleSwitch, doubleSwitch.getWidth() / 2, dx);
        idle();
    }

    /** A real drag: down, a move past the touch slop that starts dragging, dx more, up. */
    private static void drag(View view, float x, int dx) {
        float y = view.getHeight() / 2f;
        // The first move lands one pixel past the touch slop, in the drag's direction, so the view
        // starts dragging there. dx is then measured from that point, and up is sent where the
        // last move ended.
        float start = x + Integer.signum(dx) * (ViewConfiguration.get(view.getContext()).getScaledTouchSlop() + 1);
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, start, y);
        touch(view, MotionEvent.ACTION_MOVE, start + dx, y);
        touch(view, MotionEvent.ACTION_UP, start + dx, y);
    }

    private static void touch(View view, int action, float x, float y) {
        // Each event takes the current uptime as both its down time and its event time, and it is
        // recycled once it has been dispatched.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
