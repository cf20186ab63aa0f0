/*
 * Pauses playback through the application's shared player connection when a received broadcast's
 * integer "state" extra is 0 and something is playing.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnemex.forel.skumbria.CustomApplication;

public class HeadsetReceiver extends BroadcastReceiver {

    public Context context;

    public HeadsetReceiver(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the extra reads as 0 and so also pauses.
        int state = intent.getIntExtra("state", 0);
        if (CustomApplication.instance.playerConnection.isPlaying() && state == 0) {
            CustomApplication.instance.playerConnection.pause();
        }
    }
}
