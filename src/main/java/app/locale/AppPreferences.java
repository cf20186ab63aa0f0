/*
 * Lazily created singleton that reads the app's private preferences file once, at construction,
 * and keeps the values in public fields. Later changes to the file are not reloaded into those
 * fields.
 */
package app.locale;

import android.content.Context;
import android.content.SharedPreferences;

import com.selnemex.forel.skumbria.CustomApplication;

/**
 * App settings kept in SharedPreferences: whether stats are reported (enabled), the reported
 * feature names (features), the channel id and the selected feed source ("ays").
 */
public class AppPreferences {
    public static AppPreferences instance;

    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;
    public boolean enabled;
    public String features;
    public String channelId;
    public int selectedSource;

    public AppPreferences() {
        // Needs CustomApplication.instance to be set, so the first getInstance must come after the
        // application has started.
        prefs = CustomApplication.instance.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        // One editor is kept for the instance; edits made through it reach the file only after
        // commit or apply.
        editor = prefs.edit();
        enabled = prefs.getBoolean("stats", false);
        features = prefs.getString("features", "");
        channelId = prefs.getString("channel", null);
        selectedSource = prefs.getInt("ays", 0);
    }

    public static AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }
}
