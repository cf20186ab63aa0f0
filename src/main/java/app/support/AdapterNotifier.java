/*
 * Static helpers with no state: one asks a TrackListAdapter to rebind a single row with the code
 * as its change payload, and two start StringBuilders from given text.
 */
package app.support;

import app.player.list.TrackListAdapter;

/**
 * Small helpers shared by the list runnables and the service.
 */
public final class AdapterNotifier {
    private AdapterNotifier() {
    }

    /**
     * Rebinds one row, passing the code as the change payload.
     */
    public static void notifyAdapter(int code, TrackListAdapter adapter, int position) {
        // RecyclerView's payload form of notifyItemChanged rebinds only that row and hands it the
        // code, e.g. code 42 for row 3.
        adapter.notifyItemChanged(position, code);
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder joinPath(String first, String second) {
        return new StringBuilder(first).append(second);
    }
}
