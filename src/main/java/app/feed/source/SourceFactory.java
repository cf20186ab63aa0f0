/*
 * Keeps a lazily created singleton that owns one FeedSource slot per configured mode, a parallel
 * array of locale names, and the index of the active slot. setModes rebuilds both arrays from mode
 * numbers but creates only the active slot. getSource fills an empty active slot on first use, and
 * getFeedSource maps a name to a class and instantiates it by reflection.
 */
package app.feed.source;

import app.locale.LocaleStrings;
import app.feed.source.impl.TrackListLoader;

public class SourceFactory {

    public static SourceFactory instance;
    public int index = 0;
    /**
     * Both arrays start with one entry, and the initial source is the same class that
     * getFeedSource picks for localeText102.
     */
    public FeedSource[] feedSources = new FeedSource[]{
            new TrackListLoader()
    };
    public String[] feedSourceNames = new String[]{
            LocaleStrings.getInstance().localeText102
    };

    public static SourceFactory getInstance() {
        if (instance == null) instance = new SourceFactory();
        return instance;
    }

    /**
     * A null returned by getFeedSource is stored and handed back as it is. The catch only sees
     * exceptions thrown in this method.
     */
    public FeedSource getSource() {
        try {
            if (feedSources[index] == null) {
                feedSources[index] = getFeedSource(feedSourceNames[index]);
            }
        } catch (final Exception e) {
            e.printStackTrace();
            feedSources[index] = new TrackListLoader();
        }
        return feedSources[index];
    }

    public void setModes(int[] sourceModes) {
        int[] feedSourceTypes = new int[sourceModes.length];
        feedSourceNames = new String[sourceModes.length];

        // Mode 3 and every unknown mode map to localeText102, and mode 4 maps to localeText101.
        // For example, {4, 9} gives the names [localeText101, localeText102].
        for (int i = 0; i < sourceModes.length; i++) {
            final int sourceMode = sourceModes[i];
            switch (sourceMode) {
                case 3:
                    feedSourceNames[i] = LocaleStrings.getInstance().localeText102;
                    feedSourceTypes[i] = 3;
                    break;
                case 4:
                    feedSourceNames[i] = LocaleStrings.getInstance().localeText101;
                    feedSourceTypes[i] = 4;
                    break;
                default:
                    feedSourceTypes[i] = 3;
                    feedSourceNames[i] = LocaleStrings.getInstance().localeText102;
                    break;
            }
        }

        // This drops every existing source while keeping index, so index must stay below
        // sourceModes.length; an empty array fails at this point.
        feedSources = new FeedSource[sourceModes.length];
        feedSources[index] = getFeedSource(feedSourceNames[index]);
    }

    // Instantiates the source class that belongs to the given source name.
    public final FeedSource getFeedSource(final String feedSourceName) {
        FeedSource feedSource;
        try {

            final Class clazz;
            // localeText101 loads the default class, while localeText102 and every other name load
            // the fallback. A null name or a failing newInstance is printed and yields null.
            if (feedSourceName.equals(LocaleStrings.getInstance().localeText102)) {
                clazz = Class.forName(SourceNames.fallbackSourceName);
            } else if (feedSourceName.equals(LocaleStrings.getInstance().localeText101)) {
                clazz = Class.forName(SourceNames.defaultSourceName);
            } else {
                clazz = Class.forName(SourceNames.fallbackSourceName);
            }
            feedSource = (FeedSource) clazz.newInstance();
        } catch (final Exception e) {
            e.printStackTrace();
            feedSource = null;
        }
        return feedSource;
    }
}
