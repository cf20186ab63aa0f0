/*
 * Robolectric tests of playback in the music app, from taps on list rows, notification buttons,
 * media keys, headset and audio-focus changes to the service's state. Each test writes tracks and
 * artwork into a temp folder served by LocalMediaServer, and tells ShadowMediaPlayer each data
 * source's duration, preparation delay or exception. start() resets shared singletons, builds the
 * main activity and records every code the app reports into states, then waits for the bound
 * MusicService. The helpers add tracks to one list that showList hands to the adapter, so list
 * indexes match row positions. Every wait goes through waitFor, which lets both worker threads and
 * the paused main looper make progress.
 */
package app.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.cache.model.CacheEntry;
import app.cache.model.CacheEntryList;
import app.cache.model.ViewCacheEntry;
import app.feed.source.SourceFactory;
import app.image.cache.BitmapCache;
import app.image.cache.ImageLoader;
import app.locale.AppPreferences;
import app.locale.FetchRequest;
import app.locale.LocaleStrings;
import app.player.engine.MediaPlayerEngine;
import app.player.list.TrackListAdapter;

import com.selnemex.forel.skumbria.CustomApplication;
import com.selnemex.forel.skumbria.MusicMainActivity;
import com.selnemex.forel.skumbria.MusicService;
import com.selnemex.forel.skumbria.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.server.LocalMediaServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * JUnit deletes this folder after each test, so the tracks, artwork and WAV file written here
     * never carry over.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    private LocalMediaServer server;
    private MusicMainActivity main;
    private MusicService service;
    /**
     * Every code the app's listener reports, in order; tests check for a code or compare against
     * the last one.
     */
    private final List<Integer> states = new ArrayList<>();
    private final CacheEntryList tracks = new CacheEntryList();

    @Before
    public void start() throws Exception {
        dir = tmp.newFolder();
        // An all-black 48x32 PNG; isArt recognises loaded artwork by exactly these dimensions.
        ImageIO.write(new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "art.png"));
        server = new LocalMediaServer(dir);
        // singletons outlive a test in this JVM: start from the default source (kind 3) and a live
        // artwork loader (its worker stops for good on an empty URL)
        SourceFactory.instance = null;
        AppPreferences.instance = null;
        ImageLoader.loader = null;
        // setup() runs the activity through create, start and resume; the service connection
        // arrives later, hence the waitFor below.
        main = Robolectric.buildActivity(MusicMainActivity.class).setup().get();
        CustomApplication.instance.listeners.add((entry, code) -> states.add(code));
        waitFor(() -> CustomApplication.instance.playerConnection.service != null);
        service = CustomApplication.instance.playerConnection.service;
    }

    @After
    public void stop() {
        // The service is shut down before the server closes, so no playback thread keeps reading
        // from a closed server.
        service.shutdown();
        server.close();
    }

    /**
     * Gives every condition 20 s; each round sleeps 20 ms of real time for worker threads, then
     * advances the main looper's clock by 20 ms so posted and delayed callbacks run, which the
     * paused looper would otherwise never do.
     */
    private void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * A local file ExoPlayer finds no audio format in; the host's MediaPlayer is told it lasts 10 s.
     */
    private CacheEntry localTrack(String name) throws Exception {
        File f = new File(dir, name);
        // 20000 zero bytes: the file exists and can be read, but holds no audio.
        Files.write(f.toPath(), new byte[20000]);
        // Keyed by the absolute path, the same string the player later sets as its data source;
        // 10000 ms duration, no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        CacheEntry track = new CacheEntry(3, name, "Artist " + name, null);
        track.filePath = f.getAbsolutePath();
        // The artwork URL for the row and the notification, here the 48x32 PNG on the local
        // server.
        track.url = server.url("art.png");
        tracks.add(track);
        return track;
    }

    private void showList() throws Exception {
        main.trackList.setVisibility(View.VISIBLE);
        main.trackAdapter.setTracks(tracks);
        // Equal counts mean every track's row has been laid out, so row(i) and getChildAt(i) are
        // usable.
        waitFor(() -> main.trackList.getChildCount() == tracks.size());
    }

    private TrackListAdapter.TrackViewHolder row(int position) {
        // Gives null while the position has no laid-out row.
        return (TrackListAdapter.TrackViewHolder) main.trackList.findViewHolderForAdapterPosition(position);
    }

    private void waitPlaying(CacheEntry track) throws Exception {
        // All three must hold together: the service has switched to this entry, its load has
        // finished, and the player is playing.
        waitFor(() -> service.currentTrack == track && !service.isLoading() && service.isPlaying());
    }

    /** Sends the PendingIntent the notification's button carries. */
    private void notificationButton(String action) throws Exception {
        // With FLAG_NO_CREATE, getBroadcast returns only a PendingIntent that already exists for
        // this request code and intent, and null otherwise, so the send also checks that the
        // service registered this button.
        PendingIntent.getBroadcast(service, 2223, new Intent(action), PendingIntent.FLAG_NO_CREATE).send();
        // Runs the receiver that the broadcast queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's part: it hands a pressed key to the callback of the app's active media session. */
    private void mediaButton(int keyCode) {
        assertTrue(service.mediaSession.isActive());
        // A down and an up event, as one real key press produces.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            service.mediaCallback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        }
    }

    /**
     * Two seconds of 16-bit mono PCM in a WAV file: ExoPlayer plays it without a codec, and the host's
     * AudioTrack takes it all at once, so it ends right after it started.
     */
    private static void writeWav(File f) throws Exception {
        // Worked sizes: 22050 Hz for 2 s gives n = 44100 samples and 88200 data bytes, a 44 +
        // 88200 = 88244 byte buffer, and a RIFF size of 36 + 88200 = 88236 (file length minus 8).
        int rate = 22050, n = rate * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        // The fmt chunk is 16 bytes: PCM format 1, one channel, byte rate 2 * 22050 = 44100, block
        // align 2, 16 bits per sample.
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * n);
        // A sine of amplitude 8000 with a step of 0.125 rad per sample repeats about every 50.3
        // samples, roughly 439 Hz at 22050 Hz.
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(i * 0.125)));
        Files.write(f.toPath(), b.array());
    }

    /** A track on the local server; the host's MediaPlayer is told it lasts 10 s, prepared after the delay. */
    private CacheEntry remoteTrack(String name, int preparationDelay) throws Exception {
        // The file exists so the server answers GET for it; its zero bytes hold no audio.
        Files.write(new File(dir, name).toPath(), new byte[20000]);
        CacheEntry track = new CacheEntry(3, name, "Artist " + name, null);
        // Only fallbackPath is set, with no filePath, so the track is played from its URL.
        track.fallbackPath = server.url(name);
        track.url = server.url("art.png");
        // Keyed by the URL itself, since that is the data source the player receives for this
        // track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.fallbackPath),
                new ShadowMediaPlayer.MediaInfo(10000, preparationDelay));
        tracks.add(track);
        return track;
    }

    @Test
    public void tapPlaysPausesResumesSeeksAndCancelsALoad() throws Exception {
        CacheEntry first = remoteTrack("song.mp3", 0);
        // -1: the host's MediaPlayer never finishes preparing this one
        remoteTrack("slow.mp3", -1);
        showList();

        main.trackList.getChildAt(0).performClick();
        waitPlaying(first);
        // ExoPlayer read the URL, found no audio in it and reported an error: the service went on
        // with MediaPlayer
        assertTrue(server.requests.toString().contains("GET /song.mp3"));
        assertTrue(service.player.engine instanceof MediaPlayerEngine);
        assertFalse(service.player.useExoPlayer);
        // The entry's timestamp is checked against the 10 s duration given to the shadow for this
        // URL.
        assertEquals(10000, first.timestamp);

        // A tap on the row that is already playing pauses it (code -5); the next tap resumes it
        // (code -2).
        main.trackList.getChildAt(0).performClick();
        assertFalse(service.isPlaying());
        assertTrue(states.contains(-5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        main.trackList.getChildAt(0).performClick();
        assertTrue(service.isPlaying());
        assertTrue(states.contains(-2));

        // Progress 500 must land near 5000 ms of the 10000 ms track, within 100 ms, which implies
        // a seek bar scaled to 1000 steps per track.
        row(0).onProgressChanged(row(0).seekBar, 500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, service.getPosition(), 100);

        main.trackList.getChildAt(1).performClick();
        // The preparation delay of -1 keeps this load open, so the row's loading spinner stays
        // visible.
        waitFor(() -> row(1).loadProgressBar.getVisibility() == View.VISIBLE);
        assertTrue(service.isLoading());
        // Tapping the spinner cancels the load: the task is marked cancelled and -8 is the last
        // code reported.
        row(1).loadProgressBar.performClick();
        assertFalse(service.isLoading());
        assertTrue(service.currentTask.cancelled);
        assertEquals(-8, (int) states.get(states.size() - 1));
    }

    @Test
    public void missingFileEndsInTheFileErrorPath() throws Exception {
        CacheEntry gone = localTrack("gone.mp3");
        // Deleted after the shadow registered it, so the path is gone when the player opens it.
        new File(gone.filePath).delete();
        // what the host's MediaPlayer throws for a missing file
        ShadowMediaPlayer.addException(DataSource.toDataSource(gone.filePath),
                new FileNotFoundException(gone.filePath + ": open failed: ENOENT"));
        // No filePath and no fallbackPath: the tap finds no path to play.
        CacheEntry nowhere = new CacheEntry(3, "nowhere", "Nowhere", null);
        nowhere.url = server.url("art.png");
        tracks.add(nowhere);
        // an ad row in the list (setTracks puts it in the ad slot): the tapped row's playlist leaves it out
        ViewCacheEntry ad = new ViewCacheEntry(new View(main));
        main.trackAdapter.adItem = ad;
        showList();
        assertTrue(main.trackAdapter.tracks.contains(ad));

        main.trackList.getChildAt(tracks.indexOf(gone)).performClick();
        for (CacheEntry e : service.playlist) assertNotEquals(50, e.kind);
        // Code -7 comes from the file error path; the toast, the final -3 and the stopped
        // foreground state are checked only after it.
        waitFor(() -> states.contains(-7));
        assertEquals(View.VISIBLE, main.findViewById(R.id.custom_toast).getVisibility());
        assertEquals(-3, (int) states.get(states.size() - 1));
        assertFalse(service.isLoading());
        assertFalse(service.isPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());

        // no path at all: PlaybackStarter's thread asks the source, finds none, and the load fails
        states.clear();
        main.trackList.getChildAt(tracks.indexOf(nowhere)).performClick();
        waitFor(() -> states.contains(-8));
        // The task's log must contain this exact fragment, written on the way through the source
        // lookup.
        assertTrue(service.currentTask.log.toString().contains("1.1 ser: 3 1.2 "));
        TextView toast = main.findViewById(R.id.custom_toast).findViewById(R.id.message);
        // The toast shows the localized text of that string resource.
        assertEquals(main.getLocalizedString(R.string.neuiwrragroo_nsmgd__olnk), toast.getText().toString());
        assertEquals(-3, (int) states.get(states.size() - 1));
    }

    @Test
    public void rowTappedAsTheNextPageArrivesKeepsOneAdRow() throws Exception {
        localTrack("a.mp3");
        localTrack("b.mp3");
        ViewCacheEntry ad = new ViewCacheEntry(new View(main));
        main.trackAdapter.adItem = ad;
        main.trackList.setVisibility(View.VISIBLE);
        // Two tracks give 4 rows: the two entries plus two more, one of them the ad; after the
        // third track arrives the expected count is 5.
        FetchRequest.getInstance().deliver(tracks, null, 10);
        waitFor(() -> main.trackList.getChildCount() == 4);
        CacheEntry next = new CacheEntry(3, "c.mp3", "Artist c.mp3", null);
        next.url = server.url("art.png");
        CacheEntryList page = new CacheEntryList();
        page.add(next);
        FetchRequest.getInstance().deliver(page, null, 11);

        // tapped before the list is laid out again: the row maps to no entry and the list is set anew
        main.trackList.getChildAt(0).performClick();
        // Waits until the laid-out rows match the adapter again, then checks that the ad row
        // appears only once.
        waitFor(() -> main.trackList.getChildCount() == main.trackAdapter.getItemCount());
        assertEquals(1, Collections.frequency(main.trackAdapter.tracks, ad));
        assertEquals(5, main.trackList.getChildCount());
    }

    @Test
    public void controlsOutsideTheList() throws Exception {
        CacheEntry a = localTrack("a.mp3");
        CacheEntry b = localTrack("b.mp3");
        CacheEntry c = localTrack("c.mp3");
        showList();
        main.trackList.getChildAt(0).performClick();
        waitPlaying(a);

        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.layout.notification_layout, n.contentView.getLayoutId());
        // Observed order: _-cl moves a to b, _-pr goes back to a, and _-pr from the first track
        // wraps to the last, c.
        notificationButton("_-cl");
        waitPlaying(b);
        notificationButton("_-pr");
        waitPlaying(a);
        notificationButton("_-pr");
        waitPlaying(c);
        notificationButton("_-ps");
        waitFor(() -> !service.isPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(service.isPlaying());

        // A headset-plug broadcast with state 0 means unplugged; the service pauses on it.
        main.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isPlaying());
        // Row 2 is c, the current track, so the tap resumes it instead of starting another.
        main.trackList.getChildAt(2).performClick();
        assertTrue(service.isPlaying());

        AudioManager am = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // The listener the service gave with its latest focus request; calling it acts as the
        // system would.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        // the last track plays to its end: the first one starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitPlaying(a);
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        waitPlaying(b);

        // _-cn stops playback and takes the service out of the foreground.
        notificationButton("_-cn");
        assertFalse(service.isPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * Matches only a bitmap of the served art.png's 48x32 size, so a placeholder or empty image
     * does not pass.
     */
    private static boolean isArt(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 48
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight() == 32;
    }

    private ImageView notificationIcon() {
        // Inflates the last foreground notification's RemoteViews into a throwaway parent to read
        // the small icon as a real ImageView.
        return shadowOf(service).getLastForegroundNotification().contentView
                .apply(service, new FrameLayout(service)).findViewById(R.id.small_icon);
    }

    @Test
    public void rowAndNotificationShowTheArtwork() throws Exception {
        // the artwork host answers only once the track plays (the loader takes one request at a time)
        byte[] png = Files.readAllBytes(new File(dir, "art.png").toPath());
        CountDownLatch open = new CountDownLatch(1);
        // Port 0 lets the system pick a free port; the handler blocks on the latch, so no artwork
        // is served before the countDown.
        HttpServer artHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        artHost.createContext("/", ex -> {
            // On interrupt the handler returns without an answer, so stopping the host does not
            // hang on a blocked exchange.
            try { open.await(); } catch (InterruptedException e) { return; }
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        // A cached pool runs every exchange on its own thread, so one blocked handler does not
        // hold up the others.
        artHost.setExecutor(Executors.newCachedThreadPool());
        artHost.start();
        try {
            CacheEntry a = localTrack("a.mp3");
            a.url = "http://127.0.0.1:" + artHost.getAddress().getPort() + "/art.png";
            showList();
            main.trackList.getChildAt(0).performClick();
            waitPlaying(a);

            open.countDown();
            // Waits for the artwork in both the row and the notification, which load separately
            // after the latch opens.
            waitFor(() -> isArt(row(0).titleImage) && isArt(notificationIcon()));
            // the one-second refresh runs several times and keeps the artwork
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertTrue(service.isPlaying());
            assertTrue(isArt(row(0).titleImage));
            assertTrue(isArt(notificationIcon()));
        } finally {
            // Opened again in finally so any handler still waiting ends before stop(0) closes the
            // host without waiting.
            open.countDown();
            artHost.stop(0);
        }
    }

    /** A 120x120 noise picture, some 40 KB of PNG: the local server sends it in several parts. */
    private void writeNoisePng(String name) throws Exception {
        // Random pixels from a fixed seed give the same picture every run and hardly compress: 120
        // * 120 * 3 = 43200 bytes of raw colour.
        BufferedImage noise = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int x = 0; x < 120; x++) for (int y = 0; y < 120; y++) noise.setRGB(x, y, random.nextInt());
        ImageIO.write(noise, "png", new File(dir, name));
    }

    /** A list of n tracks, each row's artwork at the given name on the local server. */
    private void artRows(int n, String... art) {
        for (int i = 0; i < n; i++) {
            CacheEntry track = new CacheEntry(3, "t" + i, "Artist " + i, null);
            // Row i takes art[i] while names last, and the last name after that; with (60,
            // "slow.png", "none.png") row 0 gets slow.png and rows 1 to 59 none.png.
            track.url = server.url(art[Math.min(i, art.length - 1)]);
            tracks.add(track);
        }
    }

    @Test
    public void stalledArtworkDoesNotHoldUpTheNextRows() throws Exception {
        // the first row's artwork host sends a part of the picture and then stalls
        writeNoisePng("stalled.png");
        // The test passes only if row 1's artwork shows within waitFor's 20 s, long before this 60
        // s delay ends.
        server.delayMs = 60000;
        artRows(2, "stalled.png", "art.png");
        showList();
        waitFor(() -> isArt(row(1).titleImage));
    }

    @Test
    public void artworkArrivingAfterAScrollStaysOffTheReusedRow() throws Exception {
        // the first row's artwork downloads slowly; the other rows have none on the server
        writeNoisePng("slow.png");
        server.delayMs = 500;
        // none.png is never written, so every later row's request finds nothing on the server.
        artRows(60, "slow.png", "none.png");
        main.trackList.setVisibility(View.VISIBLE);
        main.trackAdapter.setTracks(tracks);
        waitFor(() -> main.trackList.getChildCount() > 0);
        ImageView first = row(0).titleImage;

        // the user scrolls on while it downloads: the first row's view now shows another track
        main.trackList.scrollBy(0, main.trackList.getHeight() * 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isShown());
        // The view is still on screen but tagged with a position other than 0, so it now shows
        // another track.
        assertNotEquals(0, first.getTag(R.id.position_view_marker));
        // the loader asks for a later row's artwork once it has handed the first one over
        waitFor(() -> server.requests.toString().contains("GET /none.png"));
        shadowOf(Looper.getMainLooper()).idle();
        // The slow artwork did arrive and sits in the cache, yet it must not be drawn into the
        // recycled view.
        Bitmap art = BitmapCache.getInstance().getBitmap(server.url("slow.png"));
        assertNotNull(art);
        assertFalse(first.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) first.getDrawable()).getBitmap() == art);
    }

    @Test
    public void remoteTrackAfterAQuickEndGoesThroughTheCachingProxy() throws Exception {
        LocaleStrings ls = LocaleStrings.getInstance();
        String base = ls.localeText56;
        // the proxy's base URL is a host, pointed at this machine. The words of its HTTP answer stay
        // hidden (blank): it asks the remote host for the length under a blank header name, finds
        // none and asks again each second, 30 times, before it answers. The cache file is not reached.
        ls.localeText56 = "http://127.0.0.1:";
        try {
            File wav = new File(dir, "local.wav");
            writeWav(wav);
            Files.write(new File(dir, "remote.mp3").toPath(), new byte[20000]);
            CacheEntry local = new CacheEntry(3, "local", "Local", null);
            local.filePath = wav.getAbsolutePath();
            local.url = server.url("art.png");
            CacheEntry remote = new CacheEntry(3, "remote", "Remote", null);
            // Given index 1, after the local track, so the service reaches it as the next track.
            remote.index = 1;
            remote.url = server.url("remote.mp3");
            // The same URL as url and fallbackPath, so the track has no local file and must be
            // fetched.
            remote.fallbackPath = remote.url;
            tracks.add(local);
            tracks.add(remote);
            showList();

            // the local track ends right after it started, so the next one goes through the proxy
            main.trackList.getChildAt(0).performClick();
            // Waits until the service has switched to the proxy, built a proxy cache and made
            // remote the current track.
            waitFor(() -> service.useProxy && service.proxyCache != null && service.currentTrack == remote);
            assertSame(remote, service.proxyCache.track);
            // The task log must name the proxy's URI after this fragment.
            assertTrue(service.currentTask.log.toString().contains("5.0.3 " + service.proxyCache.getUri()));
            // the player's request reached the proxy, whose own request reaches the remote host twice
            waitFor(() -> server.requests.stream().filter(r -> r.path.equals("/remote.mp3")).count() >= 2);
            // The proxy is still asking the remote host and has not answered, so the service is
            // still loading.
            assertTrue(service.isLoading());
            assertTrue(main.trackList.isShown());
        } finally {
            // Restored in finally because LocaleStrings is a shared singleton that outlives this
            // test.
            ls.localeText56 = base;
        }
    }
}
