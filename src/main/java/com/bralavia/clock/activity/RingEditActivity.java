/*
 * Edits the ring list held by DataRepository, reloading it into the adapter on every onStart so
 * that rings added in MusicAlbumActivity show up on return. Cancel and the system back key clear
 * the pending edit and report RESULT_CANCELED. OK reports RESULT_OK and leaves the edit in
 * DataRepository.
 */
package com.bralavia.clock.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.torvidor.clock.R;
import com.bralavia.clock.adapter.RingEditListViewAdapter;
import com.bralavia.clock.datastore.DataRepository;
import com.bralavia.clock.model.RingEditItem;

import java.util.List;

public class RingEditActivity extends AlarmBaseActivity implements View.OnClickListener {
    private ListView mListView;
    private RingEditListViewAdapter mRingEditListViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ring_edit);

        mListView = (ListView)findViewById(R.id.lv_ring_list);

        mRingEditListViewAdapter = new RingEditListViewAdapter(this);
        mListView.setAdapter(mRingEditListViewAdapter);

        bindListeners();
    }

    private void bindListeners() {
        View v = null;
        v = findViewById(R.id.iv_ring_add_more);
        v.setOnClickListener(this);

        v = findViewById(R.id.tv_back);
        v.setOnClickListener(this);

        v = findViewById(R.id.tv_ok);
        v.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reading the list in onStart rather than onCreate picks up changes made while
        // MusicAlbumActivity was on top.
        List<RingEditItem> data = DataRepository.getCurrentRingEditList();
        Log.e("myweidi", "AddAlarmActivity setRingstones data.size="+data.size());
        mRingEditListViewAdapter.setDatas(data);
        mRingEditListViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_back:
            doBack();
            break;

        case R.id.tv_ok:
            doOk();
            break;

        case R.id.iv_ring_add_more:
            doRingAddMore();
            break;

        default:
            break;
        }
    }

    private void doRingAddMore() {
        Intent intent = new Intent(this, MusicAlbumActivity.class);
        startActivity(intent);
    }

    private void doBack() {
        setResult(Activity.RESULT_CANCELED);
        // Clearing here discards every change made in this session, including rings that were just
        // added.
        DataRepository.clearCurrentRingEdit();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Routed through doBack so that the system back key also discards the edit instead of just
        // finishing.
        doBack();
    }

    private void doOk() {
        // Nothing is cleared here, so the edited list stays in DataRepository after this screen
        // closes.
        setResult(Activity.RESULT_OK);
        finish();
    }
}
