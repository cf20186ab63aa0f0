// Stand-in for the host's MediaStore provider (authority "media"), which Robolectric does not have.
// Rows live in memory; each row's file is <external storage>/<relative_path>/<_display_name>.
// A test registers it: Robolectric.setupContentProvider(LocalMediaStore.class, MediaStore.AUTHORITY).
package stubs.server;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMediaStore extends ContentProvider {
    public final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;

    @Override public boolean onCreate() { return true; }

    public File fileOf(ContentValues row) {
        // the storage root as the public folders see it (Robolectric keeps them apart from
        // getExternalStorageDirectory)
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getParentFile();
        return new File(new File(root, row.getAsString("relative_path")),
                row.getAsString("_display_name"));
    }

    private ContentValues row(Uri uri) {
        try {
            return rows.get(ContentUris.parseId(uri));
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long id = nextId++;
        row.put("_id", id);
        // Every row goes on external_primary, whatever volume the URI names.
        row.put("volume_name", "external_primary");
        row.put("_data", fileOf(row).getAbsolutePath());
        rows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues row = row(uri);
        if (row == null) return 0;
        // Values are only merged, so no file moves and _data keeps its insert-time path, unlike
        // MediaStore, which moves the file on a rename.
        row.putAll(values);
        return 1;
    }

    @Override public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Only a URI ending in an id finds a row, and selection, args and order are ignored, so a
        // collection URI gives an empty cursor where MediaStore returns the matching rows.
        ContentValues row = row(uri);
        String[] columns = projection != null ? projection
                : new String[]{"_id", "_display_name", "relative_path", "volume_name", "_data", "mime_type"};
        MatrixCursor cursor = new MatrixCursor(columns);
        if (row != null && fileOf(row).exists()) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override public synchronized int delete(Uri uri, String selection, String[] args) {
        ContentValues row = rows.remove(ContentUris.parseId(uri));
        return row != null && fileOf(row).delete() ? 1 : 0;
    }

    @Override public String getType(Uri uri) {
        ContentValues row = row(uri);
        return row == null ? null : row.getAsString("mime_type");
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row;
        synchronized (this) {
            row = row(uri);
        }
        if (row == null) throw new FileNotFoundException(uri.toString());
        File file = fileOf(row);
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
