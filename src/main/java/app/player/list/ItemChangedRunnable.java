/*
 * When run, tells the adapter that one item changed, passing the payload boxed as an Integer so a
 * partial rebind can receive it.
 */
package app.player.list;

public class ItemChangedRunnable implements Runnable {
    public final TrackListAdapter adapter;
    public final int position;
    public final int payload;

    public ItemChangedRunnable(TrackListAdapter adapter, int position, int payload) {
        this.adapter = adapter;
        this.position = position;
        this.payload = payload;
    }

    public void run() {
        this.adapter.notifyItemChanged(this.position, Integer.valueOf(this.payload));
    }
}
