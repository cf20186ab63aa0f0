package app.network.stats;

/**
 * Session ID object.
 *
 */
public class Session {
    // Shared instance, created on first use
    public static Session instance;
    // Value id
    public String value;
}
