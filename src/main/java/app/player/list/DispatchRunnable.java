/*
 * Deferred call: when run, it passes code -8, its adapter and its position to
 * AdapterNotifier.notifyAdapter; both values are fixed at construction.
 */
package app.player.list;

import app.support.AdapterNotifier;

public class DispatchRunnable implements Runnable {
    public final TrackListAdapter adapter;
    public final int position;

    public DispatchRunnable(TrackListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    public void run() {
        AdapterNotifier.notifyAdapter(-8, this.adapter, this.position);
    }
}
