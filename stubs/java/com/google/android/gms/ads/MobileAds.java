// Stand-in for the AdMob SDK class com.google.android.gms.ads.MobileAds (pre-v20 API), which is
// not served here. initialize does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
