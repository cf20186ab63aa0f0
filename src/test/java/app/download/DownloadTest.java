/*
 * Robolectric tests that drive downloads end to end: LocalMediaServer serves files from a
 * temporary folder, LocalMediaStore answers for MediaStore, and each test taps a row's download
 * button while DownloadManager's worker threads fetch the file. The checks cover the saved file
 * and its MediaStore row, the progress, saved and error notifications, cancelling through the
 * notification's delete intent, resuming with a Range request, MP3 conversion, the downloaded mark
 * on later lists and the replacement of a dead worker. Because the workers run on real threads,
 * waitFor alternates short sleeps with advancing the main looper until a condition holds.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.cache.model.CacheEntry;
import app.cache.model.CacheEntryList;
import app.download.worker.DownloadManager;
import app.download.worker.DownloadManagerHolder;
import app.download.worker.DownloadNotifier;
import app.download.worker.LockManager;
import app.download.worker.NetworkReceiver;
import app.feed.source.SourceFactory;
import app.locale.FetchRequest;
import app.player.PreferenceStore;
import app.player.list.TrackListAdapter;
import app.settings.MediaFileResolver;
import app.settings.StorageLocator;

import com.selnemex.forel.skumbria.CustomApplication;
import com.selnemex.forel.skumbria.MusicMainActivity;
import com.selnemex.forel.skumbria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import stubs.server.LocalMediaServer;
import stubs.server.LocalMediaStore;

/**
 * Jobs 6, 7 and 8: the row's download button fetches a track from the (local stand-in) host into the
 * Music folder, with its notifications, resume, cancel, MP3 conversion and downloaded marks.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Holds the server's files; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LocalMediaServer server;
    private LocalMediaStore store;
    private MusicMainActivity main;
    private DownloadNotifier notifier;
    private ShadowNotificationManager notifications;
    private byte[] song;

    @Before
    public void setUp() throws Exception {
        File media = tmp.newFolder("host");
        // 300000 bytes from a seeded Random: the same content every run, and about 36 buffers of
        // 8192 bytes, so the download takes many reads.
        song = new byte[300000];
        new Random(7).nextBytes(song);
        Files.write(new File(media, "song.mp3").toPath(), song);
        // tone.webm holds WAV data from wav(2); only convertibleSourceIsSavedAsMp3 downloads it.
        Files.write(new File(media, "tone.webm").toPath(), wav(2));
        server = new LocalMediaServer(media);
        // the host's parts: MediaStore, free space, the granted storage permission
        store = Robolectric.setupContentProvider(LocalMediaStore.class, MediaStore.AUTHORITY);
        // Free-space queries on the root path return these counts instead of zero.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        CustomApplication app = (CustomApplication) RuntimeEnvironment.getApplication();
        // each test is a fresh app start: no singletons of an earlier application
        DownloadManagerHolder.instance = null;
        DownloadManager.instance = null;
        LockManager.instance = null;
        StorageLocator.instance = null;
        PreferenceStore.instance = null;
        // Granted before the activity is built, so checkStoragePermission returns true right away.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MusicMainActivity.class).setup().get();
        // Read after setup, once onCreate has added the activity's TransferListener to this
        // notifier.
        notifier = (DownloadNotifier) DownloadManagerHolder.getInstance().manager;
        notifications = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
    }

    @After
    public void tearDown() {
        // Stops the server so its threads don't outlive the test.
        server.close();
    }

    @Test
    public void downloadButtonSavesTrackWithNotificationAndMark() throws Exception {
        CacheEntry track = track("song.mp3", "Song one", 0);
        TrackListAdapter.TrackViewHolder row = tapDownload(track);

        // Completion shows both as priority 2 on the entry and as a notification on the saved
        // channel.
        waitFor(() -> track.priority == 2 && savedNotification(track) != null);
        ContentValues saved = store.rows.values().iterator().next();
        File file = store.fileOf(saved);
        // The file is named after the track plus .mp3, in the public Music folder.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Song one.mp3"), file);
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        // IS_PENDING 0 means the MediaStore row was released once writing finished.
        assertEquals(0, (int) saved.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals(1, requests("/song.mp3").size());
        // A fresh download asks from byte 0 with an open end.
        assertEquals("bytes=0-", requests("/song.mp3").get(0).range);

        // the saved notification opens the file with a viewer
        Notification done = savedNotification(track);
        // The content intent wraps a chooser whose EXTRA_INTENT is the ACTION_VIEW on the saved
        // content URI.
        Intent chooser = shadowOf(done.contentIntent).getSavedIntent();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(track.filePath), view.getData());
        assertTrue(track.filePath.startsWith("content://media/"));

        // the row shows it downloaded
        assertEquals(View.VISIBLE, row.downloadCompleteView.getVisibility());
        assertEquals(View.GONE, row.downloadButton.getVisibility());
    }

    @Test
    public void downloadTappedAsTheNextPageArrivesWaitsForTheList() {
        CacheEntry track = track("song.mp3", "Song one", 0);
        CacheEntryList list = new CacheEntryList();
        list.add(track);
        main.extraSearchHolder.setVisibility(View.GONE);
        main.trackList.setVisibility(View.VISIBLE);
        // Code 10 (FETCH_NEW) delivers a new list; code 11 below delivers the next page.
        FetchRequest.getInstance().deliver(list, null, 10);
        waitFor(() -> main.trackList.findViewHolderForAdapterPosition(0) != null);
        View button = ((TrackListAdapter.TrackViewHolder) main.trackList.findViewHolderForAdapterPosition(0)).downloadButton;
        CacheEntryList page = new CacheEntryList();
        page.add(track("other.mp3", "Other", 0));
        FetchRequest.getInstance().deliver(page, null, 11);

        // tapped before the list is laid out again: the row maps to no entry and the tap does nothing
        button.performClick();
        // The stale tap leaves the entry at priority 5 and starts nothing.
        assertEquals(5, track.priority);
        // After the next layout the row is bound again, and tapping its new button starts the
        // download.
        waitFor(() -> main.trackList.findViewHolderForAdapterPosition(0) != null);
        ((TrackListAdapter.TrackViewHolder) main.trackList.findViewHolderForAdapterPosition(0)).downloadButton.performClick();
        waitFor(() -> track.priority == 2);
        // Exactly one request shows the stale tap queued nothing.
        assertEquals(1, requests("/song.mp3").size());
    }

    @Test
    public void refusedPermissionAsksThroughDialogAndQueuesNothing() {
        // A denied permission with the rationale flag set sends checkStoragePermission into its
        // dialog branch.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        CacheEntry track = track("song.mp3", "Song one", 0);
        tapDownload(track);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // While the dialog is up, the entry is unchanged and the queue is empty.
        assertEquals(5, track.priority);
        assertTrue(notifier.manager.queue.isEmpty());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the click's work on the main looper run before the started activity is read.
        idle(10);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(requests("/song.mp3").isEmpty());
    }

    @Test
    public void progressNotificationShowsPercentAndDismissingItCancels() throws Exception {
        // A 60 ms server delay keeps the download running long enough for its progress to be read.
        server.delayMs = 60;
        CacheEntry track = track("song.mp3", "Song one", 0);
        TrackListAdapter.TrackViewHolder row = tapDownload(track);

        waitFor(() -> percentShown(track) != null && !percentShown(track).isEmpty());
        // The progress notification uses a custom content view; apply inflates it so its text
        // views can be read.
        View progress = notifier.notifications.get(track.hashKey).contentView.apply(main, null);
        assertTrue(((TextView) progress.findViewById(R.id.percents_downloaded)).getText().toString().endsWith("%"));
        // Elapsed time is shown as hours:minutes:seconds, with the first two still 0.
        assertTrue(((TextView) progress.findViewById(R.id.time_elapsed)).getText().toString().matches("0:0:\\d+"));
        assertEquals(4, track.priority);

        // dismissing the notification sends its delete intent (DPID)
        notifications.getNotification((int) track.hashKey).deleteIntent.send();
        // After the cancel, the entry is back to priority 5 and no worker holds it.
        waitFor(() -> track.priority == 5 && worker(track) == null);
        // 1.5 s of looper time lets delayed row updates land before the row is checked.
        idle(1500);
        assertEquals(View.VISIBLE, row.downloadButton.getVisibility());
        assertEquals(View.GONE, row.downloadProgress.getVisibility());
        assertNull(savedNotification(track));
        assertNull(track.filePath);
        // One request only: the cancel caused no retry.
        assertEquals(1, requests("/song.mp3").size());
    }

    @Test
    public void cancelledTrackIsDownloadedWhenTappedAgain() throws Exception {
        server.delayMs = 60;
        CacheEntry track = track("song.mp3", "Song one", 0);
        tapDownload(track);
        waitFor(() -> notifications.getNotification((int) track.hashKey) != null);
        Thread cancelled = worker(track);
        notifications.getNotification((int) track.hashKey).deleteIntent.send();
        // The cancelled worker thread parks in WAITING until the queue hands it a new task.
        waitFor(() -> track.priority == 5 && cancelled.getState() == Thread.State.WAITING);

        // the other three workers wait longer for a task, so they take the next three
        for (String other : new String[]{"b.mp3", "c.mp3", "d.mp3"}) {
            tapDownload(track(other, other, 0));
            waitFor(() -> requests("/" + other).size() == 1);
        }
        tapDownload(track);
        waitFor(() -> worker(track) != null);
        // The retap lands on the very thread that was cancelled, so a worker is reusable after a
        // cancel.
        assertSame(cancelled, worker(track));
        waitFor(() -> track.priority == 2 && savedNotification(track) != null);
        // rowId takes the id at the end of the content URI in filePath to find its MediaStore row.
        assertArrayEquals(song, Files.readAllBytes(store.fileOf(store.rows.get(rowId(track.filePath))).toPath()));
    }

    @Test
    public void missingFileGivesErrorNotificationAndFreesTheTask() {
        // gone.mp3 isn't in the host folder, so the server has no file to send.
        CacheEntry track = track("gone.mp3", "Gone", 0);
        tapDownload(track);

        waitFor(() -> track.priority == 6);
        Notification error = notifications.getNotification((int) track.hashKey);
        // The error notification uses channelIds[2] and shows the track's name as its text.
        assertEquals(notifier.channelIds[2], error.getChannelId());
        assertEquals("Gone", error.extras.getString(Notification.EXTRA_TEXT));
        // The failed task has left its worker and the queue, and it was requested only once.
        assertNull(worker(track));
        assertTrue(notifier.manager.queue.isEmpty());
        assertEquals(1, requests("/gone.mp3").size());
    }

    @Test
    public void droppedConnectionResumesWithRange() throws Exception {
        // The server cuts its first response after 20000 bytes.
        server.dropConnectionAfter(20000);
        CacheEntry track = track("song.mp3", "Song two", 0);
        track.kind = 4; // kind 3 (the first source) is never resumed
        tapDownload(track);

        waitFor(() -> track.priority == 2);
        assertEquals(2, requests("/song.mp3").size());
        // 2 full buffers (16384 bytes) were written before the drop
        assertEquals("bytes=16384-", requests("/song.mp3").get(1).range);
        // The resumed file matches the original byte for byte.
        assertArrayEquals(song, Files.readAllBytes(store.fileOf(store.rows.values().iterator().next()).toPath()));
    }

    @Test
    public void connectedBroadcastAfterConnectingReportsConnected() {
        List<Boolean> connected = new ArrayList<>();
        CustomApplication.instance.networkReceiver.listeners.add(new NetworkReceiver.NetworkListener() {
            @Override
            public void onConnectionChanged(boolean isConnected, boolean ipChanged) {
                connected.add(isConnected);
            }

            @Override
            public int onDpidEvent(long id, boolean dummy) {
                return 3;
            }
        });
        ShadowConnectivityManager connectivity = shadowOf(main.getSystemService(ConnectivityManager.class));
        // Connecting, then connected, each announced by a CONNECTIVITY_ACTION broadcast to the
        // app's NetworkReceiver.
        for (NetworkInfo.DetailedState state : new NetworkInfo.DetailedState[]{
                NetworkInfo.DetailedState.CONNECTING, NetworkInfo.DetailedState.CONNECTED}) {
            connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_MOBILE, 0,
                    true, state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.CONNECTING));
            main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle(10);
        }
        // The connecting broadcast reports false and the connected one true, in that order.
        assertEquals(Arrays.asList(false, true), connected);
    }

    @Test
    public void convertibleSourceIsSavedAsMp3() throws Exception {
        // With index 3 and cacheSubdir ".webm", the saved file must still come out as an MP3.
        CacheEntry track = track("tone.webm", "Tone", 3);
        track.cacheSubdir = ".webm";
        tapDownload(track);

        waitFor(() -> track.priority == 2 && savedNotification(track) != null);
        ContentValues saved = store.rows.get(rowId(track.filePath));
        // The saved name ends in .mp3 whatever the source file's extension.
        assertEquals("Tone.mp3", saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        byte[] mp3 = Files.readAllBytes(store.fileOf(saved).toPath());
        // "ID3" in the first three bytes is the ID3v2 tag header that MP3 files commonly begin
        // with.
        assertEquals("ID3", new String(mp3, 0, 3, "ISO-8859-1"));
        // the downloaded original is removed
        assertFalse(new File(main.getFilesDir(), "Tone.webm").exists());
    }

    @Test
    public void loadSongsMarksDownloadedEntriesAndAFileErrorUnmarks() {
        List<Integer> states = new ArrayList<>();
        // Records every code sent to the shared CacheListener set, so the -7 can be seen later.
        CustomApplication.instance.listeners.add((entry, code) -> states.add(code));
        CacheEntry track = track("song.mp3", "Song one", 0);
        TrackListAdapter.TrackViewHolder row = tapDownload(track);
        waitFor(() -> track.priority == 2);

        CacheEntryList list = new CacheEntryList();
        // A new entry for the same file with the same key "key-song.mp3", so loadSongs can match
        // it to the saved download.
        CacheEntry again = track("song.mp3", "Song one", 0);
        CacheEntry other = track("other.mp3", "Other", 0);
        list.add(other);
        list.add(again);
        // loadSongs gives the matching entry the saved path and priority 2 and leaves the other
        // entry untouched.
        MediaFileResolver.INSTANCE.loadSongs(list, false);
        assertEquals(2, again.priority);
        assertEquals(track.filePath, again.filePath);
        assertEquals(5, other.priority);
        assertNull(other.filePath);

        // the saved file is deleted outside the app; tapping the track finds it gone
        main.getContentResolver().delete(Uri.parse(track.filePath), null, null);
        // The row click plays through the bound player service, so the test waits for the binding
        // first.
        waitFor(() -> CustomApplication.instance.playerConnection.isServiceBound());
        main.trackList.getChildAt(0).performClick();
        // -7 reaches the activity's cacheListener, which forgets the download, and the entry falls
        // back to priority 5.
        waitFor(() -> states.contains(-7) && track.priority == 5);
        idle(100);
        assertNull(track.filePath);
        // The row shows the download button again and hides the downloaded mark.
        assertEquals(View.VISIBLE, row.downloadButton.getVisibility());
        assertEquals(View.GONE, row.downloadCompleteView.getVisibility());
        CacheEntry third = track("song.mp3", "Song one", 0);
        list.add(third);
        // A fresh entry for the same file is no longer marked, so the saved record is gone as
        // well.
        MediaFileResolver.INSTANCE.loadSongs(list, false);
        assertEquals(5, third.priority);
    }

    @Test
    public void crashedWorkerIsReplacedInItsSlot() throws Exception {
        // a track without a name has no file name: the worker thread dies on it
        CacheEntry nameless = track("song.mp3", null, 0);
        tapDownload(nameless);
        // One request shows the worker got as far as fetching before it died.
        waitFor(() -> requests("/song.mp3").size() == 1 && worker(nameless) == null);
        Thread.sleep(500); // the dying thread leaves its uncaught-exception handler
        // Every slot must hold a live thread, so the dead worker has been replaced.
        for (DownloadManager.DownloadWorker w : notifier.manager.workers) {
            assertTrue(w.getName(), w.isAlive());
        }
    }

    // --- helpers ---

    private CacheEntry track(String file, String name, int index) {
        // The key is built from the file name, so two entries for the same file match each other.
        CacheEntry entry = new CacheEntry(SourceFactory.getInstance().getSource().getKind(), "key-" + file, name, null);
        // fallbackPath is the URL the worker downloads from.
        entry.fallbackPath = server.url(file);
        entry.url = server.url("art.jpg"); // a feed track's artwork
        entry.index = index;
        return entry;
    }

    private TrackListAdapter.TrackViewHolder tapDownload(CacheEntry track) {
        // Each tap shows a one-track list, so the tapped row is always adapter position 0.
        CacheEntryList list = new CacheEntryList();
        list.add(track);
        // the list as a loaded section shows it (MusicMainActivity.loadSection, FetchRequest)
        main.extraSearchHolder.setVisibility(View.GONE);
        main.trackList.setVisibility(View.VISIBLE);
        main.trackAdapter.setTracks(list);
        waitFor(() -> main.trackList.findViewHolderForAdapterPosition(0) != null);
        TrackListAdapter.TrackViewHolder row =
                (TrackListAdapter.TrackViewHolder) main.trackList.findViewHolderForAdapterPosition(0);
        // The button has to be visible before the tap, so the track isn't already marked
        // downloaded.
        assertEquals(View.VISIBLE, row.downloadButton.getVisibility());
        row.downloadButton.performClick();
        // Gives the click's posted main-thread work 20 ms to run.
        idle(20);
        return row;
    }

    private List<LocalMediaServer.Request> requests(String path) {
        List<LocalMediaServer.Request> list = new ArrayList<>();
        // The server's threads append to this list, so it is read under the list's own lock.
        synchronized (server.requests) {
            for (LocalMediaServer.Request r : server.requests) if (r.path.equals(path)) list.add(r);
        }
        return list;
    }

    private Notification savedNotification(CacheEntry track) {
        Notification n = notifications.getNotification((int) track.hashKey);
        // Only a notification on channelIds[1] counts as saved; a progress or error notification
        // under the same id gives null.
        return n != null && notifier.channelIds[1].equals(n.getChannelId()) ? n : null;
    }

    private String percentShown(CacheEntry track) {
        Notification n = notifier.notifications.get(track.hashKey);
        // null until the notifier holds a notification for this track.
        if (n == null) return null;
        View v = n.contentView.apply(main, null);
        return ((TextView) v.findViewById(R.id.percents_downloaded)).getText().toString();
    }

    private DownloadManager.DownloadWorker worker(CacheEntry track) {
        // Matched by identity, so another entry for the same file isn't found.
        for (DownloadManager.DownloadWorker w : notifier.manager.workers) {
            if (w.task == track) return w;
        }
        return null;
    }

    private static long rowId(String uri) {
        return ContentUris.parseId(Uri.parse(uri));
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms, running the messages and delayed posts that fall
        // due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for the workers, running the main looper (messages, frames, delayed posts) meanwhile. */
    private static void waitFor(BooleanSupplier done) {
        // Gives up after 20 s of wall time.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Each round sleeps 10 ms for the workers and then advances the main looper by 50 ms.
            idle(50);
        }
    }

    /** A mono 44.1 kHz 16-bit WAV tone. */
    private static byte[] wav(int seconds) throws IOException {
        // For 2 s: 88200 samples, 176400 data bytes, and 36 + 176400 = 176436 as the RIFF size.
        int samples = 44100 * seconds;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        // reverseBytes turns DataOutputStream's big-endian writes into the little-endian order WAV
        // uses.
        out.writeInt(Integer.reverseBytes(36 + samples * 2));
        out.writeBytes("WAVEfmt ");
        // 16 is the size of the PCM fmt chunk; the two shorts that follow are format 1 (PCM) and
        // one channel.
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(44100));
        // 88200 bytes per second = 44100 samples × 2 bytes; block align 2 and 16 bits per sample
        // follow.
        out.writeInt(Integer.reverseBytes(88200));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples * 2));
        for (int i = 0; i < samples; i++) {
            // A 440 Hz sine at amplitude 8000, well inside the 16-bit range of ±32767.
            out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100.0))));
        }
        return bytes.toByteArray();
    }
}
