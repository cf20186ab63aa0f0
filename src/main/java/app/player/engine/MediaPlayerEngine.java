/*
 * Plays media through Android's MediaPlayer behind the PlaybackEngine contract. attachService
 * creates the player with a partial wake lock and music audio settings, and registers this object
 * as its error, completion and buffering listener. Completion asks the service for the next track,
 * and errors abort loading and are reported as handled. Buffering progress arrives only through
 * the listener, so it is cached in a field, and prepare answers its callback from a prepared
 * listener.
 */
package app.player.engine;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.selnemex.forel.skumbria.MusicService;

import java.io.FileDescriptor;

/**
 * MediaPlayer backend that acts as its own error, completion and buffering listener.
 */
public class MediaPlayerEngine extends PlaybackEngine implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener {

    /**
     * Null before attachService and after release; isCreated reports which, and the other calls
     * use it without a check.
     */
    public MediaPlayer player;
    /**
     * Last reported buffering percentage; reset sets it back to 0.
     */
    public int percent = 0;

    @Override
    public void attachService(MusicService musicService) {
        this.service = musicService;
        player = new MediaPlayer();
        // The partial wake lock keeps the CPU running during playback and needs the WAKE_LOCK
        // permission.
        player.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnErrorListener(this);
        player.setOnCompletionListener(this);
        player.setOnBufferingUpdateListener(this);
        // KITKAT_WATCH is API 20, so API 21 and later use AudioAttributes, and older versions set
        // the legacy stream type.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build());
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public boolean isCreated() {
        return player != null;
    }

    @Override
    public boolean isPlaying() throws Exception {
        return player.isPlaying();
    }

    @Override
    public void pause() throws Exception {
        player.pause();
    }

    @Override
    public void release() {
        MediaPlayer mediaPlayer = player;
        if (mediaPlayer != null) {
            // The field is cleared before the background release, so isCreated turns false at
            // once.
            player = null;
            // releasing can block, so it runs on a low-priority background thread
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
            thread.setName("MP release thread");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    @Override
    public void reset() {
        // reset returns MediaPlayer to its idle state, so a data source and prepare are needed
        // again before playback.
        percent = 0;
        player.reset();
    }

    @Override
    public void start() throws Exception {
        player.start();
    }

    @Override
    public void stop() throws Exception {
        player.stop();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        service.playNextOnComplete();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        this.percent = percent;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion as
        // well.
        service.abortLoading();
        return true;
    }

    @Override
    public void seekTo(int position) {
        player.seekTo(position);
    }

    @Override
    public void prepare(final String tag, final Handler.Callback callback) {
        // Unlike ExoPlayerEngine, this fires on every onPrepared, and arg1 stays 0. The tag
        // travels in the listener's tag field.
        this.player.setOnPreparedListener(new PrepareListener(tag) {
            @Override
            public void onPrepared(MediaPlayer player) {
                Message message = new Message();
                message.obj = tag;
                callback.handleMessage(message);
            }
        });
        // prepareAsync returns at once; the listener above answers when preparation finishes.
        this.player.prepareAsync();
    }

    @Override
    public void setDataSource(String dataSource) throws Exception {
        // MediaPlayer accepts a data source only in its idle state, which means after
        // attachService or reset.
        player.setDataSource(dataSource);
    }

    @Override
    public void setDataSourceUri(Context context, Uri uri) throws Exception {
        player.setDataSource(context, uri);
    }

    @Override
    public void setDataSourceFd(FileDescriptor fd) throws Exception {
        player.setDataSource(fd);
    }

    @Override
    public int getBuffered() {
        return percent;
    }

    /**
     * Carries the tag for a prepared listener; the anonymous subclass in prepare supplies
     * onPrepared.
     */
    public abstract class PrepareListener implements MediaPlayer.OnPreparedListener {
        public String tag;

        public PrepareListener(String tag) {
            this.tag = tag;
        }
    }
}
