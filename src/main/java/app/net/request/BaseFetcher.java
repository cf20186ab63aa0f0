/*
 * Base of the track resolvers. Each owns an HttpClient with 40 s connect and 50 s read timeouts, a
 * cancel flag and a log buffer, and reports its kind.
 */
package app.net.request;

import app.cache.model.CacheEntry;
import app.locale.HttpClient;

/**
 * A resolver that turns a track's page into a playable link: fetch fills entry.fallbackPath or returns
 * an error text, checkUrl tells whether the link found can be played.
 */
public abstract class BaseFetcher {
    public HttpClient http;
    /**
     * volatile because cancel sets it from another thread while fetch runs.
     */
    public volatile boolean cancelled = false;
    public StringBuilder statusLog = new StringBuilder();
    public FetchManager.Settings settings;
    public int kind;

    public BaseFetcher(FetchManager.Settings settings, int kind) {
        this.settings = settings;
        this.kind = kind;
        this.http = HttpClient.create(40 * 1000, 50 * 1000);
    }

    public abstract String fetch(CacheEntry entry, String password);

    public boolean checkUrl(CacheEntry entry) {
        // The default accepts every link.
        return true;
    }

    // called from another thread: stops the request in progress
    public void cancel() {
        this.cancelled = true;
        this.http.abort();
    }

    public int getKind() {
        return this.kind;
    }
}
