/*
 * Plays tracks from a shared playlist through a PlaybackController engine, mirrors the current
 * track to the system media controls and a foreground notification, and reports state codes to
 * registered listeners. playTrack builds a PlaybackAttempt that loads a path into the engine and
 * prepares it. The prepare callback starts playback and calls onComplete, which posts message 29
 * to the handler on success or 28 on failure. While playing, the handler reposts message 123 each
 * second to refresh the notification. loadingTrackId is nonzero while a track loads, and
 * playTrack, pause and both skip methods refuse to act then; initMediaSession builds what
 * releasePlayer tears down.
 */
package com.selnemex.forel.skumbria;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.media.session.MediaButtonReceiver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.DocumentsContract;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import app.support.AdapterNotifier;
import app.player.PlaybackStarter;
import app.locale.HttpClient;
import app.locale.LocaleStrings;
import streamproxy.HttpProxyServer;
import app.network.stats.StatsClient;
import app.feed.source.FeedSource;
import app.player.engine.ExoPlayerEngine;
import app.player.engine.MediaPlayerEngine;
import app.player.engine.PlaybackController;
import app.player.engine.PlaybackEngine;
import app.image.cache.ImageLoader;
import app.cache.listener.CacheListener;
import app.cache.model.CacheEntry;
import app.cache.model.CacheEntryList;
import app.receiver.HeadsetReceiver;
import app.receiver.MediaActionReceiver;
import app.settings.AppConstants;
import app.settings.MediaFileResolver;
import app.settings.MessageToast;
import app.settings.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.HashSet;

/**
 * Bound service that clients reach through LocalBinder. It also listens for audio focus changes so
 * it can pause and resume around other apps' audio.
 */
