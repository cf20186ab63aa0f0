/*
 * Callback for status changes of a download entry; onDownloadError reports 100 after posting a
 * failure.
 */
package app.download.worker;

import app.cache.model.CacheEntry;

public interface TransferListener {
    void onStatus(CacheEntry cacheEntry, int status);
}
