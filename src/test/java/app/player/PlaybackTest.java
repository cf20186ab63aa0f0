package app.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.cache.model.CacheEntry;
import app.cache.model.CacheEntryList;
import app.player.engine.MediaPlayerEngine;

import com.selnemex.forel.skumbria.CustomApplication;
import com.selnemex.forel.skumbria.MusicMainActivity;
import com.selnemex.forel.skumbria.MusicService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void exploreWav() throws Exception { explore("/tmp/player-x/tone.wav"); }
    @Test
    public void exploreMp3() throws Exception { explore("/tmp/player-x/tone.mp3"); }

    public void explore(String f) throws Exception {
        File noise = new File(f);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(noise.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        MusicMainActivity main = Robolectric.buildActivity(MusicMainActivity.class).setup().get();
        CacheEntry t = new CacheEntry(3, "a", "Artist A", null);
        t.filePath = noise.getAbsolutePath();
        t.url = "http://127.0.0.1:1/none.jpg";
        CacheEntryList list = new CacheEntryList();
        list.add(t);
        main.trackList.setVisibility(android.view.View.VISIBLE);
        main.trackAdapter.setTracks(list);
        waitFor(() -> main.trackList.getChildCount() > 0);
        MusicService service = CustomApplication.instance.playerConnection.service;
        System.out.println("SERVICE " + service);
        main.trackList.getChildAt(0).performClick();
        long t0 = System.currentTimeMillis();
        waitFor(() -> service.currentTask != null && service.currentTask.completed || System.currentTimeMillis() - t0 > 8000);
        System.out.println("LOG " + f + service.currentTask.log + " engine " + service.player.engine + " playing " + service.isPlaying() + " active " + service.player.active+" dur "+service.duration);
        for (int i = 0; i < 30; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
          System.out.println("T " + (System.currentTimeMillis()-t0) + " pos " + service.getPosition() + " playing " + service.isPlaying() + " restart " + service.restartOnPrev + " track " + service.currentTrack + " engine " + service.player.engine); }
    }
}
