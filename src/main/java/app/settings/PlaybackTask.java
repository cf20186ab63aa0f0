/*
 * Abstract Runnable with no members of its own; subclasses supply run().
 */
package app.settings;

public abstract class PlaybackTask implements Runnable {
}
