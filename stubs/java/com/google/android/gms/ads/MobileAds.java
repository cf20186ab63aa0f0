// Stand-in for the AdMob SDK class com.google.android.gms.ads.MobileAds (pre-v20 API), which is
// not served here. initialize does nothing; failNextLoad is the test's switch: the next banner or
// interstitial load reports a failure instead of an ad.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static boolean failNext;

    public static void initialize(Context context, String appId) {
    }

    public static void failNextLoad() {
        failNext = true;
    }

    /** True once after failNextLoad; read by the loads of this stand-in. */
    public static boolean takeFailure() {
        boolean fail = failNext;
        failNext = false;
        return fail;
    }
}
