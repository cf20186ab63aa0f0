/*
 * Robolectric tests that tap a kind-4 track in the main activity's list and follow DefaultSource's
 * resolvers until MusicService plays the link they find or the screen shows an error. A local
 * server serves a small page and an audio file from a temporary folder; start puts a DefaultSource
 * in the factory's second slot, selects it and shows one track. tapAndAnswer waits until the
 * WebView resolver is loading, then feeds its chrome client the console line the page would print.
 * The last test closes the screen, moves to the next track by broadcast and checks that the load
 * ends without a link.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.webkit.ConsoleMessage;

import app.cache.model.CacheEntry;
import app.cache.model.CacheEntryList;
import app.feed.source.FeedSource;
import app.feed.source.SourceFactory;
import app.locale.LocaleStrings;
import app.net.request.DefaultSource;
import app.net.request.WebViewResolver;

import com.selnemex.forel.skumbria.CustomApplication;
import com.selnemex.forel.skumbria.MusicMainActivity;
import com.selnemex.forel.skumbria.MusicService;
import com.selnemex.forel.skumbria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.server.LocalMediaServer;

/**
 * Job 10: a kind-4 track tapped in the list reaches DefaultSource.describe, whose resolvers turn the
 * track's page into a link. The page loader asks for the page under a hidden (blank) agent header
 * name, which the host refuses (400), the API resolver stops on its hidden blank host, and the
 * WebView resolver loads its page. Its page script is hidden and Robolectric's WebView runs none, so
 * the test prints what the script would print to the console: a link ("zzzzzzzz"), which is then
 * played, or an error ("eeeeeeee").
 */
@RunWith(RobolectricTestRunner.class)
public class Kind4Test {

    /**
     * JUnit creates the folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LocalMediaServer server;
    /**
     * Kept so the last test can take the activity through pause, stop and destroy.
     */
    private ActivityController<MusicMainActivity> screen;
    private MusicMainActivity main;
    private DefaultSource source;
    private CacheEntry track;

    @Before
    public void start() throws Exception {
        File folder = tmp.newFolder();
        // The page the track points to; its text does not matter.
        Files.write(new File(folder, "page.html").toPath(), "<html><body>track page</body></html>".getBytes());
        // 40000 zero bytes, served as the file the resolved link names.
        Files.write(new File(folder, "song.mp3").toPath(), new byte[40000]);
        server = new LocalMediaServer(folder);
        // Cleared so the activity builds a fresh factory.
        SourceFactory.instance = null;
        screen = Robolectric.buildActivity(MusicMainActivity.class).setup();
        main = screen.get();
        // both source names are hidden (blank), so by name the factory builds only the kind-3 source:
        // the kind-4 one is put in its own slot (its name stays blank) and chosen by index
        SourceFactory factory = SourceFactory.getInstance();
        source = new DefaultSource();
        // The activity's own source stays at index 0.
        factory.feedSources = new FeedSource[]{factory.feedSources[0], source};
        factory.feedSourceNames = new String[]{factory.feedSourceNames[0], LocaleStrings.getInstance().localeText101};
        // Selecting by index skips the picker, so no preference is saved.
        factory.index = 1;

        // The last argument is the server page the resolvers are asked to turn into a link.
        track = new CacheEntry(4, "kind4-track", "Artist", server.url("page.html"));
        // Points the row's art at the local server.
        track.url = server.url("art.jpg");
        CacheEntryList list = new CacheEntryList();
        list.add(track);
        main.trackAdapter.setTracks(list);
        // as after a search: the list shows instead of the tab grid
        main.extraSearchHolder.setVisibility(View.GONE);
        main.trackList.setVisibility(View.VISIBLE);
        // The row must be bound before the tests can click it.
        waitFor(() -> main.trackList.getChildCount() > 0);
    }

    @After
    public void stop() {
        server.close();
    }

    private void waitFor(Callable<Boolean> done) throws Exception {
        // A 20 s deadline gives the resolver chain and the player time to finish.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Taps the row and plays the page script's part once the WebView resolver has loaded its page. */
    private void tapAndAnswer(String consoleLine) throws Exception {
        main.trackList.getChildAt(0).performClick();
        // Read after the click; webSession is polled until it exists and is loading.
        final WebViewResolver resolver = source.webViewResolver;
        waitFor(() -> resolver.webSession != null && resolver.webSession.loading);
        // Robolectric's WebView runs no script, so the test delivers the console line itself and
        // the resolver reads the link or error from it.
        resolver.webSession.chromeClient.onConsoleMessage(
                new ConsoleMessage(consoleLine, "", 1, ConsoleMessage.MessageLevel.LOG));
    }

    @Test
    public void tappedKind4TrackPlaysTheLinkItsPageGives() throws Exception {
        String link = server.url("song.mp3");
        // the file is no real audio: ExoPlayer fails on it and the MediaPlayer fallback plays it here
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), new ShadowMediaPlayer.MediaInfo(30000, 0));
        tapAndAnswer("zzzzzzzz" + link);
        // The service is reached through the application's player connection.
        final MusicService service = CustomApplication.instance.playerConnection.service;
        waitFor(() -> service.isPlaying());
        // The resolved link is stored on the track as fallbackPath.
        assertEquals(link, track.fallbackPath);
        assertNull(service.currentTask.errorMessage);
    }

    @Test
    public void pageErrorEndsInTheResolversOwnText() throws Exception {
        // The expected screen text is the resolver's own localized error, not the "no video" the
        // page gave.
        tapAndAnswer("eeeeeeee" + "no video");
        final String text = main.getLocalizedString(R.string.errro);
        final View toast = main.findViewById(R.id.custom_toast);
        final TextView message = toast.findViewById(R.id.message);
        waitFor(() -> toast.getVisibility() == View.VISIBLE && text.equals(message.getText().toString()));
        // No link is saved and the list stays on screen.
        assertNull(track.fallbackPath);
        assertTrue(main.trackList.isShown());
    }

    /**
     * A track whose link is known plays; the screen is closed; the notification's "next" loads a
     * kind-4 track. The WebView resolver cannot make its WebView without a screen: the load ends
     * then, without a link, not after the resolver's 50 s wait.
     */
    @Test
    public void nextKind4TrackWithoutTheScreenEndsItsLoad() throws Exception {
        String link = server.url("song.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), new ShadowMediaPlayer.MediaInfo(30000, 0));
        // With a known link, tapping this track plays it without resolving.
        track.fallbackPath = link;
        CacheEntry next = new CacheEntry(4, "kind4-next", "Artist", server.url("page.html"));
        next.url = server.url("art.jpg");
        // Added after the first track, so "next" moves to it.
        main.trackAdapter.tracks.add(next);
        main.trackList.getChildAt(0).performClick();
        final MusicService service = CustomApplication.instance.playerConnection.service;
        waitFor(() -> service.isPlaying());

        // Destroying the activity leaves the WebView resolver without a screen to create its
        // WebView on.
        screen.pause().stop().destroy();
        // Sent through the application, as the notification's "next" would be, so the service
        // loads the following track.
        CustomApplication.instance.sendBroadcast(new Intent("_-cl"));
        // Passes once the new track is current and loading has stopped, well inside the 20 s
        // deadline.
        waitFor(() -> service.currentTrack == next && !service.isLoading());
        assertNull(next.fallbackPath);
        // Without a link, nothing plays.
        assertFalse(service.isPlaying());
    }
}
