/*
 * Settings screen for three alarm preferences: a louder-sound toggle, a volume percentage and a
 * snooze interval. Values are read from the default SharedPreferences before the views are built
 * and shown in the widgets. Fields are updated as the user changes them and written back together
 * in onPause. Seek bar changes reach the volume field through a Handler message rather than
 * directly.
 */
package com.bralavia.clock.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvidor.clock.R;
import com.bralavia.clock.common.Constants;

import java.util.HashMap;
import java.util.Map;

public class MoreSettingActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private static final String LOGTAG = "MoreSettingActivity";
    private RadioGroup mSnoozeRadioGroup;
    private int mSnoozeVal = 5;
    private int mVolumeVal = 50;
    private boolean mSoundStrong = true;
    private View mOpenSoundStrong;
    private View mCloseSoundStrong;
    private SeekBar mSoundSeekBar;
    private TextView mSoundValueView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_setting);
        // initData must run first, because initViews pushes the loaded fields into the toggle, the
        // seek bar and the radio group.
        initData();
        initViews();
    }

    /**
     * Each read uses the field's initial value as its default, so a first run gives louder sound
     * on, volume 50 and snooze 5.
     */
    private void initData() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        mSoundStrong = pref.getBoolean(Constants.PREF_SOUND_STRONG, mSoundStrong);
        mVolumeVal = pref.getInt(Constants.PREF_VOLUME_CONTROL, mVolumeVal);
        mSnoozeVal = pref.getInt(Constants.PREF_SNOOZE_INTERVAL, mSnoozeVal);
    }

    private void initViews() {
        View titleBackView = findViewById(R.id.back);
        titleBackView.setOnClickListener(this);

        mOpenSoundStrong = findViewById(R.id.openSoundStronger);
        mOpenSoundStrong.setOnClickListener(this);
        mCloseSoundStrong = findViewById(R.id.closeSoundStronger);
        mCloseSoundStrong.setOnClickListener(this);

        soundStrong(mSoundStrong);

        mSoundSeekBar = (SeekBar) findViewById(R.id.sound_seekbar);
        mSoundSeekBar.setOnSeekBarChangeListener(mSeekbarChangeListener);
        mSoundValueView = (TextView) findViewById(R.id.sound_seekbar_value);

        // The progress is set after the listener is registered, so the resulting progress callback
        // fills the percentage label and mVolumeVal through the Handler.
        mSoundSeekBar.setProgress(mVolumeVal);

        mSnoozeRadioGroup = (RadioGroup) findViewById(R.id.sleep_group);
        mSnoozeRadioGroup.setOnCheckedChangeListener(this);
        Map<Integer, Integer> radioGroupMap = new HashMap<Integer, Integer>();
        // Maps each child's tag, parsed as an integer, to its view id, so every child must carry a
        // numeric string tag or Integer.valueOf throws. For example, a button tagged "5" lets a
        // stored interval of 5 select it.
        for (int i = 0; i < mSnoozeRadioGroup.getChildCount(); i++) {
            View view = mSnoozeRadioGroup.getChildAt(i);
            radioGroupMap.put(Integer.valueOf((String) view.getTag()), view.getId());
        }
        // The stored interval must match some child's tag, otherwise get returns null and unboxing
        // throws. check also fires onCheckedChanged, which writes the same value back into
        // mSnoozeVal.
        mSnoozeRadioGroup.check(radioGroupMap.get(mSnoozeVal).intValue());
    }

    @Override
    protected void onPause() {
        // Saved whenever the screen leaves the foreground, which comes before a process kill.
        // commit writes them synchronously.
        saveSettings();
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            gotoBack();
            break;
        case R.id.openSoundStronger:
            soundStrong(false);
            break;
        case R.id.closeSoundStronger:
            soundStrong(true);
            break;
        default:
            break;
        }
    }

    /**
     * When flag is true the open view is shown and the close view hidden. Clicking the visible
     * open view calls this with false, which swaps them, so the two views act as a single toggle
     * whose visible half reflects mSoundStrong.
     */
    private void soundStrong(boolean flag) {
        mSoundStrong = flag;
        if (flag) {
            mCloseSoundStrong.setVisibility(View.GONE);
            mOpenSoundStrong.setVisibility(View.VISIBLE);
        } else {
            mCloseSoundStrong.setVisibility(View.VISIBLE);
            mOpenSoundStrong.setVisibility(View.GONE);
        }
    }

    private void gotoBack() {
        finish();
    }

    private void saveSettings() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(Constants.PREF_SOUND_STRONG, mSoundStrong);
        edit.putInt(Constants.PREF_VOLUME_CONTROL, mVolumeVal);
        edit.putInt(Constants.PREF_SNOOZE_INTERVAL, mSnoozeVal);

        edit.commit();
    }

    private static final int SEEKBAR_CHANGE_MSG = 1;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case SEEKBAR_CHANGE_MSG:
                updateSeekBarValue((Integer) msg.obj);
                break;
            default:
                break;
            }
        };
    };

    private SeekBar.OnSeekBarChangeListener mSeekbarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Log.e(LOGTAG, "onProgressChanged progress=" + progress);
            mHandler.sendMessage(mHandler.obtainMessage(SEEKBAR_CHANGE_MSG, Integer.valueOf(progress)));
        }
    };

    /**
     * Stores the progress as the volume and shows it with the percent string appended; for
     * example, 50 becomes "50" followed by R.string.percent_symbol.
     */
    private void updateSeekBarValue(int percent) {
        mVolumeVal = percent;
        String value = percent + "";
        value += getString(R.string.percent_symbol);
        mSoundValueView.setText(value);
    }

    /**
     * Reads the checked button's string tag as the new interval; the value is only persisted in
     * onPause.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        RadioButton selRadioBtn = (RadioButton) group.findViewById(checkedId);
        mSnoozeVal = Integer.valueOf((String) selRadioBtn.getTag());
    }
}
