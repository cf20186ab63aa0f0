/*
 * Empty type that each provider receives and keeps in its callback field.
 */
package app.ads.banner;

public class AdCallback {
}
