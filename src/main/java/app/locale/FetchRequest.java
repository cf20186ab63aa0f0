/*
 * Singleton that runs a FeedSource fetch on a new thread for each call and posts the outcome to
 * the main looper. There, deliver updates the main activity's track list, the empty view and
 * toasts. The shown text prefers the source's pending text over the generic error, so a fetch can
 * both return a list and report a message.
 */
package app.locale;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import app.cache.model.CacheEntryList;
import app.feed.source.FeedSource;
import app.player.list.TrackListAdapter;
import app.settings.MediaFileResolver;
import app.settings.MessageToast;

import com.selnemex.forel.skumbria.CustomApplication;
import com.selnemex.forel.skumbria.MusicMainActivity;
import com.selnemex.forel.skumbria.R;

/**
 * Runs a source's fetch off the UI thread and hands its list, or the source's pending text, to the
 * main activity on the UI thread. what 10 replaces the list, 11 appends the next page. A fetch that
 * throws without a pending text shows the app's error text.
 */
public class FetchRequest {
    public static FetchRequest instance;

    /**
     * Bound to the main looper, so deliver always runs on the UI thread whatever thread send is
     * called from.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public static FetchRequest getInstance() {
        if (instance == null) {
            instance = new FetchRequest();
        }
        return instance;
    }

    public void send(final FeedSource source, final int what) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CacheEntryList list = null;
                String error = null;
                try {
                    // Runs on the worker thread; an exception leaves list null.
                    list = source.fetch(FetchRequest.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    error = CustomApplication.instance.getLocalizedString(R.string.errro);
                }
                final CacheEntryList result = list;
                // The pending text is taken even after a failure, so it replaces the generic error
                // text.
                final String pending = source.takePendingText();
                final String text = pending != null ? pending : error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(result, text, what);
                    }
                });
            }
        }).start();
    }

    /**
     * A new list replaces the old one and, when it has entries, ends with the "load more" footer;
     * without entries the message shows in the empty view. A next page is appended; an empty one
     * drops the footer and the message shows as a toast.
     */
    public void deliver(CacheEntryList list, String text, int what) {
        MusicMainActivity activity = CustomApplication.instance.activity;
        // If the activity or its adapter is gone by the time the post runs, the result is dropped.
        if (activity == null || activity.trackAdapter == null) {
            return;
        }
        TrackListAdapter adapter = activity.trackAdapter;
        boolean hasEntries = list != null && !list.isEmpty();
        // Downloaded entries are marked; the resolver keeps the whole list, a next page appended.
        CacheEntryList shown = MediaFileResolver.INSTANCE.songs;
        // Runs before the adapter is touched; with what 11 the resolver appends to its own list,
        // which may be the very list the adapter shows.
        MediaFileResolver.INSTANCE.loadSongs(list, what == 11);
        // A next page arriving while no list is on screen falls through to the replace branch.
        if (what == 11 && adapter.tracks != null) {
            if (hasEntries) {
                // When the list on screen is the resolver's, the page is in it already.
                if (adapter.tracks != shown) adapter.tracks.addAll(list);
                adapter.notifyDataSetChanged();
            } else {
                adapter.clearHeaderItems();
            }
        } else {
            // headerCount 1 counts the extra footer row that the adapter adds after the tracks.
            adapter.headerCount = hasEntries ? 1 : 0;
            adapter.setTracks(hasEntries ? list : new CacheEntryList());
            if (!hasEntries && text != null) {
                activity.emptyView.setText(text);
                activity.emptyView.setVisibility(View.VISIBLE);
                // Returning here skips the toast, so an empty first page shows its message only
                // once, in the empty view.
                return;
            }
            activity.emptyView.setVisibility(View.GONE);
        }
        // Example: an empty next page with a pending text drops the footer and shows the text as a
        // toast.
        if (text != null) {
            MessageToast.makeText(activity, text, Toast.LENGTH_LONG).show();
        }
    }
}
