/*
 * Drives MainActivity and AddAlarmActivity under Robolectric, then checks list rows, the columns
 * the alarm provider stores, and the broadcast pending in the shadowed AlarmManager. setUp pins
 * the wall clock's second and makes background loads run inline, and tearDown puts the default
 * zone back. Helpers store alarms through WDAlarmManager and bind single rows with
 * WDAlarmListAdapter. They also lay screens out at 480 by 1600 so ListView builds its rows, and
 * open the editor from the intent MainActivity started, pausing MainActivity so a later resume
 * shows what was saved. The last tests check countdown text and spans, the repeat-day coding and
 * the provider's URIs.
 */
package com.bralavia.clock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bralavia.clock.activity.AddAlarmActivity;
import com.bralavia.clock.activity.MainActivity;
import com.bralavia.clock.adapter.WDAlarmListAdapter;
import com.bralavia.clock.datastore.AlarmData;
import com.bralavia.clock.datastore.AlarmRingstones;
import com.bralavia.clock.datastore.WDAlarmManager;
import com.bralavia.clock.model.RingEditItem;
import com.torvidor.clock.R;
import com.torvidor.datepicker.wheelview.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Executor;

/**
 * The alarm list, switching, adding, editing and deleting alarms, then the rules under them. The
 * app reads the real clock: each test sets the default zone so that the wall clock's second is 5,
 * which fixes the countdown's minute rounding; moving the zone on by 56 s lets a minute pass.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmListTest {

    private static final Uri ALARMS = AlarmData.AlarmColumns.CONTENT_URI;
    private static final Uri RINGS = AlarmRingstones.AlarmRingsColumns.CONTENT_URI;

    private Context mContext;
    private TimeZone mSavedZone;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // The default zone is JVM-wide, so it is kept here and restored in tearDown to keep the
        // shifted zone from reaching other tests.
        mSavedZone = TimeZone.getDefault();
        // Example: if now % 60000 is 42000, the offset is -37000 ms, so the wall clock's second is
        // 42 - 37 = 5.
        setZoneOffset(5000 - System.currentTimeMillis() % 60000);
        // MainActivity's loading task runs at once, so its list is there when setup() returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                task.run();
            }
        });
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mSavedZone);
    }

    @Test
    public void alarmListShowsRowsAndTheMinuteTickRefreshesTheCountdown() {
        // With nothing stored, the empty view shows and the list is gone.
        MainActivity empty = startMain().get();
        assertEquals(View.VISIBLE, empty.findViewById(android.R.id.empty).getVisibility());
        assertEquals(View.GONE, list(empty).getVisibility());

        // The off alarm is stored first and rings sooner, and the assertions below expect it as
        // row 0, with the on alarm as row 1.
        store("周末", 60, false, AlarmData.REPEAT_SATURDAY);
        AlarmData on = store("起床", 150, true);
        MainActivity main = startMain().get();
        assertEquals(View.GONE, main.findViewById(android.R.id.empty).getVisibility());
        View off = list(main).getChildAt(0);
        View row = list(main).getChildAt(1);
        assertEquals("起床", text(row, R.id.title_name));
        assertEquals(new SimpleDateFormat("HH:mm").format(on.time), text(row, R.id.alarm_time));
        // The alarm's seconds are zeroed while the clock's second is 5, so it is 149 min 55 s away
        // and the countdown shows the rounded-up 2 h 30 min.
        assertCountdown(row, "距响铃2小时30分钟", "2 30");
        // A once-only alarm takes its day kind from the weekday of its own time.
        assertEquals(isWeekend(on.time) ? "休息日" : "工作日", text(row, R.id.alarm_week_of_day));
        assertTrue(row.findViewById(R.id.alarm_time).isEnabled());

        assertEquals("周末", text(off, R.id.title_name));
        assertEquals("休息日", text(off, R.id.alarm_week_of_day));
        assertEquals("闹钟已关闭", text(off, R.id.alarm_expire_time));
        assertFalse(((CompoundButton) off.findViewById(R.id.sb_active)).isChecked());
        // Each of these views is disabled in a switched-off row.
        for (int id : new int[] {R.id.edge, R.id.title_name, R.id.alarm_time, R.id.alarm_expire_time}) {
            assertFalse(off.findViewById(id).isEnabled());
        }

        // Adds 56 s to the current offset, so the wall clock reaches second 1 of the next minute
        // without real time passing. The tick broadcast and the idled main looper then let the row
        // show one minute less.
        setZoneOffset(TimeZone.getDefault().getRawOffset() + 56000);
        main.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertCountdown(list(main).getChildAt(1), "距响铃2小时29分钟", "2 29");

        // the load's background part leaves the shown rows alone; the UI thread takes the new ones
        final List<Runnable> loads = new ArrayList<Runnable>();
        // From here the load tasks are only collected, so each stage of the load can be run by
        // hand.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                loads.add(task);
            }
        });
        MainActivity loading = startMain().get();
        // Runs the first collected task, which is the load's background part; its result reaches
        // the list only when the main looper is idled.
        loads.get(0).run();
        assertEquals(0, list(loading).getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list(loading).getAdapter().getCount());
    }

    @Test
    public void switchingTheOnlyAlarmOffStoresItAndLeavesNothingScheduled() {
        AlarmData ad = store("起床", 150, true);
        MainActivity main = startMain().get();
        // Starting MainActivity alone is enough to leave the one on alarm scheduled.
        assertScheduled(ad.alarmId, ad.time.getTime());
        CompoundButton sb = (CompoundButton) list(main).getChildAt(0).findViewById(R.id.sb_active);

        // The click toggles the switch, which stores active as "0" and cancels the only pending
        // alarm.
        sb.performClick();
        assertEquals("0", stored(ad.alarmId, "active"));
        assertTrue(alarmManager().getScheduledAlarms().isEmpty());

        // Switching back on stores "1" and schedules the same ring time again.
        sb.performClick();
        assertEquals("1", stored(ad.alarmId, "active"));
        assertScheduled(ad.alarmId, ad.time.getTime());
    }

    @Test
    public void addingAnAlarmStoresSchedulesAndListsIt() {
        ActivityController<MainActivity> main = startMain();
        // The add view only starts the editor; openEditor picks up that intent and builds the
        // activity.
        main.get().findViewById(R.id.addClock).performClick();
        AddAlarmActivity add = openEditor(main);
        spin((WheelView) add.findViewById(R.id.hour), 7);
        spin((WheelView) add.findViewById(R.id.min), 45);
        rename(add, "上班");
        add.findViewById(R.id.clock_repeat).performClick();
        AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's first and third items are stored below as "1,3", matching the Monday-is-1
        // coding.
        days.getListView().performItemClick(null, 0, 0); // 周一
        days.getListView().performItemClick(null, 2, 2); // 周三
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's posted work finish before the save reads the chosen days.
        shadowOf(Looper.getMainLooper()).idle();
        add.findViewById(R.id.save_setting).performClick();

        List<Long> ids = ids(ALARMS);
        assertEquals(1, ids.size());
        long id = ids.get(0);
        assertEquals("上班", stored(id, "name"));
        assertEquals("07:45", new SimpleDateFormat("HH:mm").format(new Date(Long.parseLong(stored(id, "time")))));
        assertEquals("1,3", stored(id, "repeats"));
        // Expected ring: today at 07:45:00, stepped on a day at a time until it is not in the past
        // and falls on a Monday or Wednesday. Example: on a Tuesday after 07:45, one step gives
        // Wednesday.
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, 7);
        next.set(Calendar.MINUTE, 45);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        while (next.getTimeInMillis() < System.currentTimeMillis()
                || (next.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY && next.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY)) {
            next.add(Calendar.DATE, 1);
        }
        assertScheduled(id, next.getTimeInMillis());

        // Resuming MainActivity, which was paused when the editor opened, makes the list show the
        // new row.
        main.resume();
        View row = list(main.get()).getChildAt(0);
        assertEquals("上班", text(row, R.id.title_name));
        assertEquals("07:45", text(row, R.id.alarm_time));
    }

    @Test
    public void editingARowStoresAndListsTheNewNameAndCancelKeepsTheStoredOne() {
        AlarmData ad = store("旧名", 150, true);
        ActivityController<MainActivity> main = startMain();
        ListView list = list(main.get());
        // Clicking a row opens the editor with that alarm's id in the "key_alarm_id" extra.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AddAlarmActivity edit = openEditor(main);
        assertEquals(ad.alarmId, edit.getIntent().getLongExtra("key_alarm_id", -1));
        rename(edit, "新名");
        edit.findViewById(R.id.save_setting).performClick();

        assertEquals("新名", stored(ad.alarmId, "name"));
        main.resume();
        assertEquals("新名", text(list(main.get()).getChildAt(0), R.id.title_name));

        // leaving without saving, by the cancel view or the back key, lists what is stored
        for (boolean byBackKey : new boolean[] {false, true}) {
            list = list(main.get());
            list.performItemClick(list.getChildAt(0), 0, 0);
            AddAlarmActivity cancelled = openEditor(main);
            rename(cancelled, "不要了");
            if (byBackKey) {
                cancelled.onBackPressed();
            } else {
                cancelled.findViewById(R.id.add_cancel).performClick();
            }
            main.resume();
            assertEquals("新名", text(list(main.get()).getChildAt(0), R.id.title_name));
        }
    }

    @Test
    public void deletingAnAlarmRemovesItAndSchedulesTheNextOne() {
        AlarmData first = store("早", 150, true);
        AlarmData second = store("晚", 300, true);
        ActivityController<MainActivity> main = startMain();
        assertScheduled(first.alarmId, first.time.getTime());
        // The snooze is set for the alarm about to be deleted, so its removal can be checked after
        // the delete.
        WDAlarmManager.setSnooze(mContext, 10, first.alarmId); // its snooze goes with it
        ListView list = list(main.get());
        list.performItemClick(list.getChildAt(0), 0, 0);
        AddAlarmActivity edit = openEditor(main);
        edit.findViewById(R.id.delete_alarm).performClick();
        // Deleting needs the confirmation dialog's ok view to be clicked.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ok).performClick();

        assertEquals(Arrays.asList(second.alarmId), ids(ALARMS));
        assertFalse(WDAlarmManager.isSnoozeSet(mContext));
        // Once the earlier alarm is gone, the later one becomes the single pending broadcast.
        assertScheduled(second.alarmId, second.time.getTime());
        main.resume();
        assertEquals(1, list(main.get()).getChildCount());
        assertEquals("晚", text(list(main.get()).getChildAt(0), R.id.title_name));
    }

    @Test
    public void countdownShowsDaysHoursMinutesAndTheDayKindOfTheNextRing() {
        Calendar inTwoDays = Calendar.getInstance();
        // Two days and 80 minutes ahead; the repeat day is that day's weekday in the app's coding,
        // where Calendar's SUNDAY (1) becomes 7 and Monday (2) becomes 1.
        inTwoDays.add(Calendar.MINUTE, 2 * 24 * 60 + 80);
        int dow = inTwoDays.get(Calendar.DAY_OF_WEEK);
        View row = bind(alarm(2 * 24 * 60 + 80, dow == Calendar.SUNDAY ? 7 : dow - 1));
        // Zeroed seconds make this 2 d 1 h 19 min 55 s, shown as 20 minutes after rounding up.
        assertCountdown(row, "距响铃2天1小时20分钟", "2 1 20");
        assertCountdown(bind(alarm(12 * 60 + 5)), "距响铃12小时5分钟", "12 5");
        // 2 h 59 min 55 s rounds up to 3 h 0 min.
        assertCountdown(bind(alarm(3 * 60)), "距响铃3小时0分钟", "3 0"); // the rounded-up minute carries
        // Below an hour the text has no accent spans at all, not even on the minutes.
        assertCountdown(bind(alarm(45)), "距响铃45分钟", "");
        // "不到1分钟" needs the clock's second to be 0 and a millisecond to pass between the app's
        // two clock reads, which a test cannot arrange.

        for (int day = AlarmData.REPEAT_MONDAY; day <= AlarmData.REPEAT_SUNDAY; day++) {
            String kind = text(bind(alarm(0, day)), R.id.alarm_week_of_day);
            assertEquals(day >= AlarmData.REPEAT_SATURDAY ? "休息日" : "工作日", kind);
        }
    }

    @Test
    public void repeatDaysAreCodedOneToSevenFromMonday() {
        AlarmData ad = new AlarmData();
        // A new AlarmData has no repeat days; it codes as "0" and each of its seven flags is
        // false.
        assertEquals("0", ad.getCodedRepeatString(mContext));
        assertEquals("只响一次", ad.getRepeatString(mContext));
        assertArrayEquals(new boolean[7], ad.getRepeatDaysOfWeek());

        // The empty part between the commas is skipped, so only days 1 and 7 remain. The flags
        // array starts at Monday, so Sunday is its last entry.
        ad.setRepeats(AlarmData.parseRepeatString("1,,7"));
        assertEquals(Arrays.asList(1, 7), ad.getRepeats());
        assertEquals("1,7", ad.getCodedRepeatString(mContext));
        assertEquals("周一 周日", ad.getRepeatString(mContext));
        assertArrayEquals(new boolean[] {true, false, false, false, false, false, true}, ad.getRepeatDaysOfWeek());

        ad.setRepeats(new ArrayList<Integer>());
        assertEquals("0", ad.getCodedRepeatString(mContext));
        // Day 9 is kept in the list but sets none of the seven flags.
        ad.setRepeats(AlarmData.parseRepeatString("9"));
        assertArrayEquals(new boolean[7], ad.getRepeatDaysOfWeek());
        assertTrue(AlarmData.parseRepeatString("").isEmpty());
        try {
            // A part that is not a number fails with NumberFormatException instead of being
            // skipped.
            AlarmData.parseRepeatString("x");
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void providerFindsAlarmsByIdAndRingsByAlarmId() {
        long a = store("甲", 60, true).alarmId;
        long b = store("乙", 90, true).alarmId;
        assertEquals("乙", stored(b, "name"));
        // Alarm a gets two rings and b gets one, so the per-alarm ring URIs should find 2 and 1
        // rows.
        for (long alarmId : new long[] {a, a, b}) {
            WDAlarmManager.SaveAlarmRing(new RingEditItem(), alarmId, mContext);
        }
        assertEquals(2, ids(ContentUris.withAppendedId(RINGS, a)).size());
        assertEquals(1, ids(ContentUris.withAppendedId(RINGS, b)).size());
        // Deleting through a's ring URI removes both of its rings, which leaves only b's in the
        // table.
        assertEquals(2, mContext.getContentResolver().delete(ContentUris.withAppendedId(RINGS, a), null, null));
        assertEquals(1, ids(RINGS).size());

        // An alarm URI with an id deletes just that row and reports a count of 1.
        assertEquals(1, mContext.getContentResolver().delete(ContentUris.withAppendedId(ALARMS, a), null, null));
        assertEquals(Arrays.asList(b), ids(ALARMS));
        try {
            // A path the provider does not match makes the query throw IllegalArgumentException.
            ids(Uri.parse("content://" + AlarmData.AUTHORITY + "/other"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    private static ActivityController<MainActivity> startMain() {
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void setZoneOffset(long offsetMs) {
        // A SimpleTimeZone has no daylight saving, so the raw offset is the whole shift; the
        // millisecond offset fits in an int.
        TimeZone.setDefault(new SimpleTimeZone((int) offsetMs, "test"));
    }

    /** An alarm at the wall clock's minute the given minutes from now, once unless days are given. */
    private static AlarmData alarm(int minutesAhead, int... repeatDays) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, minutesAhead);
        // Zeroing the seconds and milliseconds, with the wall second at 5, makes the alarm
        // minutesAhead minutes less 5 s away.
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        AlarmData ad = new AlarmData("", time.getTime(), true);
        if (repeatDays.length > 0) {
            ArrayList<Integer> repeats = new ArrayList<Integer>();
            for (int day : repeatDays) {
                repeats.add(day);
            }
            ad.setRepeats(repeats);
        }
        return ad;
    }

    private AlarmData store(String name, int minutesAhead, boolean on, int... repeatDays) {
        AlarmData ad = alarm(minutesAhead, repeatDays);
        ad.name = name;
        ad.onOff = on;
        // The stored copy gets the id that AddNewAlarm returns, which the tests use to query and
        // compare.
        ad.alarmId = WDAlarmManager.AddNewAlarm(mContext, ad);
        return ad;
    }

    private View bind(AlarmData ad) {
        // Binds one row straight through the adapter, with a bare ListView as parent and no
        // activity.
        WDAlarmListAdapter adapter = new WDAlarmListAdapter(mContext);
        adapter.getDatas().add(ad);
        return adapter.getView(0, null, new ListView(mContext));
    }

    /** The countdown text, and the accent-coloured parts of it (space-separated). */
    private static void assertCountdown(View row, String text, String accented) {
        Spanned shown = (Spanned) ((TextView) row.findViewById(R.id.alarm_expire_time)).getText();
        assertEquals(text, shown.toString());
        StringBuilder parts = new StringBuilder();
        for (ForegroundColorSpan span : shown.getSpans(0, shown.length(), ForegroundColorSpan.class)) {
            // Every accent span must have this colour; the text under each span is collected in
            // the order getSpans returns them.
            assertEquals(0xFFFF6D00, span.getForegroundColor());
            parts.append(' ').append(shown.subSequence(shown.getSpanStart(span), shown.getSpanEnd(span)));
        }
        assertEquals(accented, parts.toString().trim());
    }

    private static boolean isWeekend(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Lays the screen out (rows are made then) and returns its alarm list. */
    private static ListView list(Activity activity) {
        // ListView makes its child rows only during layout, so getChildAt needs this pass first.
        layout(activity);
        return (ListView) activity.findViewById(R.id.alarmClock);
    }

    private static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
    }

    /** Opens the AddAlarmActivity that MainActivity started, with MainActivity paused behind it. */
    private static AddAlarmActivity openEditor(ActivityController<MainActivity> main) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next start.
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AddAlarmActivity.class.getName(), started.getComponent().getClassName());
        // Pausing MainActivity matches it being covered by the editor, so a later resume runs as
        // it does on return.
        main.pause();
        AddAlarmActivity editor = Robolectric.buildActivity(AddAlarmActivity.class, started).setup().get();
        layout(editor);
        return editor;
    }

    /** Sets the wheel, then a drag on it ends: the screen reads the time when scrolling finishes. */
    private static void spin(WheelView wheel, int item) {
        // setCurrentItem alone tells no listener. The down, move and up at the same y give dy 0,
        // so the move only starts scrolling and the up ends it, and the item set here is still
        // current when the finished listeners run.
        wheel.setCurrentItem(item);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        }
    }

    private static void rename(AddAlarmActivity editor, String name) {
        editor.findViewById(R.id.clock_name).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted, so the new name is applied before the caller
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** One broadcast is pending, for this alarm, within the second that the app keeps from "now". */
    private static void assertScheduled(long alarmId, long at) {
        // Exactly one broadcast may be pending: the alarm that rings next.
        assertEquals(1, alarmManager().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm next = alarmManager().peekNextScheduledAlarm();
        // The pending broadcast carries the alarm's id in its "_id" extra.
        assertEquals(alarmId, shadowOf(next.operation).getSavedIntent().getLongExtra("_id", -1));
        // A 999 ms tolerance covers the milliseconds the app keeps from its own reading of now.
        assertEquals(at, next.triggerAtTime, 999);
    }

    private String stored(long id, String column) {
        Cursor c = mContext.getContentResolver().query(ContentUris.withAppendedId(ALARMS, id), null, null, null, null);
        // null when no row has this id.
        String value = c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        c.close();
        return value;
    }

    private List<Long> ids(Uri uri) {
        List<Long> ids = new ArrayList<Long>();
        Cursor c = mContext.getContentResolver().query(uri, null, null, null, null);
        while (c.moveToNext()) {
            // Every URI these tests query has an "_id" column, so one helper serves alarms and
            // rings.
            ids.add(c.getLong(c.getColumnIndex("_id")));
        }
        c.close();
        return ids;
    }
}
