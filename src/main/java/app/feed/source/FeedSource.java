/*
 * Base type for feed sources: subclasses supply kind, availability, update with a url and
 * position, reset, and fetch, which turns a FetchRequest into a CacheEntryList or throws
 * IOException. Shared state lives in public fields, and the base class gives null, zero or
 * empty-array defaults for descriptions, limits and names.
 */
package app.feed.source;

import android.content.Context;
import android.os.Build;
import android.text.Html;

import app.cache.model.CacheEntry;
import app.cache.model.CacheEntryList;
import app.locale.FetchRequest;

import java.io.IOException;

public abstract class FeedSource {

    public FeedSource() {

        // Position starts at -1, below any array index, and lastUrl starts empty.
        this.buffer = new StringBuilder();
        this.lastUrl = null;
        this.position = -1;
    }

    public String label;
    public String pendingText;
    public StringBuilder buffer;
    public String lastUrl;
    public int position;

    public abstract int getKind();

    public abstract boolean isAvailable();

    public abstract void update(String url, int position);

    public abstract CacheEntryList fetch(final FetchRequest fetchRequest) throws IOException;

    public String describe(final CacheEntry entry, int section) {
        return null;
    }

    /**
     * Returns "<unknown>" for null input or when parsing throws. Above API 23 it passes
     * FROM_HTML_MODE_LEGACY, and below that it uses the one-argument form. For example,
     * "<b>hi</b>" gives "hi".
     */
    public String stripHtml(final String s) {
        String result = "<unknown>";
        try {
            if (s != null) {
                result = Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY).toString() : Html.fromHtml(s).toString();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A one-shot read: a second call returns null until pendingText is set again.
     */
    public String takePendingText() {
        final String result = this.pendingText;
        this.pendingText = null;
        return result;
    }

    public int getLimit(int messageType) {
        return 0;
    }

    public String[] getTabNamesByMode(final Context context, int mode) {
        return new String[]{};
    }

    public String[] getTabNames(final Context context) {
        return new String[]{};
    }

    public String[] getSectionNames(final Context context) {
        return new String[]{};
    }

    public abstract void reset();
}
