/*
 * Drives one Android MediaPlayer through a list of MusicsListEntity entries on the alarm stream,
 * and chooses the next entry by a MusicPlayMode value. preparedMusic resets the player, loads the
 * chosen entry, sets the alarm volume and starts asynchronous preparation. onPrepared then starts
 * playback, broadcasts the duration and the entry, and launches a thread that broadcasts the
 * position every second while playing. When a track ends, onCompletion picks the next index from
 * the play mode. The volatile mPlayState is shared with that thread and with the volume-ramp
 * thread.
 */
package com.bralavia.clock.player;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;

import com.bralavia.clock.activity.TurnOffAlarmActivity;
import com.bralavia.clock.common.Constants;
import com.bralavia.clock.datastore.WDAlarmManager;
import com.bralavia.clock.model.MusicsListEntity;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Registers itself for completion, error, buffering and prepared callbacks, so all four callbacks
 * below come from the single player built in initParameter.
 */
public class MusicPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener {

    /**
     * Pause between position broadcasts, in milliseconds.
     */
    private static final long SLEEP_TIME = 1000;
    private static final String LOGTAG = "MusicPlayer";
    private MediaPlayer mMediaPlayer;
    private Context mContext;

    private List<MusicsListEntity> mMusicList;
    /**
     * Index into mMusicList of the entry last prepared, or -1 before any entry has been chosen and
     * after exit or clear.
     */
    private int mCurPlayIndex;
    // 播放状态: -1 无效, 0 就绪, 1 准备中, 2 播放中, 3 暂停, 4 停止
    private volatile int mPlayState;
    /**
     * Always one of the MusicPlayMode constants, because setPlayMode ignores other values; the
     * default is list loop.
     */
    private int mPLayMode;

    private Random mRandom;

    /**
     * Notified only when order-play mode finishes the last entry.
     */
    private List<OnPlayCompletionListener> mOnPlayCompletionListeners = new ArrayList<OnPlayCompletionListener>();

    public MusicPlayer(Context context) {
        initParameter(context);
    }

    private void initParameter(Context context) {
        mContext = context;
        mMediaPlayer = new MediaPlayer();

        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);

        mMusicList = new ArrayList<MusicsListEntity>();
        mCurPlayIndex = -1;
        mPlayState = -1;
        mPLayMode = MusicPlayMode.MPM_LIST_LOOP_PLAY;



