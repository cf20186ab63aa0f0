/*
 * Posts a notification on channel 1 for one entry. Its title is localeText98 joined to the
 * standard Music directory name, its text is the artist and its ticker is localeText97. The id is
 * hashKey cut to an int, so the post replaces any earlier notification with that id.
 */
package app.download.worker;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Environment;

import app.cache.model.CacheEntry;
import app.locale.LocaleStrings;

import com.selnemex.forel.skumbria.R;

public class ProgressNotificationTask implements Runnable {
    public final DownloadNotifier notifier;
    public final PendingIntent intent;
    public final CacheEntry entry;

    public ProgressNotificationTask(DownloadNotifier downloadNotifier, PendingIntent pendingIntent, CacheEntry cacheEntry) {
        notifier = downloadNotifier;
        intent = pendingIntent;
        entry = cacheEntry;
    }

    @Override
    public void run() {
        Notification notification = DownloadNotifier.buildNotificationFor(notifier, intent, LocaleStrings.getInstance().localeText98 + " : " + Environment.DIRECTORY_MUSIC, entry.artist, LocaleStrings.getInstance().localeText97, R.mipmap.icon, notifier.app, (int) entry.hashKey, 1);
        // notificationManager must already be set on the notifier, since this call does not check
        // it for null.
        notifier.notificationManager.notify((int) entry.hashKey, notification);
    }
}
