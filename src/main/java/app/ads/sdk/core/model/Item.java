package app.ads.sdk.core.model;

/**
 * An item kept in ItemCache.
 */
public class Item {
}