        mRandom = new Random();
        // Seeded from the clock, so random-mode order differs between runs.
        mRandom.setSeed(System.currentTimeMillis());
    }

    /**
     * 获取歌曲集合
     *
     * @return
     */
    public List<MusicsListEntity> getMusicsList() {
        return mMusicList;
    }

    /**
     * 退出播放器
     */
    public void exit() {
        // exit must be the last call on this object, because later calls use the player field it
        // sets to null.
        mMediaPlayer.reset();
        mMediaPlayer.release();
        // The position thread ends when it finds no player.
        mMediaPlayer = null;
        mMusicList.clear();
        mCurPlayIndex = -1;
        mPlayState = -1;
    }

    /**
     * 播放单个音乐
     */
    public void onlyOneMusicList(MusicsListEntity musicsListEntity) {
        // A null entry leaves the list as it was; otherwise the list becomes just this entry and
        // the state becomes ready (0), while mCurPlayIndex keeps its old value until a play call
        // sets it.
        if (musicsListEntity != null) {
            mMusicList.clear();
            mMusicList.add(musicsListEntity);
            if (mMusicList.size() == 0) {
                mPlayState = -1;
                mCurPlayIndex = -1;
            } else {
                mPlayState = 0;
            }

        }
    }

    /**
     * 清除歌曲集合
     */
    public void clear() {
        // Resets the player before emptying the list, so nothing keeps sounding from an entry that
        // is no longer listed.
        mMediaPlayer.reset();
        mMusicList.clear();
        mPlayState = -1;
        mCurPlayIndex = -1;
    }

    /**
     * 添加歌曲并将播放器状态置为就绪状态
     *
     */
    public void refreshMusicList(MusicsListEntity musicsListEntity) {
        // Appends without touching mCurPlayIndex; a null entry is ignored.
        if (musicsListEntity != null) {
            mMusicList.add(musicsListEntity);
            if (mMusicList.size() == 0) {
                mPlayState = -1;
                mCurPlayIndex = -1;
            } else {
                mPlayState = 0;
            }

        }
    }

    /**
     * 获取list集合大小
     *
     * @return
     */
    public int getMusicListCount() {
        return mMusicList == null || mMusicList.isEmpty() ? 0 : mMusicList.size();
    }

    /**
     * 获取播放状态
     *
     * @return
     */
    public int getPlayState() {
        return mPlayState;
    }

    /**
     * 播放
     */
    public void play() {
        // Always starts from the first entry; with an empty list, preparedMusic rejects index 0
        // and nothing happens.
        preparedMusic(0);
    }

    public void play(int index) {
        preparedMusic(index);
    }

    /**
     * 继续播放
     */
    public void replay() {
        // Resumes a paused track, then starts a new thread that sends the position.
        if (mPlayState == 3) {
            mMediaPlayer.start();
            mPlayState = 2;
            sendPlayCurrentPosition();
        }
    }

    /**
     * 暂停
     */
    public void pause() {
        // Has an effect only while playing (2); calls in other states are ignored.
        if (mPlayState == 2) {
            mMediaPlayer.pause();
            mPlayState = 3;
        }
    }

    /**
     * 停止播放
     */
    public void stop() {
        // Has an effect only while playing or paused; state 4 also tells the volume-ramp thread to
        // jump to the target volume and end.
        if (mPlayState == 2
                || mPlayState == 3) {
            mMediaPlayer.stop();
            mPlayState = 4;
        }
    }

    /**
     * 播放下一歌曲
     */
    public void playNext() {
        // Wraps past the end: with 3 entries, index 2 becomes 3, which reviceIndex turns into 0.
        mCurPlayIndex++;
        mCurPlayIndex = reviceIndex(mCurPlayIndex);
        Log.i("bralavia", "playnext, index: " + mCurPlayIndex
                + ", total size: " + mMusicList.size());
        preparedMusic(mCurPlayIndex);
    }

    /**
     * 播放上一首歌曲
     */
    public void playPrev() {
        // Wraps before the start: with 3 entries, index 0 becomes -1, which reviceIndex turns into
        // 2.
        mCurPlayIndex--;
        mCurPlayIndex = reviceIndex(mCurPlayIndex);
        preparedMusic(mCurPlayIndex);
    }

    /**
     * 停止并移除
     */

    public void stopAndRemoveList() {
        // Does nothing until an entry has been chosen and the list is non-empty.
        if (mCurPlayIndex < 0 || mMusicList.size() == 0) {
            return;
        }
        stop();
        mMusicList.clear();

    }

    /**
     * 拖动滚动条
     *
     * @param rate
     */
    public void seekTo(int rate) {
        // rate is a percentage of the track; for example, 50 on a 200000 ms track seeks to 100000
        // ms after clamping to 0..100.
        if (mPlayState == 2 || mPlayState == 3) {
            rate = reviceSeekValue(rate);
            int time = mMediaPlayer.getDuration();
            int curTime = (int) (rate / 100.0f * time);
            mMediaPlayer.seekTo(curTime);
        }
    }


    /**
     * 获取当前播放的歌曲位置
     *
     * @return
     */
    public int getCurPosition() {
        // Reports 0 unless a track is playing or paused, so callers never query an idle or
        // preparing player.
        return mPlayState == 2
                || mPlayState == 3 ? mMediaPlayer
                .getCurrentPosition() : 0;
    }

    /**
     * 播放中的歌曲总时长
     *
     * @return
     */
    public int getDuration() {
        // Returns 0 in the invalid, ready and preparing states (-1 to 1), before the player knows
        // a duration.
        return mPlayState < 2 ? 0 : mMediaPlayer
                .getDuration();
    }

    /**
     * 设置播放模式
     *
     * @param playMode
     */
    public void setPlayMode(int playMode) {
        // Values outside the four constants leave the current mode unchanged.
        switch (playMode) {
            case MusicPlayMode.MPM_SINGLE_LOOP_PLAY:
            case MusicPlayMode.MPM_ORDER_PLAY:
            case MusicPlayMode.MPM_LIST_LOOP_PLAY:
            case MusicPlayMode.MPM_RANDOM_PLAY:
                mPLayMode = playMode;
                break;
            default:
                break;
        }
    }

    /**
     * 获取播放模式
     *
     * @return
     */
    public int getPlayMode() {
        return mPLayMode;
    }

    /**
     * 处理音乐索引
     *
     * @param index
     * @return
     */
    private int reviceIndex(int index) {
        // Maps -1 to the last index and size to 0; with 4 entries, -1 gives 3 and 4 gives 0.
        if (index < 0) {
            index = mMusicList.size() - 1;
        }
        return index >= mMusicList.size() ? 0 : index;
    }

    /**
     * 处理拖动的值
     *
     * @param value
     * @return
     */
    private int reviceSeekValue(int value) {
        // Clamps into 0..100; for example, -5 gives 0 and 130 gives 100.
        if (value < 0) {
            value = 0;
        }
        return value > 100 ? 100 : value;
    }

    /**
     * 获取随机歌曲的索引
     *
     * @return
     */
    private int getRandomIndex() {
        int size = mMusicList.size();
        // The remainder lies between -(size-1) and size-1, so abs yields 0..size-1; for example,
        // -7 % 3 is -1, which gives 1.
        return size == 0 ? -1 : Math.abs(mRandom.nextInt() % size);
    }

    /**
     * 播放歌曲
     *
     * @param index
     */
    private void preparedMusic(int index) {
        // An out-of-range index returns quietly, which is also what stops the skip-on-failure
        // recursion after the last entry.
        if (mPLayMode == -1 || index < 0 || index >= getMusicListCount()) {
            return;
        }

        mCurPlayIndex = index;
        // MediaPlayer accepts a new data source only after reset returns it to the idle state.
        mMediaPlayer.reset();
        // The stream type must be set before preparing; the alarm stream makes the alarm volume
        // set below govern playback.
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
        String dataSource = mMusicList.get(mCurPlayIndex).getUrl();
        // 广播当前播放的歌曲
        Intent br = new Intent(TurnOffAlarmActivity.ACTION__PLAY_MUSIC_ENTITY);
        br.putExtra(TurnOffAlarmActivity.EXTRA_MUSIC_ENTITY,mMusicList.get(mCurPlayIndex));
        mContext.sendBroadcast(br);
        Log.i("bralavia", "play music: " + mMusicList.get(mCurPlayIndex).getTitle() + ", index: " + index +";dataSource="+dataSource);
        try {
            // An entry without a URL is played from the file descriptor, offset and length it
            // supplies.
            if (dataSource == null) {
                MusicsListEntity music = mMusicList.get(mCurPlayIndex);
                mMediaPlayer.setDataSource(music.getDefaultFD(), music.getDefaultOffset(), music.getDefaultLength());
            } else {
                mMediaPlayer.setDataSource(dataSource);
            }
            // Returns at once; playback starts in onPrepared, and the state stays preparing (1)
            // until then.
            mMediaPlayer.prepareAsync();
            mPlayState = 1;
            // Runs for every entry prepared, so each new track of a list sets the volume again and
            // may restart the ramp.
            ringWeakToStrong();
        } catch (Exception e) {
            e.printStackTrace();
            // An entry that cannot be opened is skipped for the next one; the last one ends here.
            preparedMusic(index + 1);
        }
    }

    /**
     * Sets the alarm stream to the configured level and, when gradual ringing is on, starts a
     * thread that raises it from 1 up to that level.
     */
    private void ringWeakToStrong() {
        final AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // The volume setting (percent of the alarm stream's range) is the level the alarm rings at.
        final int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
                * WDAlarmManager.getAlarmVolumnSet(mContext) / 100;
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);
        boolean isWeakToSound = WDAlarmManager.getAlarmGraduallyRingOnSet(mContext);
        Log.e(LOGTAG, "ringWeakToStrong volume=" + volume + ";isWeakToSound=" + isWeakToSound);
        // With a zero target or gradual ringing off, the target volume set above stays and no ramp
        // runs.
        if (volume == 0 || !isWeakToSound) {
            return;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Each step holds for 5 × 600 ms = 3 s; a target of 7 takes 7 steps, about 21 s,
                // to reach full volume.
                for (int i = 1; i <= volume; i++) {
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, i, 0);
                    for (int j = 0; j < 5; j++) {
                        // The stop state is checked every 600 ms, so stopping jumps straight to
                        // the target volume instead of leaving it low.
                        if (mPlayState == 4) {
                            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);
                            return;
                        }
                        try {
                            sleep(600);
                        } catch (InterruptedException e) {
                            // An interrupt sets the target volume but does not end the loop, which
                            // goes on stepping.
                            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.i("bralavia","mPLayMode = " + mPLayMode);
        // Also reached after a playback error, because onError returns false.
        switch (mPLayMode) {
            case MusicPlayMode.MPM_SINGLE_LOOP_PLAY:
                // Single loop prepares the same index again.
                play(mCurPlayIndex);
                break;
            case MusicPlayMode.MPM_ORDER_PLAY:
                // Order play advances until the last entry, then notifies listeners and stops.
                if (mCurPlayIndex != (mMusicList.size() - 1)) {
                    playNext();
                } else {
                    onPlayCompletion();
                    stop();
                }
                break;
            case MusicPlayMode.MPM_LIST_LOOP_PLAY:
                if (mCurPlayIndex != (mMusicList.size() - 1)) {
                    playNext();
                } else {
                    // List loop wraps from the last entry back to the first.
                    play();
                }
                break;
            case MusicPlayMode.MPM_RANDOM_PLAY:
                // Random play may pick the current entry again; with an empty list the index stays
                // out of range and preparedMusic rejects it.
                int index = getRandomIndex();
                if (index != -1) {
                    mCurPlayIndex = index;
                } else {
                    mCurPlayIndex++;
                }
                mCurPlayIndex = reviceIndex(mCurPlayIndex);
                play(mCurPlayIndex);
                break;
            default:
                break;
        }

    }

    private void onPlayCompletion() {
        // Null listeners are skipped; the size is read once before the loop.
        int n = mOnPlayCompletionListeners.size();
        for (int i = 0; i < n; i++) {
            OnPlayCompletionListener l = mOnPlayCompletionListeners.get(i);
            if (l != null) {
                l.onPlayCompletion();
            }
        }
    }

    public void addOnPlayCompletionListener(OnPlayCompletionListener onPlayCompletionListener) {
        // Uses equals, so the same listener is never added twice.
        if (!mOnPlayCompletionListeners.contains(onPlayCompletionListener)) {
            mOnPlayCompletionListeners.add(onPlayCompletionListener);
        }
    }

    public void removeOnPlayCompletionListener(OnPlayCompletionListener onPlayCompletionListener) {
        mOnPlayCompletionListeners.remove(onPlayCompletionListener);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("bralavia", "MusicPlayer\t\tonError!!!\n");
        // Returning false makes MediaPlayer call onCompletion next, so a failed track advances
        // according to the play mode.
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.i("bralavia", "second percent --> " + percent);
        // Broadcasts only partial progress; 100 percent is never sent.
        if (percent < 100) {
            Intent intent = new Intent();
            intent.setAction(Constants.ACTION_MUSIC_SECOND_PROGRESS_BROADCAST);
            intent.putExtra(Constants.KEY_MUSIC_SECOND_PROGRESS, percent);
            mContext.sendBroadcast(intent);
        }

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mMediaPlayer.start();
        // The state must be 2 before sendPlayBundle, since getDuration returns 0 below that state.
        mPlayState = 2;
        sendPlayBundle();
        sendPlayCurrentPosition();
    }

    private void sendPlayBundle() {
        Intent intent = new Intent(Constants.ACTION_MUSIC_BUNDLE_BROADCAST);
        Bundle b = new Bundle();
        b.putInt(Constants.KEY_MUSIC_TOTAL_DURATION, getDuration());
        b.putParcelable(Constants.KEY_MUSIC_PARCELABLE_DATA,
                mMusicList.get(mCurPlayIndex));
        intent.putExtras(b);
        mContext.sendBroadcast(intent);
    }

    private void sendPlayCurrentPosition() {
        new Thread() {
            @Override
            public void run() {
                Intent intent = new Intent(Constants.ACTION_MUSIC_CURRENT_PROGRESS_BROADCAST);
                // The loop also ends on pause or stop, which is why replay and onPrepared each
                // start a new thread.
                while (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    // The same intent is reused, with its position extra replaced on each pass.
                    intent.putExtra(Constants.KEY_MUSIC_CURRENT_DUTATION,
                            getCurPosition());
                    mContext.sendBroadcast(intent); // 发送广播
                    try {
                        sleep(SLEEP_TIME);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Implemented by callers that must know when order play has finished the list.
     */
    public interface OnPlayCompletionListener {
        public void onPlayCompletion();
    }
}
