/*
 * Static helpers that answer platform-version questions (scoped storage, file Uris, notification
 * channels) and map paths to storage: plain File paths under primary storage, or DocumentFile
 * lookups under the tree the user granted.
 */
package app.settings;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import app.player.PreferenceStore;

import com.selnemex.forel.skumbria.CustomApplication;

import java.text.Normalizer;

/**
 * Storage and notification-channel rules shared by the downloader, the converter and the player.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * Brings a resource text to its composed (NFC) form. null stays null.
     */
    public static String normalize(String text) {
        // Example: "e" followed by a combining acute accent becomes the single character "é".
        return text == null ? null : Normalizer.normalize(text, Normalizer.Form.NFC);
    }

    /**
     * From API 29 files in shared folders are written through MediaStore, not through File paths.
     */
    public static boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Below API 24 a plain file Uri may be handed to other apps; later ones need FileProvider.
     */
    public static boolean useRawFileUri() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }

    /**
     * A path on the primary storage (the external storage root or the internal root StorageLocator
     * found), where folders can be made with File.mkdirs.
     */
    public static boolean isInternalPath(String path) {
        // Prefix checks only: any path starting with either root string counts as internal.
        return path != null && (path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())
                || path.startsWith(StorageLocator.getInstance().internalUri.toString()));
    }

    /**
     * The document folder for a path under the granted tree (PreferenceStore.treeUri), which is
     * granted at a volume root such as "/storage/1A2B-3C4D". null when no tree is granted or a
     * folder on the way is missing.
     */
    public static DocumentFile getDocumentFile(String path) {
        String tree = PreferenceStore.getInstance().treeUri;
        if (tree == null || path == null) {
            return null;
        }
        DocumentFile document = DocumentFile.fromTreeUri(CustomApplication.instance, Uri.parse(tree));
        // Doubled separators leave empty segments in the middle, which the loop skips.
        String[] segments = path.split(AppConstants.getInstance().pathSeparator);
        // segments of "/storage/<volume>/a/b" are "", "storage", "<volume>", "a", "b"
        for (int i = 3; i < segments.length && document != null; i++) {
            if (!segments[i].isEmpty()) {
                // findFile gives null for a missing child, which ends the loop and makes the
                // result null.
                document = document.findFile(segments[i]);
            }
        }
        return document;
    }

    /**
     * Returns the cached channel, or creates the channel with this id on API 26 and later and
     * returns it. Below API 26 there are no channels and cached is returned.
     */
    public static Object ensureChannel(Object cached, String channelId, NotificationManager notificationManager) {
        // Passing the returned channel back in as cached makes later calls return it without
        // creating it again.
        if (cached != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return cached;
        }
        // The id is also used as the channel's visible name; IMPORTANCE_LOW notifications make no
        // sound.
        NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(channel);
        return channel;
    }
}
