/*
 * Shows the alarm list, keeps it in a static list shared with other screens, and redraws it as the
 * clock ticks. onCreate binds the views and an adapter, then takes the adapter's list as sData and
 * starts a background load. The load's result replaces sData's contents, refreshes the empty-state
 * view and reschedules the next alarm. Between onResume and onPause a receiver for time ticks and
 * clock changes redraws the rows. The static getAlarm, addAlarm and deleteAlarm methods edit that
 * same list, so they work only after onCreate has set sData.
 */
package com.bralavia.clock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.torvidor.clock.R;
import com.bralavia.clock.adapter.WDAlarmListAdapter;
import com.bralavia.clock.bean.Alarm;
import com.bralavia.clock.datastore.AlarmData;
import com.bralavia.clock.datastore.WDAlarmManager;
import com.bralavia.clock.service.AlarmServiceBroadcastReciever;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends AlarmBaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String LOGTAG = "MainActivity";

    private ListView mAlarmList;
    private Button mAddBtn;
    private View mMoreSettingView;

    private WatchFaceTimer mWatchFaceTimer = null;

    private WDAlarmListAdapter mListAdapter;
    /**
     * Set in initData to the adapter's own list, so edits made through the static methods below
     * are what the list view shows after the next notifyDataSetChanged.
     */
    public static List<AlarmData> sData=null ;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Views come first because initData attaches the adapter to mAlarmList.
        initViews();
        initData();

    }

    private void initData(){
        mListAdapter=new WDAlarmListAdapter(this);
        mAlarmList.setAdapter(mListAdapter);
        mAlarmList.setOnItemClickListener(this);
        // The cast requires getDatas to return an ArrayList; any other List type would throw
        // ClassCastException here.
        sData=(ArrayList<AlarmData>) mListAdapter.getDatas();
        Log.e(LOGTAG, "initData mDatas ="+sData.size());
        // The load runs asynchronously, so sData still holds whatever the adapter started with
        // when onCreate returns.
        updateAlarmList();
    }

    private void initViews() {
        mAlarmList = (ListView) findViewById(R.id.alarmClock);
        mAddBtn = (Button) findViewById(R.id.addClock);
        mAddBtn.setOnClickListener(this);

        mMoreSettingView = findViewById(R.id.setting);
        mMoreSettingView.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateUiIfNoAlarms();
        // The field must be set before startTracking, because startTracking registers
        // mWatchFaceTimer, the outer field, rather than the receiver itself.
        mWatchFaceTimer = new WatchFaceTimer(this);
        mWatchFaceTimer.startTracking();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stopTracking unregisters the field, so the field is cleared only afterwards; a fresh
        // receiver is made on each resume.
        if (mWatchFaceTimer != null) {
            mWatchFaceTimer.stopTracking();
            mWatchFaceTimer = null;
        }
    }

    public void updateAlarmList(){
        // Each call starts a new task, and overlapping tasks each clear and refill sData in the
        // order they finish.
        new GetAlarmsAsycTask(this).execute();
    }

    /**
     * Passes the alarm itself as a Parcelable under "alarm"; a null alarm starts the screen with
     * no extras.
     */
    public void gotoAddAlarmActivity(Alarm alarm) {
        Intent it = new Intent(this, AddAlarmActivity.class);
        if (null != alarm) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("alarm", alarm);
            it.putExtras(bundle);
        }
        startActivity(it);
    }

    public void gotoAddAlarmActivity(long alarmId) {
        Intent it = new Intent(this, AddAlarmActivity.class);
        it.putExtra(AddAlarmActivity.KEY_ALARM_ID, alarmId);
        startActivity(it);
    }
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.setting:
                gotoMoreSetting();
                break;
            case R.id.addClock:
                // The add button passes -1 rather than the id of an existing alarm.
                gotoAddAlarmActivity(-1L);
                break;

            default:
                break;
        }
    }
    private void test(){
        AlarmData ad = new AlarmData();
        ad.alarmSound = Uri
                .parse("file:///storage/emulated/0/baidu/SearchBox/downloads/彩虹背后-海鸣威.mp3");
        ad.alarmVolume = 75;
        ad.enableFadeIn = false;
        ad.hasVibration = true;
        ad.minutesForFadeIn = 1;
        ad.name = "test";
        ad.onOff = true;
        ad.setTime(new Date(System.currentTimeMillis()+1*60*1000));
        ArrayList<Integer> repeats=new ArrayList<Integer>();
        repeats.add(0);
        ad.setRepeats(repeats);
        WDAlarmManager.AddNewAlarm(this, ad);
        WDAlarmManager.SetNextAlarm(this);
    }
    private void gotoMoreSetting() {
        Intent it = new Intent();
        it.setClass(this, MoreSettingActivity.class);
        startActivity(it);
    }

    /**
     * Sends an explicit broadcast to AlarmServiceBroadcastReciever with no receiver permission.
     */
    public void callMathAlarmScheduleService() {
        Intent mathAlarmServiceIntent = new Intent(this,
                AlarmServiceBroadcastReciever.class);
        sendBroadcast(mathAlarmServiceIntent, null);
    }

    /**
     * Static with a weak reference, so a task that is still running does not keep a finished
     * activity alive.
     */
    private static class GetAlarmsAsycTask extends
            AsyncTask<Void, Void, List<AlarmData>> {

        private final WeakReference<MainActivity> weakActivity;

        public GetAlarmsAsycTask(MainActivity act) {
            weakActivity = new WeakReference<MainActivity>(act);
        }

        @Override
        protected List<AlarmData> doInBackground(Void... params) {
            // Runs off the UI thread; the list is only returned here and is applied to sData in
            // onPostExecute.
            List<AlarmData> data=WDAlarmManager.getAlarms();
            Log.e(LOGTAG, "doInBackground mDatas ="+data.size());
            return data;
        }

        @Override
        protected void onPostExecute(List<AlarmData> data) {
            // Contents are replaced in place rather than reassigning sData, so the adapter's
            // reference to the same list stays valid. This runs on the UI thread, as the list view
            // reads sData there.
            sData.clear();
            sData.addAll(data);
            // If the activity is gone, sData is still refilled, but the UI refresh and next-alarm
            // scheduling are skipped.
            MainActivity act = weakActivity.get();
            if (null != act) {
                act.updateUiIfNoAlarms();
                WDAlarmManager.SetNextAlarm(act.getApplicationContext());
            }
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Log.e("WediClock", "onItemClick start position="+position);
        // The position indexes sData directly, so this assumes the rows are in sData's order; the
        // editor is then opened by id, not by passing the object.
        AlarmData ad = sData.get(position);
        gotoAddAlarmActivity(ad.alarmId);
    }

    private void updateUiIfNoAlarms() {
        mListAdapter.notifyDataSetChanged();
        if (sData.size() > 0) {
            mAlarmList.setVisibility(View.VISIBLE);
            findViewById(android.R.id.empty).setVisibility(View.GONE);
        } else {
            mAlarmList.setVisibility(View.GONE);
            findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Listens for minute ticks, manual time changes and time zone changes, since any of these can
     * change how the alarm rows read.
     */
    class WatchFaceTimer extends BroadcastReceiver {

        private final WeakReference<MainActivity> weakActivity;

        public WatchFaceTimer(MainActivity act) {
            weakActivity = new WeakReference<MainActivity>(act);
        }

        public void startTracking() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            MainActivity activity = weakActivity.get();
            activity.registerReceiver(mWatchFaceTimer, filter);
        }

        public void stopTracking() {
            Log.i("bralavia", "stopTracking mesg");
            MainActivity activity = weakActivity.get();
            activity.unregisterReceiver(mWatchFaceTimer);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // refreshUI notifies the adapter only when it holds at least one alarm, so an empty
            // list is left as is.
            weakActivity.get().refreshUI();
        }

    }

    public void refreshUI() {
        if (mListAdapter.getDatas().size() > 0) {
            mListAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Returns the alarm with the given id, or null if there is none.
     */
    public static AlarmData getAlarm(long alarmId){
        // Linear scan; null entries are skipped and the first alarm with a matching id wins.
        for (AlarmData ad:sData){
            if (ad!=null){
                if (ad.alarmId==alarmId){
                    return ad;
                }
            }
        }
        return  null;
    }

    public static void addAlarm(AlarmData alarm){
        // Appends without checking for a duplicate id; the list view shows the new alarm only
        // after the adapter is notified.
        sData.add(alarm);
    }

    public static void deleteAlarm(long alarmId){
        int len=sData.size();
        // Removes only the first match. The break is required: with three alarms, removing index 1
        // shrinks the list to two, and continuing to i = 2 against the stale len would throw
        // IndexOutOfBoundsException.
        for (int i=0;i<len;i++){
            AlarmData ad=sData.get(i);
            if (ad!=null){
                if (ad.alarmId==alarmId){
                    sData.remove(i);
                    break;
                }
            }
        }
    }

}
