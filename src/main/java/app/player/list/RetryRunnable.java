/*
 * When run, passes code -56, its adapter and position to AdapterNotifier.notifyAdapter, exactly as
 * RefreshRunnable does.
 */
package app.player.list;

import app.support.AdapterNotifier;

public class RetryRunnable implements Runnable {
    public final TrackListAdapter adapter;
    public final int position;

    public RetryRunnable(TrackListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    public void run() {
        AdapterNotifier.notifyAdapter(-56, this.adapter, this.position);
    }
}
