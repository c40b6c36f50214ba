/*
 * Drives the ring-picking screens under Robolectric against a stub media provider holding four
 * audio rows, and checks the edit list that DataRepository keeps for them. A test installs a
 * working list with DataRepository.setCurrentRingEditList, or goes through the alarm screens.
 * Picks and removals go to a backup copy, and the working list changes when OK is clicked, while
 * back leaves it as it was. setUp seeds the tracks out of order and resets the static alarm list
 * and the current edit, so tests do not share state. Helpers open screens, wait for the local list
 * to fill, and read rows after flushing the main looper.
 */
package com.bralavia.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.bralavia.clock.activity.AddAlarmActivity;
import com.bralavia.clock.activity.MainActivity;
import com.bralavia.clock.activity.MusicAlbumActivity;
import com.bralavia.clock.activity.RingEditActivity;
import com.bralavia.clock.datastore.AlarmData;
import com.bralavia.clock.datastore.AlarmRingstones;
import com.bralavia.clock.datastore.DataRepository;
import com.bralavia.clock.model.RingEditItem;
import com.bralavia.clock.player.MusicPlayer;
import com.bralavia.stubs.MediaStoreProvider;
import com.torvidor.clock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rings of an alarm (AddAlarmActivity → RingEditActivity) and picking device
 * audio (MusicAlbumActivity's local tab), with DataRepository's edit-list rules beneath them.
 */
@RunWith(RobolectricTestRunner.class)
public class RingPickingTest {

    /**
     * Paths of the three playable tracks, which the expected lists compare against
     * RingEditItem.data. Their titles are inserted as gamma, Alpha, beta, so the expected Alpha,
     * beta, gamma order cannot come from insertion order.
     */
    private static final String ALPHA = "/sdcard/Music/alpha.mp3";
    private static final String BETA = "/sdcard/Music/beta.mp3";
    private static final String GAMMA = "/sdcard/Music/gamma.mp3";

    @Before
    public void setUp() {
        // Registers the stub provider under the media authority so the activities' MediaStore
        // queries reach it. It has to exist before addTrack inserts anything.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        addTrack("gamma", GAMMA);
        addTrack("Alpha", ALPHA);
        addTrack("beta", BETA);
        // This fourth row is not expected on the local tab, which the tests require to show
        // exactly three rows.
        addTrack("partial", "/sdcard/wd_audios/1700000000000.wd"); // a download in progress
        // Both the alarm list and the current ring edit are reset through static calls, so alarms
        // and picks from one test do not reach the next.
        MainActivity.sData = new ArrayList<AlarmData>();
        DataRepository.clearCurrentRingEdit();
    }

    @Test
    public void localTabListsPreviewsAndPicksDeviceAudio() {
        // Identity matters here: the assertions read this same list object after the album closes,
        // to see what OK copied into it.
        List<RingEditItem> working = new ArrayList<RingEditItem>();
        DataRepository.setCurrentRingEditList(working);
        MusicAlbumActivity album = openAlbum(new Intent());
        ListView list = (ListView) album.findViewById(R.id.lv_local_ring);
        // Only the three music tracks are listed, in title order.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(Arrays.asList("Alpha", "beta", "gamma"),
                Arrays.asList(title(row(list, 0)), title(row(list, 1)), title(row(list, 2))));

        MusicPlayer player = BralaviaApplication.getMusicPlayer();
        // Gives beta's path a 60-second media entry so the shadow player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BETA), new ShadowMediaPlayer.MediaInfo(60000, 0));
        row(list, 1).findViewById(R.id.cb_speaker).performClick();
        // Runs posted work so the preview has reached the shared player before its state is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The speaker box previews its row through the application-wide player. The first click
        // gives state 2, with beta as the first queued url, and checks the box. The second click
        // gives state 4 and unchecks it.
        assertEquals(2, player.getPlayState());
        assertEquals(BETA, player.getMusicsList().get(0).getUrl());
        assertTrue(((CheckBox) row(list, 1).findViewById(R.id.cb_speaker)).isChecked());
        row(list, 1).findViewById(R.id.cb_speaker).performClick();
        assertEquals(4, player.getPlayState());
        assertFalse(((CheckBox) row(list, 1).findViewById(R.id.cb_speaker)).isChecked());

        // Alpha and gamma are toggled once and beta twice, so beta ends up unpicked. The picks sit
        // in the backup, which is why working is still empty below.
        row(list, 0).findViewById(R.id.iv_plus_right).performClick();
        row(list, 2).findViewById(R.id.iv_plus_right).performClick();
        row(list, 1).findViewById(R.id.iv_plus_right).performClick();
        row(list, 1).findViewById(R.id.iv_plus_right).performClick();
        assertTrue(row(list, 0).findViewById(R.id.iv_plus_right).isSelected());
        assertFalse(row(list, 1).findViewById(R.id.iv_plus_right).isSelected());
        // localLineInRingEditListBak answers by path against the backup, which already holds
        // gamma.
        assertTrue(DataRepository.localLineInRingEditListBak(GAMMA));
        assertTrue(working.isEmpty());
        // OK finishes the album and copies the backup into working in pick order: Alpha, then
        // gamma.
        album.findViewById(R.id.tv_ok).performClick();
        assertTrue(album.isFinishing());
        assertEquals(Arrays.asList(ALPHA, GAMMA), paths(working));

        // leaving by the back view or the back key drops the picks and removals made there, numbers included
        for (boolean byBackKey : new boolean[] {false, true}) {
            // Each pass picks beta (row 1) and drops Alpha (row 0), then leaves without OK.
            // Working must still hold Alpha and gamma, numbered 1 and 2, and the backup must no
            // longer know beta.
            MusicAlbumActivity again = openAlbum(new Intent());
            row((ListView) again.findViewById(R.id.lv_local_ring), 1).findViewById(R.id.iv_plus_right).performClick();
            row((ListView) again.findViewById(R.id.lv_local_ring), 0).findViewById(R.id.iv_plus_right).performClick();
            if (byBackKey) {
                again.onBackPressed();
            } else {
                again.findViewById(R.id.tv_back).performClick();
            }
            assertTrue(again.isFinishing());
            assertEquals(Arrays.asList(ALPHA, GAMMA), paths(working));
            // The numbers survive the cancelled session as well as the paths.
            assertEquals(Arrays.asList(1, 2), Arrays.asList(working.get(0).no, working.get(1).no));
            assertFalse(DataRepository.localLineInRingEditListBak(BETA));
        }

        // made anew by the system, as on turning the device, the screen still lists and picks
        final MusicAlbumActivity turned = Robolectric.buildActivity(MusicAlbumActivity.class, new Intent())
                .setup().recreate().get();
        // recreate() destroys and rebuilds the activity the way a configuration change does. The
        // list refills asynchronously, so the test waits for all three rows before clicking.
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return ((ListView) turned.findViewById(R.id.lv_local_ring)).getAdapter().getCount() == 3;
            }
        });
        row((ListView) turned.findViewById(R.id.lv_local_ring), 1).findViewById(R.id.iv_plus_right).performClick();
        // A pick on the rebuilt screen still reaches the backup.
        assertTrue(DataRepository.localLineInRingEditListBak(BETA));
    }

    @Test
    public void ringsChosenForAnAlarmAreNumberedReturnedAndSaved() {
        // openRingList clicks this screen's ring entry and builds RingEditActivity from the intent
        // that click started.
        AddAlarmActivity add = Robolectric.buildActivity(AddAlarmActivity.class).setup().get();
        ActivityController<RingEditActivity> ringCtl = openRingList(add);
        RingEditActivity ring = ringCtl.get();
        // The ring screen's intent is kept so it can be handed back as the request when the alarm
        // screen receives the ring screen's result.
        Intent ringIntent = ring.getIntent();

        ring.findViewById(R.id.iv_ring_add_more).performClick();
        // The ring screen is paused and stopped while the album covers it, as the system would do.
        // After the album's OK, restart and resume bring it back, and the list then shows the
        // picks.
        ringCtl.pause().stop();
        // The album is opened with the very intent that the add-more click started.
        MusicAlbumActivity album = openAlbum(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ListView local = (ListView) album.findViewById(R.id.lv_local_ring);
        row(local, 0).findViewById(R.id.iv_plus_right).performClick();
        row(local, 2).findViewById(R.id.iv_plus_right).performClick();
        album.findViewById(R.id.tv_ok).performClick();
        ringCtl.restart().start().resume();

        ListView list = (ListView) ring.findViewById(R.id.lv_ring_list);
        assertEquals(2, list.getAdapter().getCount());
        // A row reads as number, type label and title. Both picks are local audio, numbered 1 and
        // 2 in the order they were picked.
        assertEquals("1.[本地]Alpha", rowText(row(list, 0)));
        assertEquals("2.[本地]gamma", rowText(row(list, 1)));
        ring.findViewById(R.id.tv_ok).performClick();
        // receiveResult delivers RESULT_OK to the alarm screen as if the ring screen had returned
        // to it, so the alarm takes over the edited rings.
        shadowOf(add).receiveResult(ringIntent, Activity.RESULT_OK, null);

        // a removal that is cancelled leaves the alarm's rings and their numbers as they were
        ring = openRingList(add).get();
        list = (ListView) ring.findViewById(R.id.lv_ring_list);
        // Alpha is removed and then back is pressed. When the list is reopened, both rings and
        // their numbers are unchanged.
        row(list, 0).findViewById(R.id.iv_cabin_right).performClick();
        ring.onBackPressed();
        ring = openRingList(add).get();
        list = (ListView) ring.findViewById(R.id.lv_ring_list);
        assertEquals("1.[本地]Alpha", rowText(row(list, 0)));
        assertEquals("2.[本地]gamma", rowText(row(list, 1)));

        // A removal that is kept renumbers the rest on screen: gamma moves from 2 to 1.
        row(list, 0).findViewById(R.id.iv_cabin_right).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("1.[本地]gamma", rowText(row(list, 0)));

        ring.findViewById(R.id.tv_ok).performClick();
        assertTrue(ring.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ring).getResultCode());
        shadowOf(add).receiveResult(ringIntent, Activity.RESULT_OK, null);
        // Saving stores the alarm in MainActivity.sData and writes its rings to the provider,
        // keyed by the alarm id.
        add.findViewById(R.id.save_setting).performClick();

        long alarmId = MainActivity.sData.get(0).alarmId;
        // The query reads the rings saved for this alarm's id. It must find one row with gamma's
        // path and title and ring type 0, the type local picks are saved with.
        Cursor c = add.getContentResolver().query(
                ContentUris.withAppendedId(AlarmRingstones.AlarmRingsColumns.CONTENT_URI, alarmId),
                new String[]{"ringstone", "title", "ring_type"}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(GAMMA, c.getString(0));
        assertEquals("gamma", c.getString(1));
        assertEquals(0, c.getInt(2));
        c.close();
    }

    @Test
    public void editListAddsOnceNumbersAfterMaxRemovesByDataOrChannelAndRenumbers() {
        // The working list is numbered 1, 2, 5. Because of the gap, the next number has to come
        // from the maximum rather than from the size.
        List<RingEditItem> working = new ArrayList<RingEditItem>(
                Arrays.asList(local("a", 1), online(7, 2), local("c", 5)));
        DataRepository.setCurrentRingEditList(working);
        // A path that is already present (a) and a channel that is already present (7) add
        // nothing. d is added as 6, one past the maximum of 5.
        DataRepository.addRingToEditListBak(local("a", 0));
        DataRepository.addRingToEditListBak(online(7, 0));
        RingEditItem d = local("d", 0);
        DataRepository.addRingToEditListBak(d);
        assertEquals(6, d.no);

        // e is local but carries channel 7, and it is still added. So local items count as
        // duplicates by path and online items by channel.
        RingEditItem localWithChannel7 = local("e", 0);
        localWithChannel7.channel_id = 7;
        DataRepository.addRingToEditListBak(localWithChannel7);
        // Removing online channel 7 leaves e in place, and removing by path drops a. After the
        // copy back, c, d and e are renumbered 1, 2, 3.
        DataRepository.removeRingFromEditList(true, online(7, 0));
        DataRepository.removeRingFromEditList(true, local("a", 0));
        DataRepository.copyBakToRingEditList();
        assertEquals(Arrays.asList("c", "d", "e"), paths(working));
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(working.get(0).no, working.get(1).no, working.get(2).no));

        // Clearing drops both lists: working becomes null and the backup no longer knows c. A copy
        // afterwards leaves working null and does not fail.
        DataRepository.clearCurrentRingEdit();
        assertNull(DataRepository.getCurrentRingEditList());
        assertFalse(DataRepository.localLineInRingEditListBak("c"));
        DataRepository.copyBakToRingEditList();
        assertNull(DataRepository.getCurrentRingEditList());
    }

    @Test
    public void ringListShowsTypeOneAsOnlineAndEveryOtherTypeAsLocal() {
        // Type 2 is neither 0 nor 1, yet it is shown with the local label, like the items left at
        // their default type.
        RingEditItem other = local("x", 3);
        other.setRingType(2);
        DataRepository.setCurrentRingEditList(new ArrayList<RingEditItem>(
                Arrays.asList(online(7, 1), local("b", 2), other)));
        ListView list = (ListView) Robolectric.buildActivity(RingEditActivity.class).setup().get()
                .findViewById(R.id.lv_ring_list);
        // Each row takes its number from the item's no and its label from the item's type. The
        // online row is titled by its channel name, ch7.
        assertEquals("1.[在线]ch7", rowText(row(list, 0)));
        assertEquals("2.[本地]b", rowText(row(list, 1)));
        assertEquals("3.[本地]x", rowText(row(list, 2)));
    }

    /**
     * Inserts an audio row through the content resolver, which routes to the stub provider. The
     * title and data path are what the screens read.
     */
    private static void addTrack(String title, String path) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.TITLE, title);
        v.put(MediaStore.Audio.Media.DATA, path);
        v.put(MediaStore.Audio.Media.ARTIST, "artist");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
    }

    /**
     * Clicks the ring entry and checks that the started intent targets RingEditActivity. It then
     * builds that activity from the intent, and setup() carries it through to resumed.
     */
    private static ActivityController<RingEditActivity> openRingList(AddAlarmActivity add) {
        add.findViewById(R.id.clock_ring).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RingEditActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(RingEditActivity.class, started).setup();
    }

    /**
     * The local list fills asynchronously after setup, so the helper waits until the adapter has a
     * row. Callers can rely on rows once it returns.
     */
    private static MusicAlbumActivity openAlbum(Intent intent) {
        final MusicAlbumActivity album = Robolectric.buildActivity(MusicAlbumActivity.class, intent).setup().get();
        TestSupport.waitFor(new TestSupport.Condition() {
            @Override
            public boolean holds() {
                return ((ListView) album.findViewById(R.id.lv_local_ring)).getAdapter().getCount() > 0;
            }
        });
        return album;
    }

    /** The row view the list shows at this position, after the pending layout. */
    private static View row(ListView list, int position) {
        // Layout runs on the main looper, so it is flushed before children are read. ListView
        // holds views only for visible rows, so the child index is offset by the first visible
        // position.
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.tv_ring_title)).getText().toString();
    }

    /**
     * Adding "" turns the first CharSequence into a String, so the three parts join as text, for
     * example "1." plus the local label plus "Alpha".
     */
    private static String rowText(View row) {
        return ((TextView) row.findViewById(R.id.tv_ring_no)).getText() + ""
                + ((TextView) row.findViewById(R.id.tv_ring_type)).getText() + title(row);
    }

    private static List<String> paths(List<RingEditItem> items) {
        List<String> paths = new ArrayList<String>();
        for (RingEditItem item : items) {
            paths.add(item.data);
        }
        return paths;
    }

    /**
     * The title is the same as the data, and the ring type stays at its default, so these items
     * count as local.
     */
    private static RingEditItem local(String data, int no) {
        RingEditItem item = new RingEditItem();
        item.data = data;
        item.title = data;
        item.no = no;
        return item;
    }

    /**
     * Online items have no data path, so paths() yields null for them. They are matched by channel
     * instead.
     */
    private static RingEditItem online(int channel, int no) {
        RingEditItem item = new RingEditItem();
        item.setRingType(1);
        item.channel_id = channel;
        item.title = "ch" + channel;
        item.no = no;
        return item;
    }
}
