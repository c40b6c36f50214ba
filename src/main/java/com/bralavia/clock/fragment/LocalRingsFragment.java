/*
 * Lists audio tracks from the device's media store through a loader, lets the user preview one
 * track at a time on the shared music player, and adds tracks to or removes them from the ring
 * edit list in DataRepository. The adapter and the player listener are set up in the constructor,
 * the list is bound in onCreateView, and the load starts in onActivityCreated; each load result
 * replaces the adapter data. A storage receiver is registered in onResume and unregistered in
 * onPause: it empties the list when storage goes away and reloads it when storage is mounted.
 * mCurrentPlayingPosition ties player stop events back to the playing flag of the row that was
 * started, so its play checkbox resets.
 */
package com.bralavia.clock.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.torvidor.clock.R;
import com.bralavia.clock.BralaviaApplication;
import com.bralavia.clock.adapter.LocalRingListViewAdapter;
import com.bralavia.clock.datastore.DataRepository;
import com.bralavia.clock.loader.MusicRetrieveLoader;
import com.bralavia.clock.model.MusicsListEntity;
import com.bralavia.clock.model.RingEditItem;
import com.bralavia.clock.model.TrackInfo;
import com.bralavia.clock.player.MusicPlayer;
import com.bralavia.clock.util.ProgressBarUtils;

import java.util.ArrayList;
import java.util.List;

