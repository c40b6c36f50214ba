/*
 * Drives the alarm store, its scheduling receiver, the alert screen and the default-settings
 * screen through Robolectric, with every check made against what the shadows record. Each test
 * starts from a freshly initialised Database. The alarm tests first store rows, then broadcast to
 * AlarmServiceBroadcastReciever so it schedules the next trigger on the shadow AlarmManager. Next,
 * fireScheduledAlarm replays that pending intent and builds the AlarmAlertActivity it starts. The
 * settings tests click through MoreSettingActivity and read the default SharedPreferences it
 * leaves behind.
 */
package com.bralavia.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;


import com.bralavia.clock.alert.AlarmAlertActivity;
import com.bralavia.clock.alert.StaticWakeLock;
import com.bralavia.clock.bean.Alarm;
import com.bralavia.clock.bean.Alarms;
import com.bralavia.clock.db.Database;
import com.bralavia.clock.db.WeekDay;
import com.bralavia.clock.service.AlarmServiceBroadcastReciever;
import com.bralavia.clock.view.MoreSettingActivity;
import com.torvidor.clock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.List;

/**
 * The alarm table (db.Database), its alert (AlarmServiceBroadcastReciever → AlarmAlertActivity)
 * and the default-preference settings screen (view.MoreSettingActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTableTest {

    /**
     * Milliseconds in a minute; DAY is therefore 86,400,000 ms, used to step trigger times to
     * later days.
     */
    private static final long MINUTE = 60000L;
    private static final long DAY = 24 * 60 * MINUTE;
    private Application mApp;
    private SharedPreferences mPrefs;

    /**
     * mPrefs is the same default preference file MoreSettingActivity writes, so the settings test
     * can read its saved values directly.
     */
    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // static handles from an earlier test point at that test's files
        Database.deactivate();
        Database.init(mApp);
    }

    /**
     * Stores one inactive alarm and one active alarm, then checks that reads, the two filtered
     * queries, update and both deletes agree with what was written.
     */
    @Test
    public void databaseRoundTripsEveryField() {
        Alarm a = alarm("Gym", 7, 30, false, (1 << WeekDay.MONDAY) | (1 << WeekDay.SATURDAY));
        a.setVibrate(false);
        a.setRepeat(true);
        a.setAlarmTime(123456789L);
        // create returns the new row id as a long; it is put back on the object so assertAlarm can
        // compare ids.
        a.setId((int) Database.create(a));
        Alarm b = alarm("Work", 8, 5, true, 0);
        b.setId((int) Database.create(b));

        Alarm read = Database.getAlarm(a.getId());
        assertAlarm(a, read);
        assertEquals(123456789L, read.getAlarmTimeLong());
        assertEquals(2, Database.getAll().size());
        assertAlarm(a, Database.getAll().get(0));
        // Only b is active, so both the enabled list and the active list are expected to hold b
        // alone.
        List<Alarm> enabled = Database.getAllEnableAlarm();
        assertEquals(1, enabled.size());
        assertAlarm(b, enabled.get(0));
        assertEquals(1, Database.getActiveAlarms().size());
        assertAlarm(b, Database.getActiveAlarms().get(0));

        a.setAlarmActive(true);
        a.mDaysOfWeek = new Alarm.DaysOfWeek(1 << WeekDay.SUNDAY);
        a.setAlarmName("Run");
        a.mHour = 6;
        // update is expected to report one changed row; once a is active, the enabled list holds
        // two alarms, with a (the first created) first.
        assertEquals(1, Database.update(a));
        assertAlarm(a, Database.getAlarm(a.getId()));
        assertEquals(2, Database.getAllEnableAlarm().size());
        assertAlarm(a, Database.getAllEnableAlarm().get(0));

        // After a is deleted, only b remains, so deleteAll is expected to report exactly one row.
        assertEquals(1, Database.deleteEntry(a));
        assertNull(Database.getAlarm(a.getId()));
        assertEquals(1, Database.deleteAll());
        assertTrue(Database.getAll().isEmpty());
    }

    /**
     * Covers a full alert cycle: ring, snooze for the chosen interval, ring again and dismiss. It
     * then checks that the remaining active alarm is scheduled next and plays the default alarm
     * sound when its own tone file is missing.
     */
    @Test
    public void storedAlarmRingsSnoozesAndIsDismissed() throws Exception {
        // Sets a 10-minute snooze through the settings screen itself, so the interval comes from
        // the stored preference.
        chooseSnoozeMinutes("10");
        long now = System.currentTimeMillis();
        Alarm first = alarmAt("Wake up", now + 60 * MINUTE, true);
        first.setAlarmTonePath(toneFile());
        first.setId((int) Database.create(first));
        // The inactive alarm is due 30 minutes before the active one and must not be the one
        // scheduled; the active "Later" alarm at +120 minutes is next after the first is
        // dismissed.
        Database.create(alarmAt("Off", now + 30 * MINUTE, false));
        Database.create(alarmAt("Later", now + 120 * MINUTE, true));

        mApp.sendBroadcast(new Intent(mApp, AlarmServiceBroadcastReciever.class));
        // Alarms keep only an hour and a minute, so the expected trigger is truncated to the whole
        // minute, e.g. now+60min at 10:15:42.5 becomes 10:15:00.000.
        ActivityController<AlarmAlertActivity> alert = fireScheduledAlarm(minute(now + 60 * MINUTE));
        Activity activity = alert.get();
        assertEquals("Wake up", text(activity, R.id.alarm_screen_name));
        assertEquals(hhmm(now + 60 * MINUTE), text(activity, R.id.alarm_screen_time));
        // The alert keeps its player in a private field, so it is read by reflection to check that
        // the tone started.
        MediaPlayer player = ReflectionHelpers.getField(activity, "mediaPlayer");
        assertTrue(player.isPlaying());
        Vibrator vibrator = (Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());

        // Taken just before the click, so the snooze time must fall at least 10 and under 11
        // minutes after this instant.
        long beforeSnooze = System.currentTimeMillis();
        activity.findViewById(R.id.alarm_snooze_button).performClick();
        assertTrue(activity.isFinishing());
        // The wake lock is expected to be released by the time the alert is paused, not only once
        // it is destroyed.
        alert.pause();
        assertFalse(wakeLock().isHeld());
        alert.stop().destroy();
        assertFalse(shadowOf(vibrator).isVibrating());
        // Snoozes are kept per alarm id; the stored value is the exact instant at which the alert
        // rings again.
        long snooze = Alarms.getSnoozeAlarms(mApp).get(first.getId());
        assertTrue(snooze - beforeSnooze >= 10 * MINUTE && snooze - beforeSnooze < 11 * MINUTE);

        alert = fireScheduledAlarm(snooze);
        // This time the dismiss button is pressed, which should clear the snooze and switch the
        // one-shot alarm off in the database.
        alert.get().findViewById(R.id.alarm_screen_button).performClick();
        alert.pause().stop().destroy();
        assertTrue(Alarms.getSnoozeAlarms(mApp).isEmpty());
        assertFalse(Database.getAlarm(first.getId()).getAlarmActive());
        // the closed alerts no longer follow the call state
        TelephonyManager phone = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow's listener lookup is not public, so it is called reflectively; any listener
        // whose class name starts with AlarmAlertActivity's belongs to that activity or a class
        // nested in it.
        Iterable<PhoneStateListener> listeners = ReflectionHelpers.callInstanceMethod(shadowOf(phone),
                "getListenersForFlags", ReflectionHelpers.ClassParameter.from(int.class, PhoneStateListener.LISTEN_CALL_STATE));
        for (PhoneStateListener listener : listeners) {
            assertFalse(listener.getClass().getName().startsWith(AlarmAlertActivity.class.getName()));
        }
        // the other alarm stays scheduled
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(minute(now + 120 * MINUTE), nextAlarm().triggerAtTime);

        // its tone, /tones/Later.mp3, is missing, so the system's default alarm sound plays instead
        DataSource alarmSound = DataSource.toDataSource(mApp, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        // The default alarm URI gets media info (60,000 ms long) so the shadow player can prepare
        // it.
        ShadowMediaPlayer.addMediaInfo(alarmSound, new ShadowMediaPlayer.MediaInfo(60000, 0));
        mApp.sendBroadcast(new Intent(mApp, AlarmServiceBroadcastReciever.class));
        player = ReflectionHelpers.getField(fireScheduledAlarm(minute(now + 120 * MINUTE)).get(), "mediaPlayer");
        assertTrue(player.isPlaying());
        assertEquals(alarmSound, shadowOf(player).getDataSource());
    }

    /**
     * Changes three settings, leaves the screen, checks the stored preferences, then opens a new
     * screen and checks that it shows the same values.
     */
    @Test
    public void settingsAreSavedOnLeavingAndShownAgain() {
        ActivityController<MoreSettingActivity> settings =
                Robolectric.buildActivity(MoreSettingActivity.class).setup();
        MoreSettingActivity activity = settings.get();
        // After this click, the test expects pref_soundstrong to be false and, on reopening, the
        // closeSoundStronger view to be visible.
        activity.findViewById(R.id.openSoundStronger).performClick();
        ((SeekBar) activity.findViewById(R.id.sound_seekbar)).setProgress(80);
        activity.findViewById(R.id.sleep_group).findViewWithTag("15").performClick();
        // Work posted to the main looper by these clicks runs before the back button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.back).performClick();
        settings.pause().stop().destroy();
        // Read only after the screen is destroyed, so the values must be saved on leaving at the
        // latest.
        assertFalse(mPrefs.getBoolean("pref_soundstrong", true));
        assertEquals(80, mPrefs.getInt("pref_volumecontrol", 0));
        assertEquals(15, mPrefs.getInt("pref_snoozeinternal", 0));

        activity = Robolectric.buildActivity(MoreSettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.closeSoundStronger).getVisibility());
        assertEquals(80, ((SeekBar) activity.findViewById(R.id.sound_seekbar)).getProgress());
        assertEquals("80" + activity.getString(R.string.percent_symbol), text(activity, R.id.sound_seekbar_value));
        RadioGroup group = (RadioGroup) activity.findViewById(R.id.sleep_group);
        // The snooze choice is restored by checking the radio button whose tag matches the stored
        // minutes.
        assertEquals(group.findViewWithTag("15").getId(), group.getCheckedRadioButtonId());
    }

    /**
     * Each day is one bit at 1 << day, so MONDAY and SATURDAY giving 0x42 (bits 1 and 6) puts
     * MONDAY at 1 and SATURDAY at 6. Clearing MONDAY leaves 0x40, which still counts as a repeat.
     */
    @Test
    public void daysOfWeekKeepOneBitPerDay() {
        Alarm.DaysOfWeek days = new Alarm.DaysOfWeek(0);
        assertFalse(days.isRepeatSet());
        days.set(WeekDay.MONDAY, true);
        days.set(WeekDay.SATURDAY, true);
        assertEquals(0x42, days.getCoded());
        days.set(WeekDay.MONDAY, false);
        assertEquals(0x40, days.getCoded());
        assertTrue(days.isRepeatSet());
    }

    /**
     * Checks how the next trigger is chosen: a passed one-shot time moves to tomorrow, and a
     * repeating alarm moves to its next set weekday. A stored snooze wins only when it is still in
     * the future and earlier than that trigger.
     */
    @Test
    public void nextTriggerHonoursRepeatDaysAndAnEarlierSnooze() {
        long now = System.currentTimeMillis();
        // one-shot whose time passed today: tomorrow
        Database.create(alarmAt("Passed", now - 60 * MINUTE, true));
        // One hour ago, truncated to the minute, plus 86,400,000 ms: the same time on the
        // following day.
        assertEquals(minute(now - 60 * MINUTE) + DAY, schedule());

        // repeats only on the weekday three days ahead
        Alarm weekly = alarmAt("Weekly", now + 60 * MINUTE, true);
        // Sets only the bit for the weekday three days ahead, so today's and the next two days'
        // occurrences are skipped.
        weekly.mDaysOfWeek.set(weekday(minute(now + 60 * MINUTE) + 3 * DAY), true);
        // The passed alarm is removed first, so only the weekly alarm can be scheduled.
        Database.deleteAll();
        weekly.setId((int) Database.create(weekly));
        assertEquals(minute(now + 60 * MINUTE) + 3 * DAY, schedule());

        Alarms.saveSnoozeAlarm(mApp, weekly.getId(), now + 5 * MINUTE);
        // A snooze five minutes ahead beats the trigger three days away and is used as stored,
        // without truncation to the minute.
        assertEquals(now + 5 * MINUTE, schedule());
        Alarms.saveSnoozeAlarm(mApp, weekly.getId(), now + 4 * DAY);
        // A snooze four days ahead is later than the regular trigger, so the regular trigger is
        // kept.
        assertEquals(minute(now + 60 * MINUTE) + 3 * DAY, schedule());
        Alarms.saveSnoozeAlarm(mApp, weekly.getId(), now - MINUTE);
        // A snooze already in the past is ignored.
        assertEquals(minute(now + 60 * MINUTE) + 3 * DAY, schedule());
    }

    /** The receiver's own path as MainActivity and AlarmAlertActivity start it. */
    private long schedule() {
        mApp.sendBroadcast(new Intent(mApp, AlarmServiceBroadcastReciever.class));
        shadowOf(Looper.getMainLooper()).idle();
        return nextAlarm().triggerAtTime;
    }

    /**
     * The shadow AlarmManager's next scheduled alarm, i.e. the one set most recently by the
     * receiver.
     */
    private ScheduledAlarm nextAlarm() {
        return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    /** Delivers the scheduled alert and builds the activity it opens. */
    private ActivityController<AlarmAlertActivity> fireScheduledAlarm(long expectedTime) {
        shadowOf(Looper.getMainLooper()).idle();
        ScheduledAlarm scheduled = nextAlarm();
        assertEquals(expectedTime, scheduled.triggerAtTime);
        new AlarmServiceBroadcastReciever().onReceive(mApp, shadowOf(scheduled.operation).getSavedIntent());
        assertTrue(wakeLock().isHeld());
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(AlarmAlertActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric's listen() reports the call state at once, before the player exists; OFFHOOK has no case
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        return Robolectric.buildActivity(AlarmAlertActivity.class, started).setup();
    }

    /**
     * Opens the settings screen, checks the snooze radio button with the given tag and closes it,
     * which stores the choice.
     */
    private void chooseSnoozeMinutes(String tag) {
        ActivityController<MoreSettingActivity> settings =
                Robolectric.buildActivity(MoreSettingActivity.class).setup();
        settings.get().findViewById(R.id.sleep_group).findViewWithTag(tag).performClick();
        settings.pause().stop().destroy();
    }

    /**
     * Copies the app's bundled default tone to a temporary file and registers it with
     * ShadowMediaPlayer as 60,000 ms long, so the alert can prepare and start it.
     */
    private String toneFile() throws Exception {
        File tone = File.createTempFile("tone", ".mp3");
        tone.deleteOnExit();
        Files.copy(new File("src/main/assets/default.mp3").toPath(), tone.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone.getPath()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        return tone.getPath();
    }

    /**
     * Reads the wake lock that StaticWakeLock keeps in a static field, so its held state can be
     * checked.
     */
    private static PowerManager.WakeLock wakeLock() {
        return ReflectionHelpers.getStaticField(StaticWakeLock.class, "sWakeLock");
    }

    /**
     * Builds an unsaved alarm whose tone path comes from its name: "Later" gets /tones/Later.mp3,
     * which does not exist. The tone is replaced only when the test needs one that plays.
     */
    private static Alarm alarm(String name, int hour, int minute, boolean active, int days) {
        Alarm a = new Alarm();
        a.setAlarmName(name);
        a.mHour = hour;
        a.mMinute = minute;
        a.setAlarmActive(active);
        a.mDaysOfWeek = new Alarm.DaysOfWeek(days);
        a.setAlarmTonePath("/tones/" + name + ".mp3");
        return a;
    }

    /**
     * Takes the local hour and minute of the instant and sets no repeat days, so the alarm is a
     * one-shot.
     */
    private static Alarm alarmAt(String name, long time, boolean active) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return alarm(name, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), active, 0);
    }

    /**
     * Compares every stored field except the alarm time, which the round-trip test checks on its
     * own.
     */
    private static void assertAlarm(Alarm expected, Alarm actual) {
        assertEquals(expected.getId(), actual.getId());
        assertEquals(expected.getAlarmName(), actual.getAlarmName());
        assertEquals(expected.mHour, actual.mHour);
        assertEquals(expected.mMinute, actual.mMinute);
        assertEquals(expected.getAlarmActive(), actual.getAlarmActive());
        assertEquals(expected.mDaysOfWeek.getCoded(), actual.mDaysOfWeek.getCoded());
        assertEquals(expected.getAlarmTonePath(), actual.getAlarmTonePath());
        assertEquals(expected.getVibrate(), actual.getVibrate());
        assertEquals(expected.getRepeat(), actual.getRepeat());
    }

    /**
     * Truncates to the start of the minute, e.g. 125,000 ms becomes 125,000 − 5,000 = 120,000.
     */
    private static long minute(long time) {
        return time - time % MINUTE;
    }

    /**
     * Calendar numbers Sunday as 1, so subtracting 1 gives Sunday 0 through Saturday 6, matching
     * the bit positions above.
     */
    private static int weekday(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * Formats in 24-hour time in the default time zone, the same form the alert screen is expected
     * to show.
     */
    private static String hhmm(long time) {
        return new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date(time));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
