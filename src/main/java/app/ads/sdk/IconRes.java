/*
 * Maps the icon name used by the ad views to a built-in Android drawable.
 */
package app.ads.sdk;

/**
 * Icon resources; the close icon is the platform's own.
 */
public class IconRes {
    public static final int ic_browser_close_40dp = android.R.drawable.ic_menu_close_clear_cancel;
}
