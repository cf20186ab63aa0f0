/*
 * Prepares one playback attempt. It takes the current feed source and asks it to describe the
 * service's current track and error code. A null description means no error: the track's resolved
 * path is then posted to startPlayback on the main looper, or onComplete is posted when the path
 * is null. A non-null description also ends in onComplete. Progress markers are appended to the
 * attempt's log along the way.
 */
package app.player;

import android.os.Handler;
import android.os.Looper;

import app.feed.source.SourceFactory;

import com.selnemex.forel.skumbria.MusicService;

public class PlaybackStarter implements Runnable
{
    public final MusicService.PlaybackAttempt task;

    public PlaybackStarter(MusicService.PlaybackAttempt task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        this.task.log.append("1.1 ");
        this.task.fileStreamOut = SourceFactory.getInstance().getSource();
        this.task.log.append("ser: ").append(this.task.fileStreamOut.getKind()).append(" ");
        MusicService.PlaybackAttempt task = this.task;
        task.errorMessage = task.fileStreamOut.describe(task.getService().currentTrack, task.getService().errorCode);
        if (task.errorMessage == null)
        {
            task.log.append("1.2 ");
            final String path = this.task.track.resolvePath();
            if (path != null)
            {
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        PlaybackStarter.this.task.startPlayback(path);
                    }
                });
            } else
            {
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        PlaybackStarter.this.task.onComplete();
                    }
                });
            }
            this.task.log.append("1.3 ");
        } else
        {
            task.log.append("1.1.1 ");
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    PlaybackStarter.this.task.onComplete();
                }
            });
        }
        // Cleared as soon as the posts are queued, which can be before startPlayback or onComplete
        // actually runs on the main thread.
        this.task.loaderThread = null;
    }
}
