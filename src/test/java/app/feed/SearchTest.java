/*
 * Robolectric tests that drive the main activity through its source picker, tab grid, search box,
 * filter buttons and list footer, then check the shared SourceFactory, the saved preferences, the
 * track adapter and the visible views. Every test starts and ends with the SourceFactory and
 * AppPreferences singletons cleared, so the activity builds fresh ones. Fetches run off the main
 * thread, so the tests poll with waitFor, which also advances the main looper so that posted
 * results and layouts are applied. The paged test installs a small FeedSource subclass and a local
 * HTTP server, so list rows and the art requests they cause can be observed.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.cache.model.CacheEntry;
import app.cache.model.CacheEntryList;
import app.feed.source.FeedSource;
import app.feed.source.SourceFactory;
import app.feed.source.impl.TrackListLoader;
import app.locale.AppPreferences;
import app.locale.FetchRequest;
import app.locale.LocaleStrings;
import app.net.request.DefaultSource;

import com.selnemex.forel.skumbria.MusicMainActivity;
import com.selnemex.forel.skumbria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.view.GravityCompat;

import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.server.LocalMediaServer;

/**
 * Job 2: the source picker switches the source. Job 3: a tab tap, a filter button, a submitted
 * query and the "load more" footer each run the current source's update and FetchRequest; the list
 * or the source's message reaches the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Rebuilt for every test by start.
     */
    private MusicMainActivity main;
    private LocalMediaServer server;

    @After
    public void stop() {
        // Only the paged test opens a server, so the field is usually null here.
        if (server != null) server.close();
        // Clearing both singletons keeps a source or preference set from one test out of the next.
        SourceFactory.instance = null;
        AppPreferences.instance = null;
    }

    @Before
    public void start() {
        // Cleared before the activity is built, so its setup creates the factory and preferences
        // anew.
        SourceFactory.instance = null;
        AppPreferences.instance = null;
        // setup() takes the activity through create, start and resume, so its views and adapters
        // exist before any test step.
        main = Robolectric.buildActivity(MusicMainActivity.class).setup().get();
    }

    /**
     * The source names are hidden (blank, so setModes would make both slots the fallback loader):
     * the two sources are installed in the factory's slots with their blank names. Picking the
     * second one (kind 4) saves "ays", empties the list, shows the new source's tabs and locks
     * the drawer.
     */
    @Test
    public void pickerSwitchesToTheKind4Source() throws Exception {
        SourceFactory sources = SourceFactory.getInstance();
        // Index 0 keeps the source the activity already uses, and a DefaultSource takes index 1.
        sources.feedSources = new FeedSource[]{sources.getSource(), new DefaultSource()};
        sources.feedSourceNames = new String[]{LocaleStrings.getInstance().localeText102,
                LocaleStrings.getInstance().localeText101};
        // Preconditions: the first source is selected, its tab grid has letters and the drawer is
        // open to swipes, so the later assertions show what the pick changed.
        assertEquals(0, sources.index);
        assertTrue(main.searchModeAdapter.letters.length > 0);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, main.drawerLayout.getDrawerLockMode(GravityCompat.START));
        // One row in a visible list lets the test see the pick clear it.
        CacheEntryList old = new CacheEntryList();
        old.add(new CacheEntry(3, "old", "old", ""));
        main.trackAdapter.setTracks(old);
        main.trackList.setVisibility(View.VISIBLE);

        main.sourcePicker.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 1 (id 1) picks the second source.
        dialog.getListView().performItemClick(null, 1, 1);
        // Drains posted main-thread work so the switch's view changes are applied before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals(1, SourceFactory.getInstance().index);
        assertTrue(SourceFactory.getInstance().getSource() instanceof DefaultSource);
        // The -1 default tells a missing key apart from a saved index of 0.
        assertEquals(1, main.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).getInt("ays", -1));
        assertEquals(0, main.trackAdapter.tracks.size());
        assertEquals(0, main.searchModeAdapter.letters.length);
        assertEquals(View.GONE, main.trackList.getVisibility());
        assertEquals(View.VISIBLE, main.extraSearchHolder.getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, main.drawerLayout.getDrawerLockMode(GravityCompat.START));
    }

    /** Waits for the fetch thread, running the main looper (and its layout frames) meanwhile. */
    private void waitFor(Callable<Boolean> done) throws Exception {
        // A 15 s deadline makes a stuck fetch fail the test instead of hanging it.
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives the fetch thread real time, and idleFor moves Robolectric's clock by
            // the same 20 ms so delayed posts run.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private void waitForMessage(final String message) throws Exception {
        waitFor(() -> main.emptyView.getVisibility() == View.VISIBLE
                && message.equals(main.emptyView.getText().toString()));
        // Hiding the view makes the next call wait for the next fetch's message instead of passing
        // on this one.
        main.emptyView.setVisibility(View.GONE);
    }

    /**
     * TrackListLoader's hosts are hidden (blank): its fetch stops at the request and the user sees
     * the loader's own error text; the app keeps running. Each trigger hands its own text/section
     * to update first.
     */
    @Test
    public void tabFilterAndQueryRunTheLoaderAndShowItsMessage() throws Exception {
        // The cast holds only while the slot the activity selected at start is a TrackListLoader.
        TrackListLoader loader = (TrackListLoader) SourceFactory.getInstance().getSource();
        String message = main.getLocalizedString(R.string.errro);

        // Lets the tab grid lay out before its children are tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Tab 1 hands its letter as the text and 1 as the position to update, as the next two
        // assertions check.
        main.extraSearchHolder.getChildAt(1).performClick();
        assertEquals(1, loader.position);
        assertEquals(main.searchModeAdapter.letters[1], loader.lastUrl);
        // The tap swaps the tab grid for the list.
        assertEquals(View.VISIBLE, main.trackList.getVisibility());
        assertEquals(View.GONE, main.extraSearchHolder.getVisibility());
        waitForMessage(message);
        // The failed fetch leaves the list empty.
        assertEquals(0, main.trackAdapter.getItemCount());

        // Submitting "two words" sets lastUrl to "twowords", so the space is removed before update
        // is called.
        main.searchView.setQuery("two words", true);
        assertEquals("twowords", loader.lastUrl);
        // For a query, position is the current filter mode's limit, not a tab index.
        assertEquals(loader.getLimit(main.filterMode), loader.position);
        waitForMessage(message);

        // Button 2 sets filterMode to 3, and position becomes getLimit(3).
        main.filterHolder.getChildAt(2).performClick();
        assertEquals(3, main.filterMode);
        assertEquals(loader.getLimit(3), loader.position);
        waitForMessage(message);
        // Three failed fetches in a row leave the activity running.
        assertFalse(main.isFinishing());
    }

    /**
     * A source with two pages: the list, then the next page through the footer, then none. Its
     * art URLs name the local server (a blank one would stop the image loader's worker).
     */
    public static class PagedSource extends FeedSource {
        /**
         * Counts fetch calls and picks each page's size.
         */
        public int fetched;
        /**
         * Prefix for each entry's url, so each row's image request names its page and row.
         */
        public String art;

        /**
         * Kind 3 matches the entries the source builds.
         */
        @Override public int getKind() { return 3; }
        @Override public boolean isAvailable() { return true; }
        @Override public void reset() { }

        @Override
        public void update(String url, int position) {
            this.lastUrl = url;
            this.position = position;
        }

        @Override
        public CacheEntryList fetch(FetchRequest request) {
            CacheEntryList list = new CacheEntryList();
            // Call 0 gives 3 entries, call 1 gives 2, and every later call gives none.
            int count = fetched == 0 ? 3 : fetched == 1 ? 2 : 0;
            for (int i = 0; i < count; i++) {
                // The call number and row index form the text, so the first call yields "title 00"
                // to "title 02" and the second "title 10" and "title 11".
                CacheEntry entry = new CacheEntry(3, "id" + fetched + i, "title " + fetched + i, "");
                entry.label = "artist";
                entry.url = art + fetched + i;
                list.add(entry);
            }
            // An empty page sets pendingText, which the screen shows in its toast.
            if (count == 0) pendingText = "no more";
            // Raised after the page is built, so the first page's text uses 0.
            fetched++;
            return list;
        }
    }

    private View footer() throws Exception {
        // The row must be bound before it can be found; it is looked up again below because the
        // lambda only returns a boolean.
        waitFor(() -> main.trackList.findViewWithTag("FOOT") != null);
        return main.trackList.findViewWithTag("FOOT");
    }

    @Test
    public void entriesShowAndTheFooterLoadsTheNextPage() throws Exception {
        // The server serves an empty temporary folder; only its request log matters here.
        server = new LocalMediaServer(Files.createTempDirectory("art").toFile());
        PagedSource source = new PagedSource();
        source.art = server.url("art");
        // Replaces whichever slot is selected, so the activity's next fetch uses PagedSource.
        SourceFactory.getInstance().feedSources[SourceFactory.getInstance().index] = source;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        main.extraSearchHolder.getChildAt(0).performClick();
        // Four items are the 3 entries plus the footer row.
        waitFor(() -> main.trackAdapter.getItemCount() == 4);
        // The entry's title ends up in the row's artist field.
        assertEquals("title 00", main.trackAdapter.tracks.get(0).artist);
        assertEquals(View.GONE, main.emptyView.getVisibility());

        footer().performClick();
        // The footer calls update with a null text and position 0 before fetching the next page.
        assertEquals(null, source.lastUrl);
        assertEquals(0, source.position);
        // Six items are 5 entries plus the footer.
        waitFor(() -> main.trackAdapter.getItemCount() == 6);
        assertEquals("title 11", main.trackAdapter.tracks.get(4).artist);
        // The image loader's worker is still running: it asks for the second page's art.
        waitFor(() -> server.requests.toString().contains("GET /art11"));
        // Loading the art leaves the row count unchanged.
        assertEquals(6, main.trackAdapter.getItemCount());

        footer().performClick();
        // The third, empty page removes the footer, so headerCount drops to 0.
        waitFor(() -> main.trackAdapter.headerCount == 0);
        // Only the 5 entries remain.
        assertEquals(5, main.trackAdapter.getItemCount());
        // The source's pendingText reaches the custom toast's message view.
        TextView toast = main.findViewById(R.id.custom_toast).findViewById(R.id.message);
        assertEquals("no more", toast.getText().toString());
    }
}
