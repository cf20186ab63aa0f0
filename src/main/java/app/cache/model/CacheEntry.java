/*
 * Describes one cached media item: its key in both string and numeric form, its metadata and the
 * places its file may live. Both constructors fill the same defaults and route the key through
 * assignKey, which keeps key and hashKey consistent. resolvePath chooses where to read the item
 * from: the explicit file path first, then a file in the app cache directory named after the key,
 * then the fallback path. The entry is Serializable, but its bitmap reference is transient and
 * does not survive serialization.
 */
package app.cache.model;

import app.settings.MediaStoreFiles;

import android.graphics.Bitmap;
import android.net.Uri;

import app.locale.LocaleStrings;
import app.settings.AppConstants;

import com.selnemex.forel.skumbria.CustomApplication;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;

public class CacheEntry implements Serializable {
    public String artist;
    /**
     * Weak, so the bitmap can be collected at any time and get may return null.
     */
    transient public WeakReference<Bitmap> bitmapRef;
    public String cacheSubdir;
    public String filePath;
    public String fallbackPath;
    public String url;
    public String sourceName;
    public String label;
    public String tag;
    public int retryCount;
    public int kind;
    public int position;
    public int index;
    public int priority;
    public long timestamp;
    public long hashKey;
    public String key;
    public String type;
    public boolean pinned;
    public String alternateSource;
    public String mediaType;
    public String savePath;
    public String errorMessage;

    /**
     * Starts with the placeholder numeric key -3 (string key "-3"), priority 5, and -1 for
     * retryCount, position and index.
     */
    public CacheEntry(int kind) {
        this.retryCount = -1;
        this.artist = "<unknown>";
        this.position = -1;
        this.cacheSubdir = AppConstants.getInstance().mp3Extension;
        this.index = -1;
        this.priority = 5;
        assignKey(-3L, null);
        this.artist = "<unknown>";
        this.type = null;
        this.kind = kind;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setFilePath(String path) {
        this.filePath = path;
    }

    public String getFilePath() {
        return this.filePath;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // key, hashKey and artist are copied directly after construction, so the copy matches the
        // original even when its key was numeric; fields not copied, such as label, tag, index and
        // timestamp, keep the constructor's defaults.
        CacheEntry copy = new CacheEntry(this.kind, this.key, this.artist, this.type);
        copy.pinned = this.pinned;
        copy.fallbackPath = this.fallbackPath;
        copy.url = this.url;
        copy.filePath = this.filePath;
        copy.priority = this.priority;
        copy.hashKey = this.hashKey;
        copy.key = this.key;
        copy.artist = this.artist;
        copy.type = this.type;
        copy.retryCount = this.retryCount;
        copy.position = this.position;
        return copy;
    }

    public long getHashKey() {
        return this.hashKey;
    }

    public String getArtist() {
        return this.artist;
    }

    public String getType() {
        return this.type;
    }

    public int getKind() {
        return this.kind;
    }

    public String getKey() {
        return this.key;
    }

    // -3 marks "no numeric key"; the string key is then used and its hash becomes the numeric key
    public void assignKey(long hashKeyOrKey, String realKey) {
        // A numeric key is stored as is and its decimal text becomes the string key; for example,
        // 42 gives key "42".
        if (hashKeyOrKey != -3) {
            this.hashKey = hashKeyOrKey;
            this.key = String.valueOf(hashKeyOrKey);
        } else if (realKey != null) {
            this.key = realKey;
            // Example: "abc" gives hashKey 96354, its String hash widened to long.
            this.hashKey = realKey.hashCode();
        } else {
            long noKey = -3;
            this.hashKey = noKey;
            this.key = String.valueOf(noKey);
        }
    }

    public String resolvePath() {
        if (this.filePath != null) {
            return this.filePath;
        }
        File cacheDir = CustomApplication.instance.getCacheDir();
        if (cacheDir != null) {
            // The path is built by plain concatenation, so any separator must come from
            // cacheDirName; the file is used only if it is readable and longer than 8000 bytes.
            File f = new File(cacheDir.getAbsolutePath() + AppConstants.getInstance().cacheDirName + this.key);
            if (f.exists() && f.canRead() && f.length() > 8000) {
                return f.getAbsolutePath();
            }
        }
        return this.fallbackPath == null ? null : this.fallbackPath;
    }

    public void setArtist(String newArtist) {
        this.artist = MediaStoreFiles.cleanName(newArtist);
    }

    public void clearFallback() {
        if (this.kind == 4) {
            this.fallbackPath = null;
        }
    }

    public Uri toArtworkUri(boolean highRes) {
        // Only a URL that starts with the locale's prefixText yields an artwork URI; any other
        // URL, or none, gives null.
        if (this.url == null || !this.url.startsWith(LocaleStrings.getInstance().prefixText)) {
            return null;
        }
        String localUrl = this.url;
        // For kind 3 at high resolution, "200.jpg" is swapped for "600.jpg"; for example,
        // cover200.jpg becomes cover600.jpg.
        if (highRes && this.kind == 3) {
            localUrl = localUrl.replaceAll(String.valueOf(200) + ".jpg", String.valueOf(600) + ".jpg");
        }
        return Uri.parse(localUrl);
    }

    public CacheEntry(int kindInternal, String initialKey, String songArtist, String songType) {
        this.retryCount = -1;
        this.artist = "<unknown>";
        this.position = -1;
        this.cacheSubdir = AppConstants.getInstance().mp3Extension;
        this.index = -1;
        this.priority = 5;
        // A null initialKey leaves the placeholder key -3; otherwise the string is kept as the key
        // and hashed.
        assignKey(-3L, initialKey);
        this.type = songType;
        this.artist = MediaStoreFiles.cleanName(songArtist);
        this.kind = kindInternal;
    }
}
