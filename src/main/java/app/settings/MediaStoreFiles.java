/*
 * Helpers for saving audio under scoped storage. Names are cleaned and shortened. A MediaStore row
 * is inserted with IS_PENDING set so the file is hidden while being written, bytes go to its
 * stream, and publish clears the flag. insertCopy runs the whole sequence for a stream. Callers
 * writing on their own must close the stream from insertPending and then call publish.
 */
package app.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Pair;

import com.selnemex.forel.skumbria.CustomApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Names of saved tracks and their MediaStore rows (scoped storage).
 */
public class MediaStoreFiles {

    /**
     * Display name without the characters a file name cannot hold, with runs of blanks made one.
     * null stays null.
     */
    public static String cleanName(String name) {
        if (name == null) {
            return null;
        }
        // Example: "a/b:  c?" becomes "a b   c " after the first replace, "a b c " after the
        // second and "a b c" after trim.
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * File name for a track saved into dir: the cleaned display name, cut so that dir, name and an
     * extension stay within 255 characters. A null name gives null.
     */
    public static String fileName(String name, String dir) {
        String fname = cleanName(name);
        // 250 leaves room for a dot and extension; example: a dir of 240 characters allows a
        // 10-character name.
        int max = 250 - dir.length();
        // When dir is 250 characters or longer, max is not positive and the name is kept whole.
        if (fname != null && fname.length() > max && max > 0) {
            fname = fname.substring(0, max);
        }
        return fname;
    }

    /**
     * Inserts a pending audio row for dir/fname (dir is turned into a path relative to the storage
     * root, "Music" when it is not under it) and opens its output stream. The row stays hidden
     * until publish(Uri) publishes it.
     */
    public static Pair<Uri, OutputStream> insertPending(String dir, String fname, String mime) {
        ContentResolver resolver = CustomApplication.instance.getContentResolver();
        String separator = AppConstants.getInstance().pathSeparator;
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Example: root /storage/emulated/0 and dir /storage/emulated/0/Music/Rock give
        // "Music/Rock" once the leading separators are dropped.
        String relative = dir != null && dir.startsWith(root) ? dir.substring(root.length()) : "";
        while (relative.startsWith(separator)) {
            relative = relative.substring(1);
        }
        // A dir outside the root, or equal to it, falls back to the Music folder.
        if (relative.isEmpty()) {
            relative = Environment.DIRECTORY_MUSIC;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fname);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime == null ? AppConstants.getInstance().mp3MimeType : mime);
        // The relative path always ends with the separator.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relative.endsWith(separator) ? relative : relative + separator);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        // insert may return null; then the pair holds two nulls.
        Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        OutputStream out = null;
        try {
            if (uri != null) {
                // If opening fails, the pair holds the new Uri and a null stream.
                out = resolver.openOutputStream(uri, "w");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new Pair<>(uri, out);
    }

    /**
     * Publishes a row made by insertPending(dir, fname, mime).
     */
    public static void publish(Uri uri) {
        if (uri == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        CustomApplication.instance.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Copies in into a new published row for dir/fname and returns its Uri (null when no row could
     * be made). in is closed.
     */
    public static Uri insertCopy(String dir, String fname, String mime, InputStream in) {
        Pair<Uri, OutputStream> row = insertPending(dir, fname, mime);
        try {
            if (row.second == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            // Copies 8 KB at a time until read reports end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                row.second.write(buffer, 0, n);
            }
            // The stream is closed before publish, so the row becomes visible only with the whole
            // file written.
            row.second.close();
            publish(row.first);
            return row.first;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // in is closed on every path, including the early return for a missing stream.
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
