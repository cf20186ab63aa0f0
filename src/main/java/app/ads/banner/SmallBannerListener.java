/*
 * Handles AdMobProvider small-banner events. A loaded banner replaces the container contents, a
 * failure empties the container, and opening the ad removes it when closeOnOpen is set. No result
 * is sent to the controller from here.
 */
package app.ads.banner;

import android.util.Log;

import com.google.android.gms.ads.AdListener;

public class SmallBannerListener extends AdListener {

    public final AdMobProvider owner;
    public final int requestId;

    public SmallBannerListener(AdMobProvider owner, int requestId) {
        this.owner = owner;
        this.requestId = requestId;
    }

    @Override
    public void onAdLoaded() {
        Log.e("ZZZZZZ", " ADMOB SMALL BANNER SUCCESS ");
        owner.attachView(owner.smallBanner, null);
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // The request id is positive for ordinary requests, so the root content view is also
        // invalidated.
        owner.resetViews(requestId);
        Log.e("ZZZZZZ", " ADMOB SMALL BANNER FAILED " + errorCode);
    }


    @Override
    public void onAdOpened() {
        Log.e("ZZZZZZ", " ADMOB SMALL BANNER onAdOpened ");
        // Without closeOnOpen the banner stays in place after opening.
        if (owner.closeOnOpen){
            owner.destroyBanner(0);
            owner.resetViews(-1);
        }
    }
}
