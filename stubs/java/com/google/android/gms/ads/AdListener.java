// Stand-in for the AdMob SDK class com.google.android.gms.ads.AdListener (pre-v20 API), which is
// not served here. Only the callbacks the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }
}
