package app.ads.sdk.events;

/**
 * Marker for objects that observe events.
 */
public interface Observer {
}
