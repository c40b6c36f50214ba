/*
 * Screen that switches between a local and an online ring list through a radio group. Checking the
 * online option hides the local list and starts a background fetch of the channel list. The
 * fetched list then replaces the adapter's data on the UI thread. Both the back and ok buttons
 * just close the screen.
 */
package com.bralavia.clock.view;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.torvidor.clock.R;
import com.bralavia.clock.adapter.ChannelListAdapter;
import com.bralavia.clock.bean.Result;
import com.bralavia.clock.service.PostService;

import java.util.ArrayList;

public class AlarmRingActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private RadioGroup mRingGroup;
    private Button mLocalBtn;
    private Button mOnLineBtn;
    private ListView mLocalList;
    private ListView mOnLineList;
    private ChannelListAdapter mChannelListAdatper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activiy_alarm_ring);
        initViews();
        initData();
    }

    private void initData() {
        mChannelListAdatper = new ChannelListAdapter(this, null);
        mOnLineList.setAdapter(mChannelListAdatper);
    }

    /**
     * The checked-change listener is attached before performClick, so a click that checks the
     * online button reaches onCheckedChanged and starts the first fetch. The adapter is only
     * created in initData after this. That still works because onPostExecute is posted to the main
     * thread and cannot run until onCreate has returned.
     */
    private void initViews() {
        Button back = (Button) findViewById(R.id.back);
        back.setOnClickListener(this);
        Button ok = (Button) findViewById(R.id.ok);
        ok.setOnClickListener(this);
        mLocalBtn = (Button) findViewById(R.id.local_ring_btn);
        mOnLineBtn = (Button) findViewById(R.id.online_ring_btn);
        mLocalList = (ListView) findViewById(R.id.local_ring_list);
        mOnLineList = (ListView) findViewById(R.id.online_ring_list);
        mRingGroup = (RadioGroup) findViewById(R.id.ring_radiogroup);
        mRingGroup.setOnCheckedChangeListener(this);
        
        mOnLineBtn.performClick();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            finish();
            break;
        case R.id.ok:
            doClickOk();
            break;
        default:
            break;
        }
    }

    private void doClickOk() {
        finish();
    }

    /**
     * Any checked id other than the local button counts as online. Each switch to online starts a
     * new fetch, so toggling back and forth reloads the list every time.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.local_ring_btn) {
            Log.e("PostService", "onCheckedChanged start");
            mLocalList.setVisibility(View.VISIBLE);
            mOnLineList.setVisibility(View.GONE);
        } else {
            mLocalList.setVisibility(View.GONE);
            mOnLineList.setVisibility(View.VISIBLE);
            new GetChannelListTask().execute(new String[0]);
        }
    }

    /**
     * doInBackground calls PostService off the UI thread with an empty string argument.
     * onPostExecute runs on the UI thread, casts the result data to a raw ArrayList, hands it to
     * the adapter and then asks the adapter to redraw.
     */
    private class GetChannelListTask extends AsyncTask<String,Integer, Result> {
        @Override
        protected Result doInBackground(String... params) {
            return PostService.getChannelListInfo("");
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            mChannelListAdatper.setChannelList((ArrayList) result.getData());
            mChannelListAdatper.notifyDataSetChanged();
        }
    }
}