public class MusicService
    extends
      Service
    implements
      AudioManager.OnAudioFocusChangeListener
{

    /**
     * Handed out by onBind; clients read LocalBinder.service to call this service's methods
     * directly.
     */
    public final IBinder        binder                   = new LocalBinder();
    /**
     * Owns the current engine; releasePlayer nulls the engine, and initMediaSession or
     * startPlayback rebuilds it when isEngineReady is false.
     */
    public PlaybackController   player;
    /**
     * Taken from MediaFileResolver.INSTANCE.songs in onCreate; its order drives next and previous,
     * which wrap at both ends.
     */
    public CacheEntryList       playlist;
    /**
     * Set from the engine once prepare succeeds in startPlayback; getDuration hides it while a
     * track is loading.
     */
    public int                  duration                 = 0;
    /**
     * Read by playNextOnComplete and PlaybackAttempt.loadSource.
     */
    public boolean              useProxy            = false;
    /**
     * Set by playTrack before loading begins. notifyListeners does nothing while it is null, and
     * most metadata code reads it without a null check.
     */
    public CacheEntry           currentTrack;
    /**
     * Stamped with the wall clock when the engine starts; playNextOnComplete reads it once and
     * zeroes it.
     */
    public long                 playbackStartTime        = 0;
    public AudioManager         audioManager;
    public ComponentName        mediaButtonComponent;
    public RemoteControlClient  remoteClient;
    public MediaSessionCompat   mediaSession;
    public HeadsetReceiver      headsetReceiver;
    /**
     * True only when a focus loss paused a playing track, so a later focus gain resumes only in
     * that case.
     */
    public boolean              pausedByFocus            = false;
    /**
     * Read only in skipNext, where any value other than 1 passes the check there.
     */
    public int                  repeatMode               = 3;
    /**
     * Passed to StorageUtils.ensureChannel on each notification update and replaced by its result.
     */
    public Object               notificationChannel      = null;
    public NotificationManager  notificationManager      = null;
    /**
     * Set by PlaybackAttempt.onError to 24351 for the qualifying IOException and to -1 otherwise.
     */
    public int                  errorCode                = -1;
    /**
     * Hash key of a track whose load failed. playNextOnComplete compares it with the current track
     * to skip one automatic advance.
     */
    public long                 failedTrackId            = 0;
    /**
     * Nonzero while a track is loading; isLoading tests this. It is cleared when prepare succeeds,
     * in onComplete, in PlaybackAttempt.cancel and in abortLoading.
     */
    public long                 loadingTrackId           = 0;
    public MediaActionReceiver  notificationActionReceiver = null;
    public MediaButtonReceiver  mediaButtonReceiver      = null;
    public BroadcastReceiver    metadataReceiver         = null;
    public CustomApplication    app                      = CustomApplication.instance;
    /**
     * The newest PlaybackAttempt; playTrack and abortLoading cancel it before anything replaces
     * it.
     */
    public PlaybackTask         currentTask              = null;
    /**
     * Created lazily by PlaybackAttempt.loadSource the first time a remote track is routed through
     * the proxy, then reused.
     */
    public HttpProxyServer      proxyCache               = null;

    /**
     * Built with only a callback, so it runs on the looper of the thread that constructs the
     * service. Each message first samples position and duration for the progress value.
     */
    public Handler              handler                  = new Handler(new Handler.Callback()
                                                         {

                                                             @Override
                                                             public boolean handleMessage(Message msg)
                                                             {
                                                                 // Position and duration feed the progress value.
                                                                 // getPosition returns -1 when the engine throws,
                                                                 // which the cases below treat as having no engine.
                                                                 int pos = getPosition();
                                                                 int trackDuration = getDuration();
                                                                 int perMille = 0;
                                                                 // Progress is in thousandths. For example, position
                                                                 // 30000 and duration 120000 give 1000 * 30000 /
                                                                 // 120000 = 250. The long multiply avoids int
                                                                 // overflow for positions above about 2,147,483, and
                                                                 // a zero duration leaves 0 instead of dividing by
                                                                 // zero.
                                                                 if(trackDuration > 0)
                                                                     perMille = ((int) ((long) 1000 * pos / trackDuration));
                                                                 switch(msg.what)
                                                                 {
                                                                     // Carries an optional Bitmap in obj.
                                                                     // updateMediaSession stores it weakly on the current
                                                                     // track and publishes metadata; the notification is
                                                                     // redrawn with it, and then the one-second refresh
                                                                     // loop is scheduled.
                                                                     case 563:
                                                                         if(pos >= 0)
                                                                         {
                                                                             Bitmap bitmap = null;
                                                                             if(msg.obj != null)
                                                                                 bitmap = (Bitmap) msg.obj;
                                                                             updateMediaSession(-1, bitmap);
                                                                             updateNotification(MusicService.this, bitmap, perMille);
                                                                             Message newMsg = handler.obtainMessage(123);
                                                                             handler.sendMessageDelayed(newMsg, 1000);
                                                                         }
                                                                         break;
                                                                     // Redraws the notification with whatever artwork the
                                                                     // weak reference still holds. Clearing pending 123s
                                                                     // before reposting keeps a single refresh loop, even
                                                                     // when resume or pause queued extra ones, and the
                                                                     // loop stops once isPlaying turns false.
                                                                     case 123:
                                                                         if(pos >= 0)
                                                                         {
                                                                             updateNotification(MusicService.this, currentTrack != null && currentTrack.bitmapRef != null ? currentTrack.bitmapRef.get() : null, perMille);
                                                                             handler.removeMessages(123);
                                                                             if(isPlaying())
                                                                             {
                                                                                 Message newMsg = handler.obtainMessage(123);
                                                                                 handler.sendMessageDelayed(newMsg, 1000);
                                                                             }
                                                                         }
                                                                         break;
                                                                     // Posted by PlaybackTask.onComplete after the engine
                                                                     // started a track.
                                                                     case 29:
                                                                         notifyListeners(-1);
                                                                         break;
                                                                     // Failure message from onComplete: arg1 is the
                                                                     // task's resultCode and obj the text to show. A null
                                                                     // obj shows a fixed localized message. In every
                                                                     // branch the service shuts down afterwards.
                                                                     case 28:
                                                                         if(msg.obj == null)
                                                                         {
                                                                             MessageToast.makeText(MusicService.this, CustomApplication.instance.getLocalizedString(R.string.neuiwrragroo_nsmgd__olnk), Toast.LENGTH_LONG).show();
                                                                             notifyListeners(-8);
                                                                         }
                                                                         else if(msg.obj instanceof String)
                                                                         {
                                                                             String msgString = (String) msg.obj;
                                                                             // loadSource sets resultCode to -7 for load errors;
                                                                             // listeners get -7 for those and -8 for anything
                                                                             // else.
                                                                             if(msg.arg1 == -7)
                                                                                 notifyListeners(-7);
                                                                             else
                                                                                 notifyListeners(-8);
                                                                             MessageToast.makeText(MusicService.this, msgString, Toast.LENGTH_LONG).show();
                                                                         }
                                                                         shutdown();
                                                                         break;
                                                                     // Pauses first so the engine stops before shutdown
                                                                     // releases it.
                                                                     case 125:
                                                                         pause();
                                                                         shutdown();
                                                                         break;
                                                                 }
                                                                 return true;
                                                             }
                                                         });

    /**
     * Installed on the MediaSessionCompat by initMediaSession; only onMediaButtonEvent does any
     * work.
     */
    public final MediaSessionCompat.Callback mediaCallback             = new MediaSessionCompat.Callback()
                                                                       {

                                                                           @Override
                                                                           public void onPlay()
                                                                           {}

                                                                           @Override
                                                                           public void onPause()
                                                                           {}

                                                                           @Override
                                                                           public boolean onMediaButtonEvent(Intent mediaButtonEvent)
                                                                           {
                                                                               if(Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction()))
                                                                               {
                                                                                   // Button presses are ignored while a track loads,
                                                                                   // because playTrack and the skip methods would
                                                                                   // refuse them anyway.
                                                                                   if(!MusicService.this.isLoading())
                                                                                   {
                                                                                       KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                                                                                       if(event == null)
                                                                                       {
                                                                                           return true;
                                                                                       }
                                                                                       int keycode = event.getKeyCode();
                                                                                       int action = event.getAction();
                                                                                       // Acts only on a key-up with repeat count 0, so one
                                                                                       // physical press triggers exactly one action.
                                                                                       // Returning true keeps the session from applying its
                                                                                       // own default handling.
                                                                                       if(event.getRepeatCount() != 0 || action == KeyEvent.ACTION_DOWN)
                                                                                           return true;
                                                                                       switch(keycode)
                                                                                       {
                                                                                           case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                                                                           case KeyEvent.KEYCODE_MEDIA_STOP:
                                                                                               pause();
                                                                                               break;
                                                                                           case KeyEvent.KEYCODE_HEADSETHOOK:
                                                                                           case KeyEvent.KEYCODE_MEDIA_PLAY:
                                                                                           case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                                                                               // Toggle rule: pause if playing; resume if the
                                                                                               // position lies strictly between 0 and the duration;
                                                                                               // otherwise restart the current track from its
                                                                                               // start. For example, position 0 or position equal
                                                                                               // to the duration both replay the track.
                                                                                               if(isPlaying())
                                                                                                   pause();
                                                                                               else if(getPosition() > 0 && getPosition() < getDuration())
                                                                                                   resume();
                                                                                               else
                                                                                                   playTrack(currentTrack);
                                                                                               break;
                                                                                           case KeyEvent.KEYCODE_MEDIA_NEXT:
                                                                                               if(currentTrack != null)
                                                                                                   skipNext();
                                                                                               break;
                                                                                           case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                                                                               if(currentTrack != null)
                                                                                                   skipPrevious();
                                                                                               break;
                                                                                       }
                                                                                   }
                                                                               }
                                                                               return true;
                                                                           }
                                                                       };

    /**
     * Static bridge that the main-looper Runnable in onComplete uses to send a state code.
     */
    public static void dispatchState(MusicService service, int code)
    {
        service.notifyListeners(code);
    }

    /**
     * Releases the engine, session and focus if the object is collected without onDestroy having
     * run.
     */
    @Override
    public void finalize()
        throws Throwable
    {
        releasePlayer();
        super.finalize();
    }

    /**
     * Cancel runs first. If a load was in progress, cancel itself clears loadingTrackId and sends
     * -8, so listeners then receive -8 followed by -4 before the toast is shown.
     */
    public void abortLoading()
    {
        if(currentTask != null)
            currentTask.cancel();
        releasePlayer();
        loadingTrackId = 0;
        notifyListeners(-4);
        MessageToast.makeText(this, CustomApplication.instance.getLocalizedString(R.string.neuiwrragroo_nsmgd__olnk), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns true once it has asked for another track; returns false while loading or when there
     * is no current track or no playlist.
     */
    public boolean skipNext()
    {
        if(isLoading())
        {
            MessageToast.makeText(this, LocaleStrings.getInstance().localeText95, Toast.LENGTH_LONG).show();
            return false;
        }
        boolean result = false;
        if(currentTrack != null)
        {
            if(playlist != null && playlist.size() > 0)
            {
                CacheEntry newTrack = null;
                // The next index wraps to the start. With 5 entries and the current track at index
                // 4, the index becomes 5 and then 0.
                int indexCurr = playlist.indexOf(currentTrack);
                indexCurr++;
                if(indexCurr == playlist.size())
                    indexCurr = 0;
                // If fetching the computed entry throws, playback falls back to the first playlist
                // entry.
                try
                {
                    newTrack = playlist.getEntry(indexCurr);
                    if(currentTrack != null && repeatMode != 1 && playlist.size() > 1 && currentTrack.hashKey == newTrack.hashKey)
                    {
                        String trackInfo = "current_track: " + currentTrack + ",  next_track: " + newTrack;
                    }
                    playTrack(newTrack);
                }
                catch(Exception e)
                {
                    playTrack(playlist.getEntry(0));
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Steps backwards with wrap-around. With no current track it plays the last entry but still
     * returns false.
     */
    public boolean skipPrevious()
    {
        if(isLoading())
        {
            MessageToast.makeText(this, LocaleStrings.getInstance().localeText95, Toast.LENGTH_LONG).show();
            return false;
        }
        boolean result = false;
        if(currentTrack == null)
        {
            if(playlist != null && playlist.size() > 0)
            {
                playTrack(playlist.getEntry(playlist.size() - 1));
            }
            return result;
        }
        if(playlist != null && playlist.size() > 0)
        {
            CacheEntry newTrack = null;
            int indexCurr = playlist.indexOf(currentTrack);
            indexCurr--;
            // Moving back from index 0 gives -1, which wraps to the last entry; with 5 entries
            // that is index 4.
            if(indexCurr < 0 || indexCurr >= playlist.size())
                indexCurr = playlist.size() - 1;
            if(indexCurr < 0)
                indexCurr = 0;
            newTrack = playlist.getEntry(indexCurr);
            playTrack(newTrack);
            result = true;
        }
        return result;
    }

    /**
     * Reads the controller into a local and asks the engine only when isEngineReady is true. An
     * engine exception is printed and reported as not playing.
     */
    public boolean isPlaying()
    {
        boolean result = false;
        PlaybackController p = player;
        if(p.isEngineReady())
        {
            try
            {
                result = p.engine.isPlaying();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns 0 while loading and -1 when the engine throws, for example when releasePlayer has
     * nulled it. The handler uses -1 to stop refreshing.
     */
    public int getPosition()
    {
        int result;
        try
        {
            result = isLoading() ? 0 : player.engine.getCurrentPosition();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }

    public boolean isLoading()
    {
        return loadingTrackId != 0;
    }

    /**
     * Hides the stored duration while loading, so the notification progress stays at 0 until
     * prepare stores a new value.
     */
    public int getDuration()
    {
        if(isLoading())
            return 0;
        return duration;
    }

    /**
     * Pauses only if the engine reports playing. startPositionUpdates(false) sends one 123, which
     * redraws the notification with the play icon and does not reschedule because playback
     * stopped; state 1 marks the session paused.
     */
    public void pause()
    {
        if(isLoading())
        {
            MessageToast.makeText(this, LocaleStrings.getInstance().localeText95, Toast.LENGTH_LONG).show();
            return;
        }
        try
        {
            if(isPlaying())
            {
                player.engine.pause();
                startPositionUpdates(false);
                updateMediaSession(1, null);
                notifyListeners(-5);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            handler.removeMessages(123);
            releasePlayer();
            initMediaSession();
            notifyListeners(-4);
        }
    }

    /**
     * Unlike pause, this does not check isLoading. Both startPositionUpdates(false) and the
     * explicit send queue a 123; each one clears pending 123s before reposting, so a single
     * one-second loop results.
     */
    public void resume()
    {
        try
        {
            player.engine.start();
            startPositionUpdates(false);
            updateMediaSession(0, null);
            handler.sendEmptyMessage(123);
            notifyListeners(-2);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            handler.removeMessages(123);
            releasePlayer();
            initMediaSession();
            notifyListeners(-4);
        }
    }

    /**
     * Undoes initMediaSession and frees the engine. It may run several times: from onUnbind,
     * onDestroy, shutdown, finalize and failure paths.
     */
    public void releasePlayer()
    {
        // Media-button and remote-control-client unregistration on older APIs and session release
        // on newer ones mirror the two setup branches in initMediaSession.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            if(audioManager != null)
            {
                audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
                audioManager.unregisterRemoteControlClient(remoteClient);
            }
        }
        else
        {
            if(mediaSession != null)
            {
                mediaSession.release();
                mediaSession = null;
            }
        }
        // Nulling audioManager matters because initMediaSession returns early while it is set;
        // after this the next initMediaSession requests focus and builds the session again.
        if(audioManager != null)
        {
            audioManager.abandonAudioFocus(MusicService.this);
            audioManager = null;
        }
        // After release the engine reference is set to null, so isPlaying and getPosition fall
        // back to false and -1 and the next start rebuilds an engine.
        PlaybackController p = player;
        if(p != null)
        {
            if(p.engine != null)
            {
                p.engine.release();
            }
            p.engine = null;
        }
        if(metadataReceiver != null)
        {
            try
            {
                unregisterReceiver(metadataReceiver);
                metadataReceiver = null;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        // Drops the artwork reference so the bitmap can be collected once playback is torn down.
        if(currentTrack != null)
        {
            if(currentTrack.bitmapRef != null && currentTrack.bitmapRef.get() != null)
            {
                currentTrack.bitmapRef.clear();
            }
        }
    }

    /**
     * Sets up state that lives as long as the service: the controller, the notification manager,
     * the shared playlist and the headset receiver. The engine itself is created later by
     * initMediaSession.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        duration = 0;
        player = new PlaybackController(MusicService.this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        {
            if(MediaFileResolver.INSTANCE.songs != null)
                playlist = MediaFileResolver.INSTANCE.songs;
            if(playlist != null)
                playlist.size();
        }
        headsetReceiver = new HeadsetReceiver(this);
        // The headset receiver is registered on the receiver's own context and only above
        // KITKAT_WATCH; onDestroy unregisters it through the same context.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
        {
            IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            headsetReceiver.context.registerReceiver(headsetReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    /**
     * Releases playback, then unregisters every receiver still set, and finally sends -3.
     * Receivers registered elsewhere are nulled, so this step skips them.
     */
    @Override
    public void onDestroy()
    {
        releasePlayer();
        if(headsetReceiver != null)
        {
            try
            {
                headsetReceiver.context.unregisterReceiver(headsetReceiver);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            headsetReceiver = null;
        }
        if(notificationActionReceiver != null)
        {
            unregisterReceiver(notificationActionReceiver);
            notificationActionReceiver = null;
        }
        if(mediaButtonReceiver != null)
        {
            unregisterReceiver(mediaButtonReceiver);
            mediaButtonReceiver = null;
        }
        if(metadataReceiver != null)
        {
            unregisterReceiver(metadataReceiver);
            metadataReceiver = null;
        }
        notifyListeners(-3);
        super.onDestroy();
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, without
     * redelivering the intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    /**
     * The last client unbinding releases the engine and session. Returning false means onRebind
     * will not be called for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        releasePlayer();
        return false;
    }

    /**
     * Called when a track finishes. It advances to the next playlist entry, wrapping to the start,
     * unless there is no playlist or current track, or the finished track is the one that just
     * failed to load.
     */
    public void playNextOnComplete()
    {
        if(playlist == null || playlist.size() == 0)
            return;
        if(currentTrack == null)
            return;
        boolean endedAtOnce = false;
        // A completion less than 500 after playback started, for a track longer than 500, counts
        // as an immediate end. playbackStartTime is reset so one start can trigger this only once.
        long diff = System.currentTimeMillis() - playbackStartTime;
        // For example, a start at time t and a completion at t + 200 ms for a 180000 ms track give
        // diff 200, so endedAtOnce is set. A track of 400 or a zero start time never qualifies.
        if(!useProxy && playbackStartTime != 0 && diff < 500 && duration > 500)
            endedAtOnce = true;
        // Nothing in this class clears useProxy once it is set.
        playbackStartTime = 0;
        // A track that ended right after it started makes later remote tracks go through the proxy
        if(endedAtOnce && !useProxy)
        {
            useProxy = true;
        }
        // When the completion belongs to the track whose load just failed, auto-advance is skipped
        // once. The finally clears failedTrackId on both paths, so the next completion advances
        // normally.
        try
        {
            if(failedTrackId == currentTrack.hashKey)
            {
                failedTrackId = 0;
                return;
            }
        }
        finally
        {
            failedTrackId = 0;
        }
        // Listeners get -4 before the next track starts. The index wraps as in skipNext, and
        // playTrack still applies its own isLoading check.
        notifyListeners(-4);
        int indexCurr = playlist.indexOf(currentTrack);
        CacheEntry newTrack = null;
        indexCurr += 1;
        if(indexCurr >= playlist.size())
            indexCurr = 0;
        newTrack = playlist.getEntry(indexCurr);
        playTrack(newTrack);
    }

    /**
     * Stops any playing track, swaps in the new current track, marks it loading, then either
     * starts the load on this thread or hands path resolution to a background thread.
     */
    public void playTrack(CacheEntry track)
    {
        if(isLoading())
        {
            MessageToast.makeText(this, LocaleStrings.getInstance().localeText95, Toast.LENGTH_LONG).show();
            return;
        }
        failedTrackId = 0;
        boolean isError = false;
        // If stopping the old engine throws, the engine is released and the method returns after
        // sending -4, leaving currentTrack unchanged and nothing loading.
        if(isPlaying())
        {
            PlaybackController p = player;
            try
            {
                p.engine.stop();
            }
            catch(Exception e)
            {
                e.printStackTrace();
                isError = true;
                p.service.releasePlayer();
            }
            notifyListeners(-4);
            if(isError)
                return;
        }
        else
            notifyListeners(-4);
        if(currentTrack != null)
        {
            if(currentTrack.bitmapRef != null)
            {
                currentTrack.bitmapRef.clear();
            }
        }
        // isLoading was false on entry, so cancel here only resets the old stream and interrupts
        // its loader thread; it sends no -8.
        if(currentTask != null)
            currentTask.cancel();
        currentTrack = track;
        // From here on isLoading is true. Every exit path of the attempt (success, onComplete,
        // cancel or abortLoading) must clear it, or transport controls stay locked.
        loadingTrackId = track.hashKey;
        // Listeners see -6, then the artwork load and the playing state are published before the
        // engine has any data.
        notifyListeners(-6);
        startPositionUpdates(true);
        updateMediaSession(0, null);
        PlaybackAttempt attempt = new PlaybackAttempt(track);
        currentTask = attempt;
        attempt.log.append("RT: ");
        attempt.log.append("1");
        CacheEntry attemptTrack = attempt.track;
        if(attemptTrack != null && attemptTrack == currentTrack)
        {
            String path = attemptTrack.resolvePath();
            if(path == null)
            {
                // Path not known yet: resolve it on a background thread
                attempt.loaderThread = new Thread(new PlaybackStarter(attempt));
                attempt.loaderThread.start();
            }
            else
                attempt.startPlayback(path);
        }
    }

    /**
     * With animate set, the artwork URI is queued on ImageLoader with this service's handler.
     * Without artwork, or when animate is false, a 123 refresh is sent at once.
     */
    public final void startPositionUpdates(boolean animate)
    {
        if(currentTrack != null)
        {
            if(animate)
            {
                Uri uri = currentTrack.toArtworkUri(true);
                if(uri != null)
                {
                    ImageLoader.getInstance().enqueue(ImageLoader.getInstance().new LoadRequest(handler, uri.toString()));
                }
                else
                {
                    handler.sendEmptyMessage(123);
                }
            }
            else
            {
                handler.sendEmptyMessage(123);
            }
        }
    }

    /**
     * State -1 updates only metadata, 1 marks paused and any other value marks playing. A non-null
     * bitmap is kept weakly on the current track, so currentTrack must be set whenever one is
     * passed.
     */
    public final void updateMediaSession(int state, Bitmap bmp)
    {
        if(bmp != null)
            currentTrack.bitmapRef = new WeakReference<Bitmap>(bmp);
        try
        {
            // Below Lollipop the RemoteControlClient receives the state and metadata, and a sticky
            // metachanged broadcast is sent. The broadcast's playing extra is true only for state
            // 0.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                if(state != -1)
                    remoteClient.setPlaybackState(state == 1 ? RemoteControlClient.PLAYSTATE_PAUSED : RemoteControlClient.PLAYSTATE_PLAYING);
                try
                {
                    try
                    {
                        if(bmp == null || bmp.isRecycled())
                            bmp = null;
                        // Field mapping used throughout: label goes to the artist key, tag to the
                        // album key, the artist field to the title key, and timestamp, which
                        // startPlayback fills with the engine duration, to the duration key.
                        remoteClient.editMetadata(true).putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, currentTrack.label)
                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, currentTrack.tag)
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentTrack.artist)
                        .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, currentTrack.timestamp)
                        .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bmp).apply();
                    }
                    catch(OutOfMemoryError e)
                    {
                        System.gc();
                        remoteClient.editMetadata(true).putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, currentTrack.label)
                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, currentTrack.tag)
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentTrack.artist)
                        .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, currentTrack.timestamp).apply();
                    }
                }
                catch(Exception e2)
                {
                    e2.printStackTrace();
                }
                Intent intent = new Intent("com.android.music.metachanged");
                intent.putExtra("id", 1);
                intent.putExtra("track", currentTrack.artist);
                intent.putExtra("artist", currentTrack.label);
                intent.putExtra("album", currentTrack.tag);
                intent.putExtra("playing", state == 0);
                sendStickyBroadcast(intent);
            }
            else
            {
                // The Lollipop path builds the state with position 0 and speed 0 and sets the
                // session metadata; any exception, such as a session not yet created by
                // initMediaSession's posted task, is printed and ignored.
                if(state != -1)
                {
                    PlaybackStateCompat stateCompat = new PlaybackStateCompat.Builder()
                    .setState(state == 1 ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_PLAYING, 0, 0)
                    .build();
                    mediaSession.setPlaybackState(stateCompat);
                }
                try
                {
                    mediaSession.setMetadata(new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentTrack.label)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, currentTrack.tag).putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTrack.artist)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, currentTrack.timestamp)
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bmp).build());
                }
                catch(OutOfMemoryError e)
                {
                    System.gc();
                    mediaSession.setMetadata(new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentTrack.label)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, currentTrack.tag).putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTrack.artist)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, currentTrack.timestamp).build());
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Two independent steps. First it rebuilds the engine if none is ready. Then, only when
     * audioManager is null, it requests audio focus and registers the media button route, so the
     * second step runs once per releasePlayer cycle.
     */
    public final void initMediaSession()
    {
        if(!player.isEngineReady())
        {
            PlaybackController p = player;
            PlaybackEngine engine = p.engine;
            if(engine != null)
            {
                engine.release();
                p.engine = null;
            }
            // The engine type follows player.useExoPlayer. A failed prepare clears it, so every
            // later engine is a MediaPlayerEngine.
            if(p.useExoPlayer)
                p.engine = new ExoPlayerEngine();
            else
                p.engine = new MediaPlayerEngine();
            // The new engine is handed the controller's service before any data source is set.
            p.engine.attachService(p.service);
        }
        if(audioManager != null)
            return;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested for the music stream with full gain; changes arrive in
        // onAudioFocusChange.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if(mediaButtonReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_BUTTON);
            registerReceiver(mediaButtonReceiver, filter);
        }
        // Media button broadcasts go to the MediaButtonReceiver component through a PendingIntent
        // with request code 0 and no flags.
        mediaButtonComponent = new ComponentName(MusicService.this, MediaButtonReceiver.class);
        final Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mediaButtonComponent);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(MusicService.this, 0, mediaButtonIntent, 0);
        // Below Lollipop the component and a RemoteControlClient are registered with AudioManager,
        // and every transport key is enabled; releasePlayer unregisters both.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
            remoteClient = new RemoteControlClient(pendingIntent);
            audioManager.registerRemoteControlClient(remoteClient);
            remoteClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP
                | RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);
        }
        else
        {
            // The session is created in a task posted to the main looper, so mediaSession stays
            // null until that task runs; updateMediaSession's catch absorbs calls made before
            // then.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable()
            {

                @Override
                public void run()
                {
                    mediaSession = new MediaSessionCompat(MusicService.this, MusicService.this.getClass().getSimpleName(), mediaButtonComponent, null);
                    // The session starts paused at position 0, advertises play, pause, stop and
                    // skip actions, and routes buttons to mediaCallback and the same
                    // PendingIntent.
                    PlaybackStateCompat aState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                    .setState(PlaybackStateCompat.STATE_PAUSED, 0, 0).build();
                    mediaSession.setPlaybackState(aState);
                    mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
                    mediaSession.setCallback(mediaCallback);
                    mediaSession.setMediaButtonReceiver(pendingIntent);
                    mediaSession.setActive(true);
                    // Each screen-on or screen-off broadcast re-publishes the current track's
                    // metadata, adding the artwork only if the weak reference still holds a
                    // bitmap.
                    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                    filter.addAction(Intent.ACTION_SCREEN_OFF);
                    metadataReceiver = new BroadcastReceiver()
                    {

                        @Override
                        public void onReceive(Context context, Intent intent)
                        {
                            if(currentTrack != null)
                            {
                                MediaMetadataCompat.Builder metaTemp = new MediaMetadataCompat.Builder()
                                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentTrack.label)
                                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, currentTrack.tag)
                                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTrack.artist)
                                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, currentTrack.timestamp);
                                if(currentTrack.bitmapRef != null)
                                {
                                    Bitmap bitmap = currentTrack.bitmapRef.get();
                                    if(bitmap != null)
                                    {
                                        metaTemp.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
                                    }
                                }
                                if(mediaSession != null)
                                    mediaSession.setMetadata(metaTemp.build());
                            }
                        }
                    };
                    registerReceiver(metadataReceiver, filter);
                }
            });
        }
    }

    /**
     * Binder returned from onBind; service is fixed to the enclosing instance when the binder is
     * created.
     */
    public class LocalBinder
        extends
          Binder
    {

        public MusicService service = MusicService.this;

    }

    /**
     * Permanent and transient losses pause only a track that is playing and set pausedByFocus; a
     * gain resumes only when that flag is set and then clears it. Other focus codes are ignored.
     */
    @Override
    public void onAudioFocusChange(int focusChange)
    {
        switch(focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                if(pausedByFocus)
                    resume();
                pausedByFocus = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if(isPlaying())
                {
                    pause();
                    pausedByFocus = true;
                }
                break;
        }
    }

    /**
     * Full stop: clears every pending handler message, including the 123 loop, removes the
     * foreground notification, releases playback, sends -3 and unregisters the notification and
     * screen receivers so the next updateNotification registers them again.
     */
    public void shutdown()
    {
        handler.removeMessages(123);
        handler.removeCallbacksAndMessages(null);
        stopForeground(true);
        releasePlayer();
        notifyListeners(-3);
        if(notificationActionReceiver != null)
        {
            unregisterReceiver(notificationActionReceiver);
            notificationActionReceiver = null;
        }
        if(metadataReceiver != null)
        {
            unregisterReceiver(metadataReceiver);
            metadataReceiver = null;
        }
    }

    /**
     * Rebuilds both notification layouts from the current track and posts them as the foreground
     * notification; it does nothing without a current track. The handler calls it each second
     * while playing.
     */
    public static void updateNotification(MusicService ctx, Bitmap bitmap, int progress)
    {
        if(ctx.currentTrack != null)
        {
            RemoteViews smallView = new RemoteViews(ctx.getPackageName(), R.layout.notification_layout);
            // All four PendingIntents share request code 2223 but differ by action. Intent
            // matching compares actions, so each button keeps its own intent instead of
            // overwriting the others.
            Intent prev = new Intent("_-pr");
            Intent pause = new Intent("_-ps");
            Intent next = new Intent("_-cl");
            Intent close = new Intent("_-cn");
            PendingIntent pendingPrevious = PendingIntent.getBroadcast(ctx, 2223, prev, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent pendingPause = PendingIntent.getBroadcast(ctx, 2223, pause, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent pendingNext = PendingIntent.getBroadcast(ctx, 2223, next, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent exitIntent = PendingIntent.getBroadcast(ctx, 2223, close, PendingIntent.FLAG_UPDATE_CURRENT);
            smallView.setOnClickPendingIntent(R.id.btn_play_prev, pendingPrevious);
            smallView.setOnClickPendingIntent(R.id.btn_play_pause, pendingPause);
            smallView.setOnClickPendingIntent(R.id.btn_play_next, pendingNext);
            smallView.setOnClickPendingIntent(R.id.btn_close_notif, exitIntent);
            RemoteViews expend = new RemoteViews(ctx.getPackageName(), R.layout.notification_expend_layout);
            expend.setOnClickPendingIntent(R.id.btn_play_prev, pendingPrevious);
            expend.setOnClickPendingIntent(R.id.btn_play_pause, pendingPause);
            expend.setOnClickPendingIntent(R.id.btn_play_next, pendingNext);
            expend.setOnClickPendingIntent(R.id.btn_close_notif, exitIntent);
            smallView.setTextViewText(R.id.notif_title, ctx.currentTrack.artist);
            if(bitmap != null && !bitmap.isRecycled())
            {
                smallView.setImageViewBitmap(R.id.small_icon, bitmap);
                expend.setImageViewBitmap(R.id.small_icon, bitmap);
            }
            expend.setTextViewText(R.id.notif_title, ctx.currentTrack.artist);
            expend.setTextViewText(R.id.notif_artist, ctx.currentTrack.label);
            // The play and pause button image follows isPlaying at the moment of each redraw; the
            // 123 after a pause or resume brings it up to date.
            if(ctx.isPlaying())
            {
                smallView.setImageViewResource(R.id.btn_play_pause, R.drawable._kelsuiapcc_ab);
                expend.setImageViewResource(R.id.btn_play_pause, R.drawable._kelsuiapcc_ab);
            }
            else
            {
                smallView.setImageViewResource(R.id.btn_play_pause, R.drawable.lc_baaw_k_lrirypaoc);
                expend.setImageViewResource(R.id.btn_play_pause, R.drawable.lc_baaw_k_lrirypaoc);
            }
            // While loading, the previous, play/pause and next buttons are hidden in both layouts,
            // matching the methods that refuse to act during a load.
            if(ctx.isLoading())
            {
                smallView.setViewVisibility(R.id.btn_play_prev, View.GONE);
                smallView.setViewVisibility(R.id.btn_play_pause, View.GONE);
                smallView.setViewVisibility(R.id.btn_play_next, View.GONE);
                expend.setViewVisibility(R.id.btn_play_prev, View.GONE);
                expend.setViewVisibility(R.id.btn_play_pause, View.GONE);
                expend.setViewVisibility(R.id.btn_play_next, View.GONE);
            }
            else
            {
                smallView.setViewVisibility(R.id.btn_play_prev, View.VISIBLE);
                smallView.setViewVisibility(R.id.btn_play_pause, View.VISIBLE);
                smallView.setViewVisibility(R.id.btn_play_next, View.VISIBLE);
                expend.setViewVisibility(R.id.btn_play_prev, View.VISIBLE);
                expend.setViewVisibility(R.id.btn_play_pause, View.VISIBLE);
                expend.setViewVisibility(R.id.btn_play_next, View.VISIBLE);
            }
            // From Lollipop on, the expanded layout's progress bar uses a maximum of 1000 to match
            // the thousandths computed in the handler, and the loading spinner shows only while
            // loading.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                expend.setProgressBar(R.id.notif_progress, 1000, progress, false);
                if(ctx.isLoading())
                {
                    smallView.setViewVisibility(R.id.load_track_progress, View.VISIBLE);
                    expend.setViewVisibility(R.id.load_track_progress, View.VISIBLE);
                }
                else
                {
                    smallView.setViewVisibility(R.id.load_track_progress, View.GONE);
                    expend.setViewVisibility(R.id.load_track_progress, View.GONE);
                }
            }
            // Tapping the notification opens MusicMainActivity with its parent stack built by
            // TaskStackBuilder.
            Intent intent = new Intent(ctx, MusicMainActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
            stackBuilder.addParentStack(new ComponentName(ctx, MusicMainActivity.class));
            stackBuilder.addNextIntent(intent);
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            ctx.notificationChannel = StorageUtils.ensureChannel(ctx.notificationChannel, "mchni", ctx.notificationManager);
            NotificationCompat.Builder notify_builder = null;
            // Above N_MR1 the builder is bound to the "mchni" channel that ensureChannel prepared;
            // older versions pass a null channel.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                notify_builder = new NotificationCompat.Builder(ctx, "mchni");
            else
                notify_builder = new NotificationCompat.Builder(ctx, null);
            notify_builder.setSmallIcon(R.drawable.lc_baaw_k_lrirypaoc);
            notify_builder.setContentIntent(pendingIntent);
            notify_builder.setCustomContentView(smallView);
            notify_builder.setCustomBigContentView(expend);
            notify_builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notify_builder.setPriority(NotificationCompat.PRIORITY_MAX);
            notify_builder.setGroup("");
            Notification notification = notify_builder.build();
            // Each update calls startForeground with the same id, so the notification is replaced
            // in place rather than stacked.
            ctx.startForeground(8734663, notification);
            // The action receiver is registered once for the four button actions; shutdown and
            // onDestroy null it so a later update registers it again.
            if(ctx.notificationActionReceiver == null)
            {
                ctx.notificationActionReceiver = new MediaActionReceiver();
                IntentFilter iFilter = new IntentFilter();
                iFilter.addAction("_-ps");
                iFilter.addAction("_-cl");
                iFilter.addAction("_-pr");
                iFilter.addAction("_-cn");
                ctx.registerReceiver(ctx.notificationActionReceiver, iFilter);
            }
        }
    }

    /**
     * Delivers a state code to every listener in the application's set; HashSet iteration gives no
     * fixed order. Nothing is sent while there is no current track or no listener set.
     */
    public final void notifyListeners(int stateCode)
    {
        CacheEntry track = currentTrack;
        HashSet<CacheListener> audioPlayerListeners = app.listeners;
        if(track == null || audioPlayerListeners == null)
            return;
        for(CacheListener listener : audioPlayerListeners)
        {
            listener.onLoaded(currentTrack, stateCode);
        }
    }

    /**
     * One attempt to load and start a single track. onComplete turns its flags into either a
     * success message or a failure message to the service handler.
     */
    public abstract class PlaybackTask
    {

        /**
         * Stays -1 unless a load step sets -7; it becomes arg1 of failure message 28.
         */
        public int             resultCode    = -1;
        /**
         * Timestamp string passed to prepare. The callback starts playback only when the message
         * carries this same token, so callbacks meant for an earlier attempt are ignored.
         */
        public String          requestToken;
        public CacheEntry      track;
        public String          errorMessage;
        /**
         * Step markers and error details are appended here as the attempt progresses.
         */
        public StringBuffer    log           = null;
        public boolean         valid         = true;
        /**
         * Set by cancel while the track is still loading; it blocks the start in the prepare
         * callback and selects the -8 path in onComplete.
         */
        public boolean         cancelled     = false;
        /**
         * Set only when the prepare callback actually started the engine; onComplete reads it to
         * choose success or failure.
         */
        public boolean         completed     = false;
        public boolean         retried       = false;

        public PlaybackTask(CacheEntry track)
        {
            this.track = track;
            errorMessage = null;
            log = new StringBuffer();
            requestToken = AdapterNotifier.newBuilder("").append(System.currentTimeMillis()).toString();
            new StatsClient();
        }

        public final MusicService getService()
        {
            return MusicService.this;
        }

        public abstract void cancel();

        public void onComplete()
        {
            // An attempt whose track is no longer current has been superseded by a newer
            // playTrack, so its result is dropped.
            if(track == null || track.hashKey != currentTrack.hashKey)
            {
                return;
            }
            loadingTrackId = 0;
            startPositionUpdates(false);
            // Success posts 29 so listeners are notified from the handler's thread.
            if(completed)
            {
                handler.obtainMessage(29).sendToTarget();
            }
            else
            {
                // A failure records failedTrackId so the next completion does not auto-advance
                // past this track. A cancelled attempt reports -8 on the main looper and shows no
                // toast.
                if(retried)
                    return;
                failedTrackId = track.hashKey;
                if(cancelled)
                {
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            dispatchState(MusicService.this, -8);
                        }
                    });
                }
                else
                {
                    Message failureMessage = Message.obtain();
                    failureMessage.what = 28;
                    failureMessage.arg1 = resultCode;
                    String message = null;
                    PlaybackAttempt attempt = (PlaybackAttempt) this;
                    // Failure text: a slow remote response from onError uses localeText59;
                    // otherwise the track's fallback is cleared and the task's errorMessage is
                    // shown.
                    if(attempt.slowResponse)
                    {
                        message = LocaleStrings.getInstance().localeText59;
                    }
                    else
                    {
                        attempt.track.clearFallback();
                        if(attempt.cancelled && attempt.errorMessage == null)
                        {
                            message = LocaleStrings.getInstance().localeText60;
                        }
                        else
                            message = attempt.errorMessage;
                    }
                    failureMessage.obj = message;
                    handler.sendMessage(failureMessage);
                }
            }
        }

        /**
         * Loads a path into the engine and returns true on success. On failure it sets resultCode
         * -7 and errorMessage and returns false, leaving the step reached in the log.
         */
        public boolean loadSource(final String path)
        {
            log.append(path).append(" ");
            try
            {
                // Paths starting with the locale prefix or the file scheme go in as plain strings;
                // anything else is parsed as a Uri and opened through the application context.
                if(path.startsWith(LocaleStrings.getInstance().prefixText) || path.startsWith(AppConstants.getInstance().fileScheme))
                {
                    log.append("5.1.1 ");
                    player.engine.setDataSource(path);
                    log.append("5.1.2 ");
                }
                else
                {
                    log.append("5.2.1 ");
                    player.engine.setDataSourceUri(app, Uri.parse(path));
                    log.append("5.2.2 ");
                }
            }
            catch(Exception e)
            {
                String message = e.getMessage();
                log.append("5.3 ");
                // The class-name test matches only an exception whose class is named exactly
                // IOException, not its subclasses. Only that failure, with "setDataSource failed"
                // in its message, gets the recovery below.
                if(e.getClass().getSimpleName().equals("IOException") && message != null && message.contains("setDataSource failed"))
                {
                    log.append("5.4 ");
                    // Recovery needs a real file: the Uri is mapped to a filesystem path, and if
                    // none exists the load fails as corrupt.
                    String propPath = MediaFileResolver.getPath(Uri.parse(path));
                    if(propPath == null || !(new File(propPath)).exists())
                    {
                        resultCode = -7;
                        errorMessage = LocaleStrings.getInstance().localeText96;
                        valid = false;
                        log.append("5.4.100  ").append("Corrupted file").append("   ").append(e.getMessage()).append("   ")
                        .append(e.getClass().getSimpleName()).append("  ");
                        return false;
                    }
                    log.append("5.5 ");
                    // For this status the engine is reset and given the file path. If that throws
                    // as well, it is reset again and given the file's descriptor; any other status
                    // fails at once.
                    if(message.contains("status=0x80000000"))
                    {
                        try
                        {
                            log.append("5.6 ");
                            player.engine.reset();
                            player.engine.setDataSource(propPath);
                        }
                        catch(Exception e2)
                        {
                            log.append("5.7 ");
                            try
                            {
                                File file = new File(propPath);
                                FileInputStream is = new FileInputStream(file);
                                try
                                {
                                    player.engine.reset();
                                    player.engine.setDataSourceFd(is.getFD());
                                }
                                finally
                                {
                                    is.close();
                                }
                                log.append("5.8 ");
                            }
                            catch(Exception e1)
                            {
                                resultCode = -7;
                                errorMessage = LocaleStrings.getInstance().localeText96;
                                log.append("5.7.100  ").append("Corrupted file").append("   ").append(e2.getMessage()).append("   ")
                                .append(e2.getClass().getSimpleName()).append("  ").append("path ").append(propPath).append(" ");
                                return false;
                            }
                        }
                    }
                    else
                    {
                        resultCode = -7;
                        errorMessage = LocaleStrings.getInstance().localeText96;
                        log.append("5.5.100  ").append("Corrupted file").append("   ").append(e.getMessage()).append("   ")
                        .append(e.getClass().getSimpleName()).append("  ").append("path ").append(propPath).append(" ");
                        return false;
                    }
                }
                else
                {
                    // Any other exception fails the load; the log records the mapped path and
                    // whether that file exists, or "null" when no path was found.
                    resultCode = -7;
                    errorMessage = LocaleStrings.getInstance().localeText96;
                    String propPath = MediaFileResolver.getPath(Uri.parse(path));
                    File handle = propPath == null ? null : new File(propPath);
                    log.append("5.3.100  ").append("Corrupted file").append("   ").append(e.getMessage()).append("   ")
                    .append(e.getClass().getSimpleName()).append("  ").append("path ")
                    .append(propPath == null ? "null" : AdapterNotifier.joinPath(propPath, "/").append(handle.exists()).toString()).append(" ");
                    return false;
                }
            }
            return true;
        }

        public abstract void onError(Exception e);

        /**
         * Loads the path and starts an asynchronous prepare. It returns at once if the attempt was
         * cancelled or another track has become current.
         */
        public void startPlayback(final String path)
        {
            log.append("3");
            if(track != currentTrack || cancelled)
                return;
            log.append("4");
            // An existing engine is reset for reuse; with none ready, initMediaSession builds one
            // and sets up audio focus and the session.
            if(player.isEngineReady())
                player.engine.reset();
            else
                initMediaSession();
            log.append("5");
            // A failed load ends through onComplete, which takes the failure path because
            // completed is still false. If the attempt was cancelled meanwhile, it continues to
            // prepare, where the cancelled flag blocks the start.
            if(!loadSource(path) && !cancelled)
            {
                log.append("5.100");
                onComplete();
                return;
            }
            log.append("6");
            player.engine.prepare(requestToken, new Handler.Callback()
            {

                @Override
                public boolean handleMessage(Message msg)
                {
                    // This arg1 value discards the engine, forces MediaPlayerEngine and reruns
                    // startPlayback with the same path. The rerun finds no ready engine, so
                    // initMediaSession creates the replacement; this branch skips onComplete
                    // because the rerun reaches it.
                    if(msg.arg1 == 65464)
                    {
                        // The engine failed: drop it, switch the engine type and start over
                        PlaybackController p = player;
                        if(p.engine != null)
                            p.engine.release();
                        p.engine = null;
                        getService().player.useExoPlayer = false;
                        startPlayback(path);
                    }
                    else
                    {
                        try
                        {
                            // A null obj throws here and goes to onError like any other failure. A
                            // token mismatch or cancellation skips the start but still reaches
                            // onComplete in the finally, which then reports failure.
                            if(msg.obj.equals(requestToken) && !cancelled)
                            {
                                log.append("7.1");
                                try
                                {
                                    player.engine.start();
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                                // The start time feeds the immediate-end check in
                                // playNextOnComplete.
                                playbackStartTime = System.currentTimeMillis();
                                log.append("7.2 ");
                                log.append("8 ");
                                valid = false;
                                completed = true;
                                // The duration is copied into track.timestamp so the media
                                // metadata shows it, and clearing loadingTrackId unlocks the
                                // transport controls before onComplete runs.
                                duration = player.engine.getDuration();
                                track.timestamp = duration;
                                loadingTrackId = 0;
                            }
                        }
                        catch(Exception e)
                        {
                            // onError runs before the finally's onComplete, so any slowResponse it
                            // sets is already visible when onComplete picks the message.
                            onError(e);
                        }
                        finally
                        {
                            onComplete();
                        }
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Concrete attempt created by playTrack. It adds a track-specific load path, a network probe
     * on prepare errors and cancellation of its loader thread and stream.
     */
    public class PlaybackAttempt
        extends
          PlaybackTask
    {

        public FeedSource fileStreamOut;
        public boolean    slowResponse = false;
        /**
         * Set when an absolute local path was loaded; onError skips the network probe for such
         * tracks.
         */
        public boolean    localFile    = false;
        /**
         * Set by playTrack when the path had to be resolved by PlaybackStarter; cancel interrupts
         * it.
         */
        public Thread     loaderThread = null;

        public PlaybackAttempt(CacheEntry track)
        {
            super(track);
        }

        /**
         * Tracks whose index is 1 get their own handling; every other index uses the base
         * loadSource. Any exception here fails the load with resultCode -7.
         */
        @SuppressLint("NewApi")
        @Override
        public boolean loadSource(String path)
        {
            try
            {
                log.append("5.0 ");
                if(track.index == 1)
                {
                    log.append("5.0.1 ");
                    // A path beginning with "/" is treated as a local file and loaded directly.
                    if(path.startsWith("/"))
                    {
                        player.engine.setDataSource(path);
                        log.append("5.0.2 ");
                        localFile = true;
                    }
                    else
                    {
                        boolean useCache = false;
                        // Once useProxy is set, remote tracks are played through the local
                        // HttpProxyServer. Its trackStatus map is reset to hold just this track,
                        // marked false.
                        if(useProxy)
                        {
                            if(proxyCache == null)
                            {
                                proxyCache = new HttpProxyServer();
                            }
                            HttpProxyServer proxy = proxyCache;
                            proxy.track = track;
                            proxy.trackStatus.clear();
                            proxy.trackStatus.put(proxy.track, false);
                            player.engine.setDataSource(proxyCache.getUri().toString());
                            useCache = true;
                            log.append("5.0.3 ").append(proxyCache.getUri().toString()).append("  ");
                        }
                        // Without the proxy, the track's own resolved path is used instead of the
                        // path argument. Under scoped storage, document Uris and the "media"
                        // authority are opened as Uris and everything else as a plain string; a
                        // path with no authority throws and fails the load.
                        if(!useCache)
                        {
                            if(StorageUtils.isScopedStorage())
                            {
                                if(DocumentsContract.isDocumentUri(MusicService.this, Uri.parse(track.resolvePath()))
                                || Uri.parse(track.resolvePath()).getAuthority().equals("media"))
                                    player.engine.setDataSourceUri(MusicService.this, Uri.parse(track.resolvePath()));
                                else
                                    player.engine.setDataSource(track.resolvePath());
                            }
                            else
                                player.engine.setDataSource(track.resolvePath());
                            log.append("5.0.3.1 ").append(track.resolvePath()).append("  ");
                        }
                    }
                }
                else
                {
                    log.append("5.0.100 ");
                    return super.loadSource(path);
                }
            }
            catch(Exception e)
            {
                resultCode = -7;
                errorMessage = LocaleStrings.getInstance().localeText96;
                log.append("5.0.200 ").append("Corrupted file, impossible to play or download").append("   ")
                .append(e.getMessage()).append("   ").append(e.getClass().getSimpleName()).append("  ");
                return false;
            }
            return true;
        }

        /**
         * Does nothing for a cancelled attempt. Otherwise it logs the error and, for the
         * qualifying IOException, probes the track's remote path to decide whether the failure
         * looks like a slow response.
         */
        @Override
        public void onError(Exception e)
        {
            if(cancelled)
                return;
            String inform = e.getMessage();
            // Qualifies only for an exception class named exactly IOException whose message
            // contains both "Prepare failed" and "status=0x1", on a current track with index 1
            // that was not loaded as a local file.
            final boolean ioerror = e.getClass().getSimpleName().equals("IOException") && inform != null && inform.contains("Prepare failed")
                && inform.contains("status=0x1") && currentTrack.index == 1 && !localFile;
            errorCode = ioerror ? Integer.parseInt("24351") : -1;
            log.append(" 9  ").append(e.getClass().getSimpleName()).append(" :: ").append(inform).append("   ");
            if(errorCode == 24351)
            {
                String downloadPath = track.resolvePath();
                // Timeouts are 40 * 1000 and 50 * 1000. The response code, content length and
                // status message are appended to the log.
                HttpClient con = new HttpClient(40 * 1000, 50 * 1000);
                try
                {
                    con.setRequest(new HttpClient.HttpHeader(1, downloadPath));
                    con.execute();
                    StringBuffer entry = log.append("\n CL = ").append(con.getContentLength()).append(" :: resp: ").append(con.getResponseCode()).append(" : ");
                    String statusMessage = null;
                    if(!con.failed)
                    {
                        HttpURLConnection connection = con.connection;
                        if(connection != null)
                        {
                            try
                            {
                                statusMessage = connection.getResponseMessage();
                            }
                            catch(Exception e3)
                            {
                                e3.printStackTrace();
                            }
                        }
                    }
                    entry.append(statusMessage).append("   ");
                    // slowResponse needs HTTP 200 and a content length above 30000. For example,
                    // 200 with 5000000 sets it and a 404 clears it; onComplete then picks
                    // localeText59 as the message.
                    slowResponse = con.getResponseCode() == HttpURLConnection.HTTP_OK && con.getContentLength() > 30000;
                }
                catch(Exception e2)
                {
                    slowResponse = false;
                    log.append("\n").append(e2.getClass().getSimpleName()).append(" :: ").append(e2.getMessage()).append("   ");
                }
                finally
                {
                    // The connection is closed on every path; errors from closing are ignored.
                    try
                    {
                        con.close();
                    }
                    catch(Exception e3)
                    {}
                }
            }
        }

        /**
         * Resets the stream and interrupts the loader thread every time. Only while a track is
         * loading does it also mark the attempt cancelled, clear loadingTrackId and send -8, so
         * cancelling after a finished load changes no service state.
         */
        @Override
        public void cancel()
        {
            if(fileStreamOut != null)
                fileStreamOut.reset();
            {
                if(loaderThread != null)
                {
                    loaderThread.interrupt();
                    loaderThread = null;
                }
                if(MusicService.this.loadingTrackId != 0)
                {
                    cancelled = true;
                    MusicService.this.loadingTrackId = 0;
                    MusicService.this.notifyListeners(-8);
                }
            }
        }
    }

}
