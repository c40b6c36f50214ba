/*
 * Base activity that calls the matching UMengUtils hook on each resume and pause, after the
 * framework's own handling.
 */
package com.bralavia.clock.activity;

import android.app.Activity;

import com.bralavia.clock.util.UMengUtils;

public class AlarmBaseActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        UMengUtils.uMengAgentResume(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        UMengUtils.uMengAgentPause(this);
    }
}
