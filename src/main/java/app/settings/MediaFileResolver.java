/*
 * Turns audio locations into usable file paths and names, and marks which cached songs have been
 * downloaded. getPath resolves a Uri by its provider or scheme, falling back on queryDataColumn to
 * read the media DATA column, while getFileName and getDirectory split plain path strings.
 * loadSongs reads the per-source download table kept by MusicDatabase, copies each stored path
 * onto the matching CacheEntry and keeps the result in the songs field.
 */
package app.settings;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import app.cache.model.CacheEntry;
import app.cache.model.CacheEntryList;
import app.feed.source.SourceFactory;
import com.selnemex.forel.skumbria.CustomApplication;

public class MediaFileResolver {

    public static final MediaFileResolver INSTANCE = new MediaFileResolver();

    /**
     * Returns the last path segment, cut at extension. For "/storage/emulated/0/Music/song.mp3"
     * with ".mp3", start follows the last "/" and end is where ".mp3" is found, giving "song".
     * With a null extension, or one not found, the whole segment "song.mp3" is returned. A storage
     * root such as "/storage/emulated/0/" is returned as "emulated/0" once the trailing separator
     * is dropped.
     */
    public static String getFileName(String path, String extension) {
        if (path.endsWith(AppConstants.getInstance().pathSeparator)) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.endsWith(AppConstants.getInstance().emulatedStorageName)) {
            return AppConstants.getInstance().emulatedStorageName;
        }
        int start = path.lastIndexOf(AppConstants.getInstance().pathSeparator) + 1;
        int end;
        if (extension == null) {
            end = path.length() - 0;
        } else {
            end = path.indexOf(extension);
            if (end > -1) {
                end = end - 0;
            } else {
                end = path.length();
            }
        }
        return path.substring(start, end);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getPath(final Uri uri) {
        Context context = CustomApplication.instance;
        if (uri == null) {
            return null;
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {

            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // External storage document ids take the form volume:relative-path, and only the
                // primary volume is mapped. For example, "primary:Music/a.mp3" becomes the
                // external storage directory plus "/Music/a.mp3"; other volumes drop to the
                // getPath() fallback at the end.
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() +
                            AppConstants.getInstance().pathSeparator + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {

                final String id = DocumentsContract.getDocumentId(uri);
                try {
                    // Long.valueOf throws when the download id is not numeric, which sends control
                    // to the catch below; queryDataColumn catches its own errors and returns null.
                    final Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

                    return queryDataColumn(contentUri, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        String path = uri.getPath();
                        // Takes the text after "raw:" in the uri path as the file path; a path
                        // without it names no file.
                        if (!path.contains("raw:")) return null;
                        path = path.substring(path.indexOf("raw:") + 4);
                        return path;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return null;
                    }
                }
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                // Only the "audio" type is mapped to a content uri; the second part of the id is
                // the row _id looked up in that table.
                Uri contentUri = null;
                if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                final String selection = "_id=?";
                final String[] selectionArgs = new String[]{
                        split[1]
                };

                return queryDataColumn(contentUri, selection, selectionArgs);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            return queryDataColumn(uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return uri.getPath();
    }

    /**
     * Returns the parent directory with its trailing separator, so
     * "/storage/emulated/0/Music/a.mp3" gives "/storage/emulated/0/Music/". A path ending in
     * "emulated/0" is first cut to "/storage/emulated/". That trailing separator is then dropped
     * and the parent taken, so "/storage/emulated/0" yields "/storage/".
     */
    public static String getDirectory(String path) {
        if (path.endsWith(AppConstants.getInstance().pathSeparator)) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.endsWith(AppConstants.getInstance().emulatedStorageName)) {
            path = path.substring(0, path.lastIndexOf(AppConstants.getInstance().pathSeparator) + 1);
        }
        int index;

        if (path.endsWith(AppConstants.getInstance().pathSeparator)) {
            path = path.substring(0, path.length() - 1);
            index = path.lastIndexOf(AppConstants.getInstance().pathSeparator);
        } else {
            index = path.lastIndexOf(AppConstants.getInstance().pathSeparator);
        }
        index++;
        return path.substring(0, index);
    }

    /**
     * The list last returned by loadSongs; it starts empty and is replaced or extended on each
     * non-null call.
     */
    public CacheEntryList songs = new CacheEntryList();

    /**
     * Marks downloaded songs in the given list. For each row of the table named tablePrefix plus
     * the current source kind, the first entry whose key equals the stored song id gets that
     * stored path and priority 2. With append false, the given list becomes the songs field;
     * otherwise its entries are added to it. A null list leaves everything untouched and the
     * current field is returned.
     */
    public CacheEntryList loadSongs(CacheEntryList songs, boolean append) {
        if (songs != null) {
            MusicDatabase db = new MusicDatabase(CustomApplication.instance);
            SQLiteDatabase database = db.getReadableDatabase();
            database.beginTransaction();
            // One table per source kind, matching the name insertSong builds from an entry's kind.
            // If the table does not exist, no entries are changed, but the list is still stored.
            String tableName =
                    db.tablePrefix + SourceFactory.getInstance().getSource().getKind();
            if (db.tableExists(database, tableName)) {
                Cursor cursor = null;
                try {
                    cursor = database.query(tableName, null, null, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int songIndex = cursor.getColumnIndex(db.songIdColumn);
                        int uriIndex = cursor.getColumnIndex(db.uriColumn);
                        // The try wraps the whole loop, so one failing row stops the scan of every
                        // later row. The transaction is still committed and the list still stored.
                        // A stored uri that cannot be queried only leaves its own entry unmarked.
                        while (!cursor.isAfterLast()) {
                            String songId = cursor.getString(songIndex);
                            String path = cursor.getString(uriIndex);
                            // Without scoped storage the stored path is applied directly; under
                            // scoped storage it is first checked through the content resolver.
                            if (!StorageUtils.isScopedStorage()) {
                                for (CacheEntry entry : songs) {
                                    if (entry.key.equals(songId)) {
                                        entry.filePath = path;
                                        entry.priority = 2;
                                        break;
                                    }
                                }
                            } else {
                                // Only mark the song as downloaded if its stored uri still resolves
                                ContentResolver contentResolver =
                                        CustomApplication.instance.getContentResolver();
                                Uri uri = Uri.parse(path);
                                Cursor tempCursor = null;
                                try {
                                    tempCursor = contentResolver.query(uri, null, null, null);
                                } catch (Exception queryError) {
                                    queryError.printStackTrace();
                                }
                                if (tempCursor != null) {
                                    if (tempCursor.getCount() > 0) {
                                        for (CacheEntry entry : songs) {
                                            if (entry.key.equals(songId)) {
                                                entry.filePath = path;
                                                entry.priority = 2;
                                                break;
                                            }
                                        }
                                    }
                                    tempCursor.close();
                                }
                            }
                            cursor.moveToNext();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            // Reached whether or not the table existed, so the transaction begun above is ended
            // before the database is closed.
            database.setTransactionSuccessful();
            database.endTransaction();
            database.close();
            if (!append) {
                this.songs = songs;
            } else {
                this.songs.addAll(songs);
            }
        }
        return this.songs;
    }

    /**
     * Reads the MediaStore DATA column of the first matching row and returns it. The result is
     * null when the query fails, returns no cursor or returns no rows, and the cursor is closed in
     * every case.
     */
    public static String queryDataColumn(Uri contentUri, String selection,
                                          String[] selectionArgs) {
        String result = null;
        final String column = MediaStore.Audio.AudioColumns.DATA;
        final String[] projection = {
                column
        };

        Cursor cursor = null;
        try {
            cursor = CustomApplication.instance.getContentResolver().
                    query(contentUri, projection, selection, selectionArgs,
                            null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(column);
                result = cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
}
