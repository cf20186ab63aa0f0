/*
 * Lazily created singleton over a private SharedPreferences file obtained from
 * CustomApplication.instance, so that instance must exist before the first getInstance() call. It
 * caches the stored document-tree value at construction and offers long getters and setters. It
 * also resolves directories from stored paths, falling back to the public Music folder and
 * creating the directory when it is missing.
 */
package app.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import app.settings.AppConstants;
import app.settings.StorageLocator;

import com.selnemex.forel.skumbria.CustomApplication;

import java.io.File;

public class PreferenceStore
{
    public static PreferenceStore instance;



    public SharedPreferences prefs;

    public String fitValue;

    public String umidKey;
    public String marketSeriesKey = "market_series";
    public String treeUri;

    public PreferenceStore()
    {
        fitValue = "fit";
        umidKey = "UMID";

        prefs = CustomApplication.instance.getSharedPreferences("RingtonePreference", Context.MODE_PRIVATE); // Context.MODE_PRIVATE - another apps cannot access these SharedPrefs
        // Read only once here, so later changes to this preference are not reflected in
        // isTreeChanged() for the lifetime of the singleton.
        treeUri = this.prefs.getString("open_document_tree", null);
        this.prefs.getBoolean("dde", false);
    }

    public static PreferenceStore getInstance()
    {
        if (instance == null)
        {
            instance = new PreferenceStore();
        }
        return instance;
    }

    public boolean isTreeChanged()
    {
        // True only for a non-null value that differs from AppConstants' deniedValue.
        return (treeUri != null) && !treeUri.equals(AppConstants.getInstance().deniedValue);
    }

    public long getLong(String key, long defaultValue)
    {
        return this.prefs.getLong(key, defaultValue);
    }

    public String getDirectory(String key)
    {
        String directoryPath = null;
        // A null key skips the lookup and goes straight to the default directory.
        if (key != null)
        {
            directoryPath = this.prefs.getString(key, null);
        }
        if (directoryPath == null)
        {
            if (StorageLocator.instance == null)
            {
                StorageLocator.instance = new StorageLocator();
            }
            if (StorageLocator.instance == null)
            {
                throw null;
            }
            // For example, with no stored path, the result is the absolute path of the shared
            // public Music directory.
            directoryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
        }
        File dir = new File(directoryPath);
        if (!dir.exists())
        {
            // The result of mkdirs is ignored, so the path is returned even if creating the
            // directory fails.
            dir.mkdirs();
        }
        return directoryPath;
    }



    public void putLong(String key, long value)
    {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putLong(key, value);
        // apply() updates the in-memory values immediately and writes to disk asynchronously, so a
        // following getLong already sees the new value.
        editor.apply();
    }

}
