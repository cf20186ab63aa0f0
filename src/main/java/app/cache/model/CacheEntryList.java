/*
 * ArrayList of CacheEntry items; getEntry and get both return the element at the given index.
 */
package app.cache.model;

import java.util.ArrayList;

@SuppressWarnings("unchecked")
public class CacheEntryList extends ArrayList<CacheEntry> {

    public CacheEntry getEntry(int index) {
        return super.get(index);
    }

    @Override
    public CacheEntry get(int index) {
        return super.get(index);
    }

}
