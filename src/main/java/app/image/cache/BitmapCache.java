/*
 * Process-wide in-memory LRU bitmap cache, created lazily by getInstance and sized to one-eighth
 * of the maximum heap.
 */
package app.image.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache {
    public static BitmapCache cache;

    public LruCache<String, Bitmap> memory;

    public BitmapCache() {
        // Capacity and sizeOf both count kilobytes; a 256 MiB heap gives 262144 KB and a 32768 KB
        // cap.
        final int max = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int size = max / 8;

        this.memory = new LruCache<String, Bitmap>(size) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static synchronized BitmapCache getInstance() {
        if (cache == null)
            cache = new BitmapCache();
        return cache;
    }

    public Bitmap getBitmap(String key) {
        return memory.get(key);
    }
}
