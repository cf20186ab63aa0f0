package app.ads.sdk;

import app.ads.sdk.core.ResultData;

/**
 * The result a Connector hands to its ResultHandler.
 */
public class ConnectionResult implements ResultData {
}
