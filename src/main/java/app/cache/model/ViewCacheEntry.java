/*
 * Cache entry of kind 50 that wraps a View and is keyed by that view's hash code.
 */
package app.cache.model;

import android.view.View;

public class ViewCacheEntry extends CacheEntry {
    public View view;

    public ViewCacheEntry(View view) {
        super(50);
        this.view = null;
        this.view = view;
        assignKey(view.hashCode(), String.valueOf(this.view.hashCode()));
    }
}
