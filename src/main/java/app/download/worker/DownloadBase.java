/*
 * Shared notification state and entry cleanup for download notifiers. The three channel ids are
 * picked by index 0 to 2, and slots holds one channel object per index. releaseTask puts a
 * finished or failed entry back to a released state.
 */
package app.download.worker;

import android.app.NotificationManager;

import app.cache.model.CacheEntry;
import app.locale.LocaleStrings;

import java.io.File;

public abstract class DownloadBase {
    /**
     * Index 1 is used for the saved-file notifications and index 2 for error notifications, so any
     * channelIndex passed to buildNotification must be 0, 1 or 2.
     */
    public String[] channelIds = {"com.selnemex.forel.skumbria_dnp", "com.selnemex.forel.skumbria_dnc", "com.selnemex.forel.skumbria_dnf"};
    public NotificationManager notificationManager;
    public Object[] slots = new Object[3];

    /**
     * Clears filePath and deletes the file named by type when type starts with localeText12; a
     * failed delete is only logged. The fallback is cleared only when keepOnDisk is false and kind
     * is 4. The method ends by setting priority to 5.
     */
    public void releaseTask(CacheEntry cacheEntry, boolean keepOnDisk) {
        if (cacheEntry.filePath != null) {
            cacheEntry.filePath = null;
        }
        if (cacheEntry.type != null && cacheEntry.type.startsWith(LocaleStrings.getInstance().localeText12)) {
            try {
                File file = new File(cacheEntry.type);
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!keepOnDisk && cacheEntry.kind == 4) {
            cacheEntry.clearFallback();
        }
        cacheEntry.priority = 5;
    }
}
