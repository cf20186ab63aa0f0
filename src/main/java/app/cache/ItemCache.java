/*
 * Holds one process-wide map from Long keys to Item objects. The synchronized wrapper makes each
 * single get, put or remove thread-safe, but iterating over it still needs a synchronized block on
 * the map.
 */
package app.cache;

import android.annotation.SuppressLint;

import app.ads.sdk.core.model.Item;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ItemCache
{
    // thread-safe map
    @SuppressLint({"UseSparseArrays"})
    public static final Map<Long, Item> items = Collections.synchronizedMap(new HashMap<Long, Item>());
}
