/*
 * Plays media through ExoPlayer behind the PlaybackEngine contract. attachService builds the
 * player, the track selector and the data source factory, and registers one listener.
 * setDataSource or setDataSourceUri then builds a progressive media source, and prepare hands it
 * to the player along with a one-shot callback. The listener answers that callback once, on the
 * first ready state or on an error, and then clears it. With no callback pending, an error goes to
 * the service's abortLoading instead, and an ended state always calls playNextOnComplete. A
 * running log of step markers is sent as a stats event when playback fails.
 */
package app.player.engine;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import app.network.stats.StatsClient;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.selnemex.forel.skumbria.CustomApplication;
import com.selnemex.forel.skumbria.MusicService;

import java.io.File;
import java.io.FileDescriptor;

public class ExoPlayerEngine extends PlaybackEngine {

    public SimpleExoPlayer player;
    /**
     * Built by the setDataSource methods and consumed by prepare, so a data source must be set
     * before prepare.
     */
    public MediaSource mediaSource;
    public DefaultDataSourceFactory dataSourceFactory;
    /**
     * Pending prepare callback; the listener fires it at most once and then nulls it, so later
     * ready states do not fire it again.
     */
    public Handler.Callback callback = null;
    /**
     * Created by attachService, which therefore must run before release, setDataSourceUri or
     * setDataSourceFd, since all three append to it.
     */
    public StringBuilder log;
    public String callbackToken = "";

    @Override
    public void attachService(MusicService musicService) {
        this.service = musicService;
        log = new StringBuilder();
        log.append("1");
        // A player left from an earlier attach is released before a new one replaces it.
        if (player != null) {
            log.append("2");
            player.release();
        }
        log.append("3");
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(musicService, videoTrackSelectionFactory);
        log.append("4");
        log.append("5");
        player = new SimpleExoPlayer.Builder(musicService).setTrackSelector(trackSelector).build();
        // The user agent for network requests is built from the service's package name by
        // Util.getUserAgent.
        dataSourceFactory = new DefaultDataSourceFactory(musicService, Util.getUserAgent(musicService, musicService.getPackageName()));
        log.append("6");
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // The error message and the markers gathered so far are logged as stats event 250.
                log.append("B:").append(error.getMessage()).append("|").append(ExoPlaybackException.class.getName()).append("|");
                StatsClient stat = new StatsClient();
                stat.logEvent(250, log.toString());
                // A pending prepare gets an error reply with arg1 set to 65464, unlike the ready
                // reply, which leaves arg1 at 0; the callback is then cleared.
                if (callback != null) {
                    Message message = new Message();
                    message.obj = callbackToken;
                    message.arg1 = 65464;
                    callback.handleMessage(message);
                    callback = null;
                } else {
                    service.abortLoading();
                }
                error.toString();
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playerState) {
                switch (playerState) {
                    // Only the first ready state after prepare answers the callback, because the
                    // callback is nulled once it has been called.
                    case Player.STATE_READY:
                        if (callback != null) {
                            Message message = new Message();
                            message.obj = callbackToken;
                            callback.handleMessage(message);
                            callback = null;
                        }
                        break;
                    case Player.STATE_ENDED:
                        service.playNextOnComplete();
                        break;
                }
            }
        });
    }

    @Override
    public int getBuffered() {
        return player.getBufferedPercentage();
    }

    @Override
    public int getCurrentPosition() {
        // The millisecond position is narrowed from long to int, which holds up to 2147483647 ms,
        // about 24.8 days.
        return (int) player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        // An unknown duration (C.TIME_UNSET) is -1, as MediaPlayer reports it.
        return player.getDuration() == C.TIME_UNSET ? -1 : (int) player.getDuration();
    }

    @Override
    public boolean isCreated() {
        return player != null;
    }

    @Override
    public boolean isPlaying() throws Exception {
        // A player that is buffering with play-when-ready set still counts as playing; paused,
        // idle or ended players do not.
        return player != null &&
                player.getPlaybackState() != Player.STATE_ENDED &&
                player.getPlaybackState() != Player.STATE_IDLE &&
                player.getPlayWhenReady();
    }

    @Override
    public void pause() throws Exception {
        player.setPlayWhenReady(false);
    }

    @Override
    public void release() {
        // Every field that attachService sets is nulled except log, so attachService must run
        // again before the engine is reused.
        log.append("release");
        if (player != null) {
            log.append("7");
            player.release();
        }
        log.append("8");
        dataSourceFactory = null;
        mediaSource = null;
        service = null;
        player = null;
    }

    @Override
    public void reset() {
        try {
            // stop(true) also resets the player; any failure is printed and swallowed, so reset
            // never throws, unlike stop.
            player.stop(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void start() throws Exception {
        player.setPlayWhenReady(true);
    }

    @Override
    public void stop() throws Exception {
        player.stop(true);
    }

    @Override
    public void seekTo(int position) {
        player.seekTo(position);
    }

    @Override
    public void prepare(String callbackToken, Handler.Callback callback) {
        // The callback and token are stored before preparing, because the listener reads them when
        // the ready state or an error arrives.
        this.callback = callback;
        this.callbackToken = callbackToken;
        player.prepare(mediaSource);
    }

    @Override
    public void setDataSource(String dataSource) throws Exception {
        Uri uri = dataSource.startsWith("http") ? Uri.parse(dataSource) : Uri.fromFile(new File(dataSource));
        mediaSource = new ProgressiveMediaSource
                .Factory(dataSourceFactory, new DefaultExtractorsFactory())
                .createMediaSource(uri);
    }

    @Override
    public void setDataSourceUri(Context context, Uri uri) throws Exception {
        try {
            // Records the URI and the current track's retryCount; if reading the track throws, the
            // exception message is logged in its place.
            log.append("s2:").append(uri).append("|--")
                    .append(CustomApplication.instance.playerConnection.getCurrentTrack().retryCount).append("-|");
        } catch (Exception e) {
            log.append("s2:").append(uri).append("|").append(e.getMessage());
        }
        mediaSource = new ProgressiveMediaSource
                .Factory(dataSourceFactory, new DefaultExtractorsFactory())
                .createMediaSource(uri);
    }

    @Override
    public void setDataSourceFd(FileDescriptor fd) throws Exception {
        log.append("s3|");
        // This engine cannot play from a file descriptor, so the call always throws after logging
        // its marker.
        throw new Exception("Can't play from file descriptor");
    }
}
