package app.player.list;

import app.support.AdapterNotifier;

/**
 * When run, passes code -8 and the stored position to AdapterNotifier.
 */
public class DispatchRunnable implements Runnable {
    public final TrackListAdapter loader;
    public final int position;

    public DispatchRunnable(TrackListAdapter adapter, int position) {
        this.loader = adapter;
        this.position = position;
    }

    public void run() {
        AdapterNotifier.notifyAdapter(-8, this.loader, this.position);
    }
}
