/*
 * Google Mobile Ads listener for interstitial loads started by AdMobProvider.loadInterstitial. It
 * reports each load to the controller as type 1 under the request id it was built with. On failure
 * it clears the provider's interstitialAd, so tryShow returns false and the next requestFullscreen
 * builds a fresh ad.
 */
package app.ads.banner;

import android.util.Log;

import com.google.android.gms.ads.AdListener;

public class FullscreenListener extends AdListener {

    public final AdMobProvider owner;
    public final int requestId;

    public FullscreenListener(AdMobProvider owner, int requestId) {
        this.owner = owner;
        this.requestId = requestId;
    }


    @Override
    public void onAdLoaded() {
        owner.controller.handleResult(1, requestId, 1, owner, null);
        Log.e("ZZZZZZ", " ADMOB FS SUCCESS ");
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        owner.controller.handleResult(2, requestId, 1, owner, null);
        Log.e("ZZZZZZ", " ADMOB FS BANNER FAILED " + errorCode);
        owner.interstitialAd = null;
    }

}
