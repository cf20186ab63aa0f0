package app.ads.sdk.core;

/**
 * Data a connection produces.
 */
public interface ResultData {
}
