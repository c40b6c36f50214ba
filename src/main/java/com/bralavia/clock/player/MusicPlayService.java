package com.bralavia.clock.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the ringing screen; the ringing itself plays in AlarmNoiser's player.
 */
public class MusicPlayService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
