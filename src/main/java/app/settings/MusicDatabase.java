/*
 * Wraps the app's SQLite database "musicplayerdb". onCreate makes a search-history table, while
 * insertSong creates download tables on demand, one per source kind. tableExists lets readers such
 * as loadSongs skip a kind that has no table yet.
 */
package app.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.cache.model.CacheEntry;

public class MusicDatabase extends SQLiteOpenHelper {

    public MusicDatabase(Context context) {
        super(context, "musicplayerdb", null, 1);
    }

    /**
     * Each call opens the database, writes in a transaction and closes it again; a second insert
     * for the same key adds another row.
     */
    public void insertSong(CacheEntry cacheEntry) {
        SQLiteDatabase database = this.getWritableDatabase();
        database.beginTransaction();
        String tableName = this.tablePrefix + cacheEntry.kind;
        if (!tableExists(database, tableName)) {
            database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " ("
                    + this.songIdColumn + " " + this.textType + this.separator
                    + this.uriColumn + " " + this.textType + " )");
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put(this.songIdColumn, cacheEntry.key);
        // String.valueOf turns a null path into the text "null", which is stored as is.
        contentValues.put(this.uriColumn, String.valueOf(cacheEntry.resolvePath()));
        database.insert(tableName, null, contentValues);
        database.setTransactionSuccessful();
        database.endTransaction();
        database.close();
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + this.searchHistoryTable
                + " (id INTEGER PRIMARY KEY "
                + "  AUTOINCREMENT"
                + this.separator
                + this.searchColumn + " " + this.textType
                + " )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Looks the name up in sqlite_master; any query error is printed and reported as false.
     */
    public final boolean tableExists(SQLiteDatabase database, String tableName) {
        boolean exists = false;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master"
                    + " where tbl_name = ?", new String[]{tableName});
            if (cursor != null && cursor.getCount() > 0) {
                exists = true;
            }
        } catch (Exception pe) {
            pe.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * These instance initialisers run after the SQLiteOpenHelper constructor returns. That works
     * because onCreate only runs later, on the first getReadableDatabase or getWritableDatabase
     * call.
     */
    public String songIdColumn = "songid";
    public String uriColumn = "uri";
    public String tablePrefix = "dnldsongsfromsrvr";
    public String searchHistoryTable = "srchhistory";
    public String searchColumn = "search";
    public String textType = "text";
    public String separator = ", ";
}
