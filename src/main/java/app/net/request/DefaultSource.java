/*
 * Supplies no list of its own; its work is in describe, which runs the resolvers in the order of
 * the fetchers array until one leaves a link that passes its check. The current field tracks the
 * resolver that is running, so reset, from another thread, can abort its request. The source's own
 * cancelled flag then stops the loop once that resolver returns. All resolvers share one Settings
 * object.
 */
package app.net.request;

import app.cache.model.CacheEntry;
import app.cache.model.CacheEntryList;
import app.feed.source.FeedSource;
import app.locale.FetchRequest;
import app.locale.HttpClient;

import com.selnemex.forel.skumbria.CustomApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Feed source of kind 4. Its tracks carry the address of a page (entry.type); describe turns that page
 * into a playable link (entry.fallbackPath) with the resolvers beside it, tried in turn: the page
 * loader, the API resolver, then the WebView resolver.
 */
public class DefaultSource extends FeedSource {

    /**
     * Reads the track's page, prepares it with buildPage and lets the WebView find the link in it.
     */
    public class PageResolver extends PageLoader {

        public PageResolver(FetchManager.Settings settings) {
            // 3 is passed to the base as this resolver's kind.
            super(settings, 3);
        }

        @Override
        public String fetch(CacheEntry entry, String password) {
            // Per-call state is reset because the same resolver object is reused for every track.
            this.cancelled = false;
            this.result = null;
            this.debugLog = "";
            this.cacheDir = CustomApplication.instance.getCacheDir().getAbsolutePath();
            try {
                this.http.setRequest(new HttpClient.HttpHeader(HttpClient.GET, entry.type));
                this.http.setUserAgent(this.pageSettings.getUserAgent());
                // Reads through the abort-aware stream, so a cancel from another thread ends this
                // loop with an exception.
                BufferedReader reader = new BufferedReader(new InputStreamReader(this.http.getInputStream()));
                this.pageContent = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line ends, so lines are joined again with the configured
                    // separator.
                    this.pageContent.append(line).append(this.settings.lineSeparator);
                }
                reader.close();
                this.http.close();
                // A non-null buildPage means the link was found in the page text and result holds
                // the answer; otherwise the WebView loads the same address.
                if (buildPage(entry, true) != null) {
                    return this.result;
                }
                return loadInWebView(entry, entry.type);
            } catch (SocketTimeoutException e) {
                return this.settings.noResultValue;
            } catch (UnknownHostException | SocketException e) {
                return this.settings.networkErrorMessage;
            } catch (Exception e) {
                e.printStackTrace();
                // An abort arrives here as IOException "aborted"; the cancelled flag turns it into
                // the cancel text.
                return this.cancelled ? this.settings.cancelledValue : e.getMessage();
            }
        }
    }

    public FetchManager.Settings settings = new FetchManager.Settings();
    public PageResolver pageLoader = new PageResolver(this.settings);
    public ApiResolver apiResolver = new ApiResolver(this.settings);
    public WebViewResolver webViewResolver = new WebViewResolver(this.settings);
    /**
     * The array order is the order of trial.
     */
    public BaseFetcher[] fetchers = new BaseFetcher[]{this.pageLoader, this.apiResolver, this.webViewResolver};
    public BaseFetcher current;
    public volatile boolean cancelled;

    public DefaultSource() {
        // Points the shared settings at the page loader's settings, so the other resolvers reach
        // the same user agent.
        this.settings.userAgentProvider = this.pageLoader.pageSettings;
    }

    @Override
    public int getKind() {
        return 4;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    // this source has no search of its own: its list stays empty
    @Override
    public void update(String url, int position) {
    }

    @Override
    public CacheEntryList fetch(final FetchRequest fetchRequest) {
        return new CacheEntryList();
    }

    /**
     * Runs on the loader thread. Returns null once a resolver has put a link that passes its check into
     * entry.fallbackPath, else the error text of the last resolver tried.
     */
    @Override
    public String describe(final CacheEntry entry, int section) {
        // Cleared for each call; reset may set it while a resolver runs.
        this.cancelled = false;
        String error = null;
        for (BaseFetcher fetcher : this.fetchers) {
            this.current = fetcher;
            // Clears a cancel left on the resolver from an earlier track before it starts.
            fetcher.cancelled = false;
            error = fetcher.fetch(entry, null);
            // Checked after each resolver, so a cancel during one returns the cancel text without
            // trying the next.
            if (this.cancelled) {
                return this.settings.cancelledValue;
            }
            // A resolver can return no error yet leave no link; the loop then moves on to the next
            // resolver.
            if (error == null && entry.resolvePath() != null) {
                if (fetcher.checkUrl(entry)) {
                    return null;
                }
                // A link that fails its check is dropped, so the next resolver starts from an
                // entry without one.
                entry.clearFallback();
            }
        }
        // Example: when all three resolvers return error texts, only the WebView resolver's text
        // is returned.
        return error;
    }

    // called by the playback attempt when it is cancelled
    @Override
    public void reset() {
        this.cancelled = true;
        if (this.current != null) {
            this.current.cancel();
        }
    }
}