public class LocalRingsFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<TrackInfo>>,
        LocalRingListViewAdapter.OnClickViewListener {

    private ListView mListView;
    private LocalRingListViewAdapter mLocalRingListViewAdapter = null;
    private MusicPlayer mMusicPlayer = null;

    // 当遇到异常时，重置列表中的铃声列表
    private BroadcastReceiver mExternalStorageReceiver = new BroadcastReceiver() {
        // Eject, removed and bad-removal empty the adapter's list in place, because its file paths
        // can no longer be played. Mounted restarts loader 0, so onCreateLoader runs again and a
        // new query fills the list.
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)
                    || intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED)
                    || intent.getAction().equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
                mLocalRingListViewAdapter.getDatas().clear();
                mLocalRingListViewAdapter.notifyDataSetChanged();
                Toast.makeText(getActivity(), R.string.sdcard_cannot_use, Toast.LENGTH_SHORT).show();
            } else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
                getLoaderManager().restartLoader(0, null, LocalRingsFragment.this);
            }
        }
    };

    /**
     * 当目前音乐播放完成后，会触发此监听器
     */
    private MusicPlayer.OnPlayCompletionListener mOnPlayCompletionListener = new MusicPlayer.OnPlayCompletionListener() {
        @Override
        public void onPlayCompletion() {
            // Playback reached its end, so the same stop path as a manual stop is used to clear
            // the row's playing flag.
            stopMusic();
        }
    };

    private Context mContext;

    // 用于记录当前播放的音乐的位置,令其在停止音乐后，自动将其playing设为false;
    private int mCurrentPlayingPosition = -1;

    /**
     * Used when the system restores the fragment, with the application context in place of the
     * activity.
     */
    public LocalRingsFragment() {
        // Delegates so that both construction paths share the same adapter and player setup.
        this(BralaviaApplication.appContext);
    }

    /**
     * The adapter is created here rather than in onCreateView, so it already exists when the view
     * binds to it and when the receiver or loader callbacks touch it. The completion listener is
     * added once per instance and removed in onDestroy.
     */
    public LocalRingsFragment(Context context) {
		mContext = context;

		mLocalRingListViewAdapter = new LocalRingListViewAdapter(context);
		mLocalRingListViewAdapter.setOnClickViewListener(this);

		mMusicPlayer = BralaviaApplication.getMusicPlayer();
		mMusicPlayer.addOnPlayCompletionListener(mOnPlayCompletionListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_local_ring, container, false);
        mListView = (ListView) v.findViewById(R.id.lv_local_ring);
        mListView.setAdapter(mLocalRingListViewAdapter);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The same id 0 is used by restartLoader in the storage receiver, so a remount replaces
        // this loader rather than adding a second one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen stops any preview, and stopMusic resets the playing row's checkbox.
        stopMusic();

        // This pairs with the registration in onResume; each resume registers the receiver once,
        // and each pause removes it.
        getActivity().unregisterReceiver(mExternalStorageReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Hides the spinner in case a load was still running when the fragment went away.
        ProgressBarUtils.hideProgressBar();

        mMusicPlayer.removeOnPlayCompletionListener(mOnPlayCompletionListener);
    }

    @Override
    public Loader<List<TrackInfo>> onCreateLoader(int id, Bundle args) {
        Log.e("bralavia", "LocalRingsFragment: onCreateLoader");
        // This spinner is hidden again in onLoadFinished.
        ProgressBarUtils.showProgressBar(getActivity());

        // SQL selection on the file path that leaves out any audio file whose path ends in .wd.
        String select = MediaStore.Audio.Media.DATA + " not like '%.wd' ";

        return new MusicRetrieveLoader(getActivity(), select, null,MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
    }

    @Override
    public void onLoadFinished(Loader<List<TrackInfo>> loader, List<TrackInfo> data) {
        Log.e("bralavia", "LocalRingsFragment: onLoadFinished");
        ProgressBarUtils.hideProgressBar();
        // A null result becomes an empty list, so the adapter never holds null and
        // getDatas().size() in the click handlers stays valid.
        List<TrackInfo> list = data == null ? new ArrayList<TrackInfo>() : data;
        mLocalRingListViewAdapter.setDatas(list);
        mLocalRingListViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<TrackInfo>> loader) {
        Log.e("bralavia", "LocalRingsFragment: onLoaderReset getActivity()="+getActivity());
        // The adapter keeps its current rows here; only the spinner is shown while a new load is
        // pending.
        ProgressBarUtils.showProgressBar(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        startWatchingExternalStorage();
    }

    private void startWatchingExternalStorage() {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);// SD卡被插入,依赖它需要配置<data android:scheme="file"/>
        iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);// SD卡被移除
        iFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);// 插着SD卡时被移除
        iFilter.addAction(Intent.ACTION_MEDIA_EJECT);// 物理移除SD卡
        iFilter.setPriority(1000);
        iFilter.addDataScheme("file");
        // Priority and the file data scheme must both be set before registration, because the
        // filter is read when the receiver is registered.
        getActivity().registerReceiver(mExternalStorageReceiver, iFilter);
    }

    /**
     * 停止音乐，并且改变播放按钮状态。
     */
    public void stopMusic() {
        // The bounds check covers a list that was emptied by storage removal. In that case only
        // playback stops, and mCurrentPlayingPosition keeps its old value.
        mMusicPlayer.stopAndRemoveList();
        if (mCurrentPlayingPosition >= 0
                && mCurrentPlayingPosition < mLocalRingListViewAdapter.getDatas().size()) {
            final TrackInfo musicInfoItem = mLocalRingListViewAdapter.getDatas().get(mCurrentPlayingPosition);
            musicInfoItem.playing = false;
            mLocalRingListViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only one row is flagged as playing at a time: the previous row's flag is cleared, the tapped
     * row takes the checkbox state, and playback always stops before anything new starts. For
     * example, with row 2 playing, tapping row 5 clears row 2, marks row 5 and plays it. Tapping
     * row 5 again unchecks it, which stops playback and starts nothing.
     */
    public void onClickSpeaker(int position, boolean checked) {
        List<TrackInfo> list = mLocalRingListViewAdapter.getDatas();

        if (mCurrentPlayingPosition >= 0 && mCurrentPlayingPosition < list.size()) {
            final TrackInfo trackInfo = list.get(mCurrentPlayingPosition);
            trackInfo.playing = false;
        }

        final TrackInfo trackInfo = list.get(position);
        trackInfo.playing = checked;
        mLocalRingListViewAdapter.notifyDataSetChanged();
        mCurrentPlayingPosition = position;

        mMusicPlayer.stopAndRemoveList();
        Log.i("test", "audio path: " + list.get(position).data);
        if (checked) {
			// The player is given a one-entry list holding this track's file path and artist, so
			// only this track plays.
			MusicsListEntity mle = new MusicsListEntity();
			mle.setUrl(list.get(position).data);
			mle.setArtist(list.get(position).artist);
			mMusicPlayer.onlyOneMusicList(mle);
			mMusicPlayer.play();
		}
    }

    /**
     * Toggles the tapped local track in the ring edit list. Local entries use ring type 0 and are
     * looked up by file path, so the same file is never added twice. The adapter refresh lets the
     * row show its new state.
     */
    public void onClickPlus(int position) {
        final TrackInfo trackInfo = mLocalRingListViewAdapter.getDatas().get(position);

        RingEditItem ri = new RingEditItem();
        ri.setRingType(0);
        ri.data = trackInfo.data;
        ri.title = trackInfo.title;
        ri.singer = trackInfo.artist;

        boolean inQueue = DataRepository.localLineInRingEditListBak(trackInfo.data);
        if (inQueue) {// 如果存在，就删除之
            DataRepository.removeRingFromEditList(true, ri);
        } else {
            DataRepository.addRingToEditListBak(ri);
        }
        mLocalRingListViewAdapter.notifyDataSetChanged();
    }
}
