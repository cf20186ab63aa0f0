/*
 * One Settings object is created per DefaultSource and passed by reference to each of its
 * resolvers, so a change to a field is seen by all of them.
 */
package app.net.request;

import app.locale.LocaleStrings;
import com.selnemex.forel.skumbria.strings.ObfuscatedStrings;

/**
 * Holds the settings shared by the resolvers of DefaultSource.
 */
public class FetchManager {

    /**
     * Texts a resolver returns when it stops, the separator of its log lines, the script file it looks
     * for, and where it gets its user agent from (set by DefaultSource to its PageLoader's settings).
     */
    public static class Settings {
        public String lineSeparator = "\n";
        /**
         * Texts are read from LocaleStrings when the settings are created and keep that locale
         * afterwards.
         */
        public String cancelledValue = LocaleStrings.getInstance().localeText60;
        public String noResultValue = LocaleStrings.getInstance().localeText58;
        public String networkErrorMessage = LocaleStrings.getInstance().localeText61;
        public String scriptFileName = ObfuscatedStrings.getInstance().decode("");
        public PageLoader.Settings userAgentProvider;
    }
}
