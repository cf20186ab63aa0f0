/*
 * Finds the storage roots the app can use and reports free space on them. The constructor, run
 * once through getInstance, derives the internal root and either a secondary /storage volume or a
 * USB document uri from the app's external files directories. On Android N and later it also
 * records the first removable volume. isExternalReadable and getStats read these fields, and
 * isExternalReadable may replace externalUri with the removable volume's path.
 */
package app.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.selnemex.forel.skumbria.CustomApplication;

import java.io.File;
import java.util.List;

public class StorageLocator {

    public Uri internalUri = null;
    public Uri externalUri = null;
    public Uri usbUri = null;
    /**
     * Held as Object and cast to StorageVolume where used.
     */
    public Object removableVolume = null;
    public CustomApplication app;

    public static StorageLocator instance;

    public static StorageLocator getInstance() {
        if (instance == null) {
            instance = new StorageLocator();
        }
        return instance;
    }

    public StorageLocator() {
        app = CustomApplication.instance;
        File[] dirs = app.getExternalFilesDirs(null);
        if (dirs != null && dirs.length > 0) {
            File internalFile = dirs[0];
            if (internalFile != null) {
                String path = internalFile.getAbsolutePath();
                if (path.contains(app.getPackageName())) {
                    // Cuts the app-specific directory back to the volume root, so
                    // "/storage/emulated/0/Android/data/<package>/files" becomes
                    // "/storage/emulated/0".
                    path = path.substring(0, path.indexOf("/Android"));
                }
                internalUri = Uri.parse(path);
            }

            if (dirs.length > 1) {
                File externalFile = dirs[1];
                if (externalFile != null) {
                    String path = externalFile.getAbsolutePath();
                    Uri uri = Uri.parse(path);

                    // A second directory under /storage is taken as an external card and again cut
                    // to its root. Otherwise, the external-storage document authority marks it as
                    // a USB uri.
                    if (path.startsWith("/storage")) {
                        if (path.contains(app.getPackageName())) {
                            externalUri = Uri.parse(path.substring(0, path.indexOf("/Android")));
                        } else {
                            externalUri = uri;
                        }
                    } else if ("com.android.externalstorage.documents".
                            equals(uri.getAuthority())) {
                        usbUri = uri;
                    }
                }
            }
        }
        // Falls back to the primary external storage directory when no app directory was returned.
        if (internalUri == null) {
            internalUri = Uri.parse(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        // getStorageVolumes exists only from API 24, hence the check for a level above M.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            findRemovableVolume();
        }
    }

    public String getExternalPath() {
        return externalUri == null ? null : externalUri.toString();
    }

    @TargetApi(Build.VERSION_CODES.N)
    public final void findRemovableVolume() {
        StorageManager storageManager = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> volumes = storageManager.getStorageVolumes();
        for (StorageVolume storageVolume : volumes) {
            if (storageVolume.isRemovable()) {
                removableVolume = storageVolume;
                break;
            }
        }
    }

    public boolean isExternalReadable() {
        boolean exists = false;
        boolean hasStorage = externalUri != null || usbUri != null || removableVolume != null;
        if (hasStorage && externalUri != null) {
            String externalPath = externalUri.toString();
            File file = new File(externalPath);
            exists = file.canRead();
        }
        // When the card path cannot be read, tries "/storage/" plus the removable volume's UUID.
        // If that exists, it is stored as externalUri for later calls.
        if (!exists && removableVolume != null) {
            String path = "/storage/" + ((StorageVolume)removableVolume).getUuid();
            File file = new File(path);
            exists = file.exists();
            if (exists) {
                externalUri = Uri.parse(path);
            }
        }
        return exists;
    }

    /**
     * Target 1 measures the internal root. Any other value measures external storage and returns
     * null when none is readable.
     */
    public StorageLocator.StorageStats getStats(int target) {
        StatFs statFs = null;
        if (target == 1) {
            statFs = new StatFs(internalUri.toString());
        } else if (isExternalReadable()) {
            statFs = new StatFs(externalUri == null ? null : externalUri.toString());
        }
        if (statFs != null) {
            return new StorageStats(statFs.getAvailableBytes(), statFs.getTotalBytes());
        } else {
            return null;
        }
    }

    /**
     * bytes holds the available byte count from StatFs.
     */
    public static final class StorageStats {

        public long bytes;

        private StorageStats(long bytes, long totalBytes) {
            this.bytes = bytes;
        }
    }
}
