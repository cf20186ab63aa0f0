/*
 * When run, passes code -56 with its fixed adapter and position to AdapterNotifier.notifyAdapter,
 * the same call RetryRunnable makes.
 */
package app.player.list;

import app.support.AdapterNotifier;

public class RefreshRunnable implements Runnable {
    public final TrackListAdapter adapter;
    public final int position;

    public RefreshRunnable(TrackListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    public void run() {
        AdapterNotifier.notifyAdapter(-56, this.adapter, this.position);
    }
}
