// Stand-in for the AdMob SDK class com.google.android.gms.ads.AdSize (pre-v20 API). Sizes in dp;
// -1 is the full width.
package com.google.android.gms.ads;

public class AdSize {
    /**
     * The real SDK's SMART_BANNER takes an automatic height from the screen; here it is always 50
     * dp.
     */
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    public final int width;
    public final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
