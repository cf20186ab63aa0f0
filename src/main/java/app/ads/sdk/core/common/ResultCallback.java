package app.ads.sdk.core.common;

/**
 * Listener a Connector reports to.
 */
public interface ResultCallback {
}
