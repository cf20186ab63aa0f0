// Stand-in for the AdMob SDK class com.google.android.gms.ads.doubleclick.PublisherAdRequest
// (pre-v20 API). It carries nothing.
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest {
    public static class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
