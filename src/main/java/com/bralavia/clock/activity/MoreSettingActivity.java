/*
 * Edits three global alarm preferences (gradual ring, volume and snooze interval) and saves each
 * one through WDAlarmManager as soon as it changes. initData reads the stored values first, and
 * initViews then applies them to the toggle views, the seek bar and the radio group, so the order
 * in onCreate matters. The seek bar saves on every progress change and hands the value to a
 * Handler that updates the percent label. The radio group maps each button's tag to an interval.
 */
package com.bralavia.clock.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvidor.clock.R;
import com.bralavia.clock.datastore.WDAlarmManager;

public class MoreSettingActivity extends AlarmBaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener{

    private final static String LOGTAG = "MoreSettingActivity";

    private final static int SEEKBAR_CHANGE_MSG = 1;

    private View mOpenSoundStrong;
    private View mCloseSoundStrong;
    private RadioGroup mSnoozeRadioGroup;
    private SeekBar mSoundSeekBar;
    private TextView mSoundValueView;

    /**
     * These defaults are replaced in initData before any view reads them.
     */
    private int mSnoozeVal = 5;
    private int mVolumeVal = 50;
    private boolean mSoundStrong = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_setting);
        initData();
        initViews();
    }

    private void initData(){
        mSoundStrong = WDAlarmManager.getAlarmGraduallyRingOnSet(this);
        mVolumeVal = WDAlarmManager.getAlarmVolumnSet(this);
        mSnoozeVal = WDAlarmManager.getAlarmSnoozeIntervalMinuteSet(this);
    }

    private void initViews(){
        View titleBackView = findViewById(R.id.back);
        titleBackView.setOnClickListener(this);
        mOpenSoundStrong = findViewById(R.id.openSoundStronger);
        mOpenSoundStrong.setOnClickListener(this);
        mCloseSoundStrong = findViewById(R.id.closeSoundStronger);
        mCloseSoundStrong.setOnClickListener(this);
        // Also saves the loaded value again, because soundStrong always writes to WDAlarmManager.
        soundStrong(mSoundStrong);

        mSoundSeekBar =(SeekBar) findViewById(R.id.sound_seekbar) ;
        // The listener is attached before setProgress, so a stored volume that differs from the
        // bar's current progress is saved again through onProgressChanged.
        mSoundSeekBar.setOnSeekBarChangeListener(mSeekbarChangeListener)  ;
        mSoundValueView=(TextView)findViewById(R.id.sound_seekbar_value) ;
        // SeekBar reports only real changes, so the percent label is filled in here as well.
        mSoundSeekBar.setProgress(mVolumeVal);
        updateSeekBarValue(mVolumeVal);

        mSnoozeRadioGroup = (RadioGroup) findViewById(R.id.sleep_group) ;
        /** initialize checked radio button */
        SparseIntArray radioGroupMap = new SparseIntArray();
        for(int i=0;i<mSnoozeRadioGroup.getChildCount();i++){
            View view =mSnoozeRadioGroup.getChildAt(i);
            // Each child's tag must be a numeric string, or this line throws; a tag of "10" maps
            // 10 to that button's id.
            radioGroupMap.put(Integer.valueOf((String)view.getTag()), view.getId());
        }
        // SparseIntArray.get returns 0 when no button's tag equals the stored interval.
        mSnoozeRadioGroup.check(radioGroupMap.get(mSnoozeVal));
        // Attached after check, so setting the initial selection does not trigger a save.
        mSnoozeRadioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.back:
                gotoBack();
                break;
            case R.id.openSoundStronger:
                // The "open" view is shown while the setting is on, so tapping it turns the
                // setting off, and tapping the "close" view turns it back on.
                soundStrong(false);
                break;
            case R.id.closeSoundStronger:
                soundStrong(true);
                break;
            default:
                break;
        }
    }


    private void soundStrong(boolean flag){
        mSoundStrong = flag;
        if (flag){
            mCloseSoundStrong.setVisibility(View.GONE);
            mOpenSoundStrong.setVisibility(View.VISIBLE);
        }else {
            mCloseSoundStrong.setVisibility(View.VISIBLE);
            mOpenSoundStrong.setVisibility(View.GONE);
        }


        Log.i("bralavia", "set gradually ring on: " + flag);
        WDAlarmManager.saveAlarmGraduallyRingOnSet(this, flag);
    }

    private void gotoBack(){
        finish();
    }

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity, which is the UI thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
            case SEEKBAR_CHANGE_MSG:
                updateSeekBarValue((Integer)msg.obj);
                break;
            default:
                break;
            }
        }

    };

    private void updateSeekBarValue(int percent){
        // Also stores the percent in mVolumeVal; a progress of 75 shows "75" followed by the
        // percent_symbol string.
        mVolumeVal = percent;
        String value = percent+"";
        value += getString(R.string.percent_symbol);
        mSoundValueView.setText(value);
    }

    private SeekBar.OnSeekBarChangeListener mSeekbarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Log.e(LOGTAG,"onProgressChanged progress="+progress);

            Log.i("bralavia", "set volumn: " + progress);
            // Saves on every change, whether it comes from the user or from setProgress, not only
            // when tracking stops.
            WDAlarmManager.saveAlarmVolumnSet(MoreSettingActivity.this, progress);

            mHandler.sendMessage(mHandler.obtainMessage(SEEKBAR_CHANGE_MSG, progress));
        }
    };


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        RadioButton selRadioBtn = (RadioButton)group.findViewById(checkedId);
        // The newly checked button's tag is parsed the same way as in initViews, so a button
        // tagged "15" saves 15.
        mSnoozeVal = Integer.valueOf((String)selRadioBtn.getTag());


        Log.i("bralavia", "set snooze interval: "+mSnoozeVal);
        WDAlarmManager.saveAlarmSnoozeIntervalMinuteSet(this, mSnoozeVal);
    }

}
