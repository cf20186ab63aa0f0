/*
 * The listener is set before connect, which may throw ValidationException for an address it
 * rejects.
 */
package app.ads.sdk.core.connection;

import app.ads.sdk.core.common.ResultCallback;
import app.ads.sdk.errors.ValidationException;

import java.net.URL;

/**
 * Connects to an address and reports to its listener.
 */
public interface Connector {
    void setListener(ResultCallback listener);

    boolean connect(URL address) throws ValidationException;
}
