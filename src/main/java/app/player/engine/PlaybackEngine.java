/*
 * Common contract through which the service drives either the MediaPlayer or the ExoPlayer
 * backend. attachService must come first, because both backends build their player there. A data
 * source is set next, and prepare then reports back through a callback whose message obj carries
 * the given tag.
 */
package app.player.engine;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.selnemex.forel.skumbria.MusicService;

import java.io.FileDescriptor;

public abstract class PlaybackEngine {

    /**
     * Set by attachService; backends call it for track completion and for load errors.
     */
    public MusicService service;

    public abstract void attachService(MusicService musicService);

    public abstract int getBuffered();

    public abstract int getCurrentPosition();

    public abstract int getDuration();

    public abstract boolean isCreated();

    public abstract boolean isPlaying() throws Exception;

    public abstract void pause() throws Exception;

    public abstract void prepare(String tag, Handler.Callback callback);

    public abstract void release();

    public abstract void reset();

    public abstract void seekTo(int position);

    public abstract void setDataSource(String dataSource) throws Exception;

    public abstract void setDataSourceFd(FileDescriptor fileDescriptor) throws Exception;

    public abstract void setDataSourceUri(Context context, Uri uri) throws Exception;

    public abstract void start() throws Exception;

    public abstract void stop() throws Exception;
}
