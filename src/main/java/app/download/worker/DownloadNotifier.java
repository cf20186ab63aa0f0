/*
 * Turns download failures into system notifications and reacts to network and cancel broadcasts.
 * The constructor shares the process-wide DownloadManager, loads the default title and adds itself
 * as a NetworkReceiver listener. onDownloadError logs the failure and frees the entry unless the
 * status is 414. It then maps the status to a message, replaces the entry's notification on
 * channel 2 and reports status 100 to every TransferListener. onDpidEvent aborts the worker
 * running a given entry, and onConnectionChanged schedules a ReconnectTask to wake paused workers.
 */
package app.download.worker;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.LongSparseArray;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.cache.model.CacheEntry;
import app.locale.LocaleStrings;
import app.network.stats.StatsClient;
import app.settings.AppConstants;
import app.settings.MessageToast;
import app.settings.StorageUtils;

import com.selnemex.forel.skumbria.strings.ObfuscatedStrings;

import com.selnemex.forel.skumbria.CustomApplication;
import com.selnemex.forel.skumbria.MusicMainActivity;
import com.selnemex.forel.skumbria.R;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public final class DownloadNotifier extends DownloadBase implements NetworkReceiver.NetworkListener {

    public CustomApplication app;
    public String defaultTitle;
    public DownloadManager manager;
    /**
     * Built notifications keyed by entry hashKey. NotifyLaterTask reposts from this array, and
     * onDownloadError removes an entry's notification from it before posting the error.
     */
    public volatile LongSparseArray<Notification> notifications;
    /**
     * NotifyLaterTask sets this around its notify call and skips its work while the flag is set.
     */
    public boolean notifying;
    /**
     * onDownloadError calls onStatus(entry, 100) on each listener once it has posted the error for
     * a non-null entry.
     */
    public Set<TransferListener> listeners;
    public String remainingPrefix = ObfuscatedStrings.shared().decode("");

    public DownloadNotifier() {
        this.notifying = false;
        this.app = CustomApplication.instance;
        // Every notifier drives the same DownloadManager; only the first notifier created is
        // handed to the manager's constructor.
        if (DownloadManager.instance == null) {
            DownloadManager.instance = new DownloadManager(this);
        }
        this.manager = DownloadManager.instance;
        this.defaultTitle = CustomApplication.instance.getLocalizedString(R.string.nr_aietemim);
        this.listeners = new HashSet<>();

        // Link network listener
        if (app.networkReceiver == null) {
            // The receiver is created once on the application, and its constructor registers it
            // for broadcasts. This notifier gets connectivity and DPID events only from the add
            // below onward.
            app.networkReceiver = new NetworkReceiver();
        }
        app.networkReceiver.listeners.add(this);
    }

    /**
     * Static bridge used by the Runnable tasks; it forwards to buildNotification with the given
     * channel index, and the callers post the result with their own id.
     */
    public static Notification buildNotificationFor(DownloadNotifier notifier, PendingIntent intent, String title, String text, String ticker, int icon, Context ctx, int notificationId, int channelIndex) {
        return notifier.buildNotification(intent, title, text, ticker, icon, ctx, channelIndex);
    }

    @Override
    public void finalize() throws Throwable {
        // Removes this notifier from the shared receiver's listener list when the object is
        // finalized.
        NetworkReceiver receiver = CustomApplication.instance.networkReceiver;
        if (receiver != null) {
            receiver.listeners.remove(this);
        }
        super.finalize();
    }

    public final Notification buildNotification(PendingIntent intent, String title, String text, String ticker, int icon, Context ctx, int channelIndex) {
        // Above N_MR1 (API 26 and up) the builder takes a channel id from
        // channelIds[channelIndex]; older versions use the constructor without a channel.
        Notification.Builder builder = (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                ? new Notification.Builder(ctx, channelIds[channelIndex])
                : new Notification.Builder(ctx);

        // A null intent, title or text is left unset rather than cleared.
        if (intent != null) builder.setContentIntent(intent);
        if (title != null) builder.setContentTitle(title);
        if (text != null) builder.setContentText(text);

        builder.setSmallIcon(icon);
        // Auto-cancel removes the notification when the user taps it.
        builder.setAutoCancel(true);

        Notification notif = builder.build();
        // DEFAULT_LIGHTS is OR-ed onto the built defaults. The time and ticker are set on the
        // built object, not through the builder.
        notif.defaults |= Notification.DEFAULT_LIGHTS;
        notif.when = System.currentTimeMillis();
        notif.tickerText = ticker;
        return notif;
    }

    public void onDownloadError(final CacheEntry cacheEntry, final int statusCode) {
        Notification notification;
        PendingIntent contentIntent = null;
        MusicMainActivity activity = app.activity;

        // Each call logs one event: code 4 with "NULL" for a missing entry, otherwise code 5 with
        // the status and path.
        StatsClient client = new StatsClient();
        if (cacheEntry == null) {
            client.logEvent(4, "NULL");
        } else {
            client.logEvent(5, " status " + statusCode + "   " + cacheEntry.filePath);
        }

        // Status 414 skips the release, so filePath and the file stay in place for the open intent
        // built in its case. Every other status frees the entry first, and releaseTask sets
        // priority 5, which is overwritten later.
        if (statusCode != 414 && cacheEntry != null) {
            releaseTask(cacheEntry, false);
        }

        final String errorMsg;

        if (cacheEntry != null) {
            switch (statusCode) {
                case 301:
                    errorMsg = CustomApplication.instance.getLocalizedString(R.string.oonr_rar_erhesto_entgogu) + " (" + statusCode + ")";
                    break;
                case 302:
                    errorMsg = CustomApplication.instance.getLocalizedString(R.string.usnuod_demtn) + " (" + statusCode + ")";
                    break;
                case 400:
                    errorMsg = CustomApplication.instance.getLocalizedString(R.string.neuiwrragroo_nsmgd__olnk) + " (" + statusCode + ")";
                    break;
                case 401:
                    errorMsg = CustomApplication.instance.getLocalizedString(R.string.tooneico_cnnn) + " (" + statusCode + ")";
                    break;
                case 402:
                    errorMsg = LocaleStrings.getInstance().localeText103;
                    // For 402 the fallback is cleared only when the entry's index is 1.
                    if (cacheEntry.index == 1) {
                        cacheEntry.clearFallback();
                    }
                    break;
                case 403:
                case 405:
                    errorMsg = LocaleStrings.getInstance().localeText104;
                    break;
                case 404:
                    errorMsg = LocaleStrings.getInstance().localeText62;
                    break;
                case 406:
                    if (cacheEntry.sourceName == null) {
                        errorMsg = LocaleStrings.getInstance().localeText64;
                    } else {
                        errorMsg = cacheEntry.sourceName + " : " + cacheEntry.filePath;
                    }
                    break;
                case 407:
                    errorMsg = LocaleStrings.getInstance().localeText63;
                    break;
                case 408:
                    errorMsg = LocaleStrings.getInstance().localeText65;
                    break;
                case 409:
                    errorMsg = CustomApplication.instance.getLocalizedString(R.string.neuiwrragroo_nsmgd__olnk) + " (" + statusCode + ")";
                    break;
                case 412:
                    errorMsg = CustomApplication.instance.getLocalizedString(R.string.no_aconftdnleeici);
                    break;
                case 414:
                    Uri.parse(cacheEntry.filePath);
                    // 414 is the only case whose notification opens the file when tapped; all the
                    // other cases post with a null content intent.
                    contentIntent = createOpenIntent(app, cacheEntry);
                    errorMsg = LocaleStrings.getInstance().localeText105;
                    break;
                case 415:
                case 416:
                    // The path sits between the message and the status, as in message + path + "
                    // (415)".
                    errorMsg = CustomApplication.instance.getLocalizedString(R.string.nt_owabciet_sr_niloilato)
                            + cacheEntry.filePath + " (" + statusCode + ")";
                    break;
                case 417:
                case 418:
                    errorMsg = CustomApplication.instance.getLocalizedString(R.string._ftedoar_t_ilsnwedoi_)
                            + " (" + statusCode + ")";
                    break;
                default:
                    errorMsg = CustomApplication.instance.getLocalizedString(R.string.errro)
                            + " (" + statusCode + ")";
                    break;
            }

            // The old notification is cancelled and dropped from the array before the error is
            // posted under the same id. That id is the low 32 bits of hashKey, kept by the int
            // cast.
            notificationManager.cancel((int) cacheEntry.hashKey);
            notifications.remove(cacheEntry.hashKey);
            // Creates or reuses the error channel before posting and stores the result in slots[2]
            // for the next call.
            slots[2] = StorageUtils.ensureChannel(slots[2], channelIds[2], notificationManager);
            notification = buildNotification(contentIntent, errorMsg, cacheEntry.artist,
                    LocaleStrings.getInstance().localeText97, R.mipmap.icon, app, 2);
            notificationManager.notify((int) cacheEntry.hashKey, notification);
            // Priority 6 replaces the 5 that releaseTask set.
            cacheEntry.priority = 6;
            for (TransferListener listener : listeners) {
                listener.onStatus(cacheEntry, 100);
            }
        } else {
            // A null entry gets no notification, listener call or toast; only the log event is
            // sent.
            errorMsg = null;
        }

        // The toast is shown only for an entry, while an activity exists and paused is false. It
        // is posted to the UI thread.
        if (cacheEntry != null && activity != null && !activity.paused) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MessageToast.makeText(activity, errorMsg + "  (" + statusCode + ")", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Splits whole seconds into hours, minutes and seconds without zero padding. For example,
     * 3725000 ms gives 3725 s, then 62 min 5 s, then 1 h 2 min, so the result is "1:2:5".
     * Sub-second remainders are dropped.
     */
    public final String formatDuration(long milliseconds) {
        int seconds = (int) (milliseconds / 1000);
        int minutes = 0;
        int hours = 0;
        if (seconds >= 60) {
            minutes = seconds / 60;
            seconds -= minutes * 60;
        }
        if (minutes >= 60) {
            hours = minutes / 60;
            minutes -= hours * 60;
        }
        return hours + ":" + minutes + ":" + seconds;
    }

    /**
     * Builds a chooser that views the entry's resolved file as audio and wraps it in a
     * PendingIntent for a notification.
     */
    public final PendingIntent createOpenIntent(Context ctx, CacheEntry cacheEntry) {
        Uri fileUri;
        Intent intent = new Intent("android.intent.action.VIEW");
        // FLAG_ACTIVITY_NEW_TASK is needed because ctx need not be an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The Uri is built one of three ways: a raw file Uri, the stored path parsed as a content
        // Uri, or a FileProvider Uri under "<package>.provider". The last needs a provider with
        // that authority declared for the app.
        if (StorageUtils.useRawFileUri()) {
            fileUri = Uri.fromFile(new File(cacheEntry.resolvePath()));
        } else if (StorageUtils.isScopedStorage()) {
            // On scoped storage the saved path is already the content Uri of its MediaStore row.
            fileUri = Uri.parse(cacheEntry.resolvePath());
        } else {
            String authority = ctx.getApplicationContext().getPackageName() + ".provider";
            File file = new File(cacheEntry.resolvePath());
            fileUri = FileProvider.getUriForFile(ctx, authority, file);
        }

        // The MIME type comes from AppConstants, so the chooser only offers apps that handle that
        // type.
        intent.setDataAndType(fileUri, AppConstants.getInstance().audioMimeType);
        // FLAG_GRANT_READ_URI_PERMISSION lets the chosen viewer read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(intent, " OPEN WITH: ");
        // Using hashKey as the request code gives each entry its own PendingIntent.
        return PendingIntent.getActivity(ctx, (int) cacheEntry.hashKey,
                chooser, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Cancels the entry whose hashKey equals dpid. A worker running it gets cancelledTaskId set
     * and its HTTP request aborted, and a paused worker is also woken. Returns 1 when the id is
     * running or queued, otherwise 3; a queued entry is only reported, not removed. Only the first
     * four workers are checked, so workers must hold at least four.
     */
    @Override
    public int onDpidEvent(long dpid, boolean dummy) {
        boolean isActive = false;
        boolean isStopped = true;

        DownloadManager.DownloadWorker[] workers = manager.workers;
        for (int i = 0; i < 4; i++) {
            DownloadManager.DownloadWorker worker = workers[i];
            // A worker with no task compares as -13, so the -1 that NetworkReceiver sends for a
            // missing DPID extra never matches an idle worker.
            long taskHash = worker.task == null ? -13L : worker.task.hashKey;
            if (taskHash == dpid) {
                worker.cancelledTaskId = dpid;
                worker.cancelledTaskId = dpid;
                worker.httpClient.abort();
                if (worker.paused) {
                    worker.notifyWaiter();
                }
                isActive = true;
                isStopped = false;
            }
        }

        for (CacheEntry task : manager.queue) {
            if (dpid == task.hashKey) {
                isActive = true;
                isStopped = false;
            }
        }

        if (isActive) return 1;
        return isStopped ? 3 : 2;
    }

    /**
     * Disconnects are ignored. On reconnect, paused workers are woken at once, or after 5 seconds
     * with force set when the address changed. The no-argument Handler binds to the calling
     * thread's Looper, so this must run on a looper thread, such as the main thread where
     * broadcasts arrive.
     */
    @Override
    public void onConnectionChanged(boolean isConnected, boolean ipChanged) {
        DownloadManager dm = manager;
        if (dm != null && isConnected) {
            ReconnectTask task = new ReconnectTask(dm, ipChanged);
            new Handler().postDelayed(task, ipChanged ? 5000L : 0L);
        }
    }
}
