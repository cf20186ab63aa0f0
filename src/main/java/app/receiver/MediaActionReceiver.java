/*
 * Maps four custom broadcast action strings onto the shared player connection: previous, play,
 * next and shut down. Each branch checks that the player service is bound before it calls through
 * the service field. A null or unrecognised action does nothing.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnemex.forel.skumbria.CustomApplication;

public final class MediaActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            switch (action){
                // Skipping back needs both a current track and a bound service; if either is
                // missing, the broadcast is dropped.
                case "_-pr":
                    if (CustomApplication.instance.playerConnection.getCurrentTrack() != null) {
                        if (CustomApplication.instance.playerConnection.isServiceBound()) {
                            CustomApplication.instance.playerConnection.service.skipPrevious();
                        }
                    }
                    break;
                case "_-ps":
                    if (CustomApplication.instance.playerConnection.isServiceBound()) {
                        // Hands the service's own currentTrack back to playTrack on the
                        // connection; unlike the skip branches, no current-track check is made
                        // here.
                        CustomApplication.instance.playerConnection.playTrack(CustomApplication.instance.playerConnection.service.currentTrack);
                    }
                    break;
                case "_-cl":
                    // Mirrors the previous-track branch, calling skipNext instead.
                    if (CustomApplication.instance.playerConnection.getCurrentTrack() != null) {
                        if (CustomApplication.instance.playerConnection.isServiceBound()) {
                            CustomApplication.instance.playerConnection.service.skipNext();
                        }
                    }
                    break;
                // While playing, pause() runs first. The service is then shut down whenever it is
                // bound, playing or not.
                case "_-cn":
                    CustomApplication.PlayerConnection connection = CustomApplication.instance.playerConnection;
                    if (connection.isServiceBound()) {
                        if (connection.service.isPlaying()) {
                            connection.service.pause();
                        }
                        connection.service.shutdown();
                    }
                    break;
            }
        }
    }
}
