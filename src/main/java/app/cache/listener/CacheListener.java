/*
 * Callback for a loaded cache entry and its sequence number.
 */
package app.cache.listener;

import app.cache.model.CacheEntry;

public interface CacheListener {

    void onLoaded(CacheEntry entry, int sequenceNumber);

}
