/*
 * Wraps a unit of work so that the caller gets its value, or null with the exception logged
 * instead of thrown.
 */
package app.ads.sdk;

import android.util.Log;

/**
 * Runs process() when execute() is called, on the calling thread, and logs a failure instead of
 * throwing it.
 */
public abstract class BackgroundTask {

    public abstract Object process() throws Exception;

    public Object execute() {
        try {
            return process();
        } catch (Exception e) {
            Log.e("BackgroundTask", "process failed", e);
            // A process() that returns null looks the same to the caller.
            return null;
        }
    }
}
