/*
 * Fully qualified class names that SourceFactory loads by reflection for its two choices.
 */
package app.feed.source;

import app.feed.source.impl.TrackListLoader;
import app.net.request.DefaultSource;

public class SourceNames {

    public static final String defaultSourceName = DefaultSource.class.getName();
    public static final String fallbackSourceName = TrackListLoader.class.getName();
}
