// Stand-in for the AdMob SDK class com.google.android.gms.ads.AdRequest (pre-v20 API). It carries
// nothing.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
