/*
 * Reports AdMobProvider medium-rectangle loads to the controller as type 4 and hands a loaded
 * banner to the activity's handleView.
 */
package app.ads.banner;

import android.util.Log;

import com.google.android.gms.ads.AdListener;

public class MediumRectListener extends AdListener {

    public final AdMobProvider owner;
    public final int requestId;
    public MediumRectListener(AdMobProvider owner, int requestId) {
        this.owner = owner;
        this.requestId = requestId;
    }

    @Override
    public void onAdLoaded() {
        Log.e("ZZZZZZ", "******* ADMOB MR SUCCESS ");
        // The view is handed to the activity before success is reported.
        owner.activity.handleView(owner.mediumRectBanner);
        owner.controller.handleResult(1,requestId,4,owner,null);


    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // The failed banner is destroyed before failure is reported.
        owner.destroyBanner(4);
        owner.controller.handleResult(2,requestId,4,owner,null);
        Log.e("ZZZZZZ", "******* ADMOB MR FAILED " + errorCode);
    }


    @Override
    public void onAdOpened() {
        Log.e("ZZZZZZ", "******* ADMOB MR onAdOpened ");
        // Opening the ad removes it and refreshes the activity's list whatever closeOnOpen says,
        // unlike the small banner.
        owner.destroyBanner(4);
        owner.activity.refreshList();
    }

}
