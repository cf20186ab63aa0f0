package app.ads.sdk.errors;

/**
 * Thrown when an address or a value is not valid.
 */
public class ValidationException extends Exception {
}
