/*
 * A ResultCallback that receives the ConnectionResult once a connect has finished.
 */
package app.ads.sdk.core.connection;

import app.ads.sdk.ConnectionResult;
import app.ads.sdk.core.common.ResultCallback;

/**
 * Receives the result of a connect.
 */
public interface ResultHandler extends ResultCallback {
    void onResult(ConnectionResult result);
}
