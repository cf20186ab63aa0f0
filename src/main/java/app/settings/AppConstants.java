/*
 * Lazily created singleton holding shared string values for file URIs, audio MIME types, audio
 * file extensions, path pieces and video format names.
 */
package app.settings;

public class AppConstants {

    /**
     * Created on the first getInstance() call and reused afterwards; the fields are public and
     * mutable, so a change is seen by every caller.
     */
    public static AppConstants instance;

    public static AppConstants getInstance() {
        if (instance == null) {
            instance = new AppConstants();
        }
        return instance;
    }

    public String fileScheme = "file://";

    public String audioMimeType = "audio/*";

    public String mp3MimeType = "audio/mp3";

    public String deniedValue = "denied";

    public String mp3Extension = ".mp3";

    public String wmaExtension = ".wma";

    public String webmExtension = ".webm";

    public String m4aExtension = ".m4a";

    public String charsetName = "UTF-8";

    public String pathSeparator = "/";

    public String cacheDirName = "/cachedmedia/";

    public String emulatedStorageName = "emulated/0";

    public String mp4Format = "mp4";

    public String flvFormat = "flv";

}
