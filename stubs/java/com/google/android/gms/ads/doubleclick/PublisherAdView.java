// Stand-in for the AdMob SDK class com.google.android.gms.ads.doubleclick.PublisherAdView (pre-v20
// API), which is not served here. A load answers on the main looper: a plain grey placeholder of
// the ad size inside this view and onAdLoaded. A click on the loaded ad reports onAdOpened.
// Nothing answers after destroy().
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends FrameLayout {
    private AdListener listener;
    private AdSize size = AdSize.SMART_BANNER;
    private boolean destroyed;

    public PublisherAdView(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (listener != null && getChildCount() > 0) listener.onAdOpened();
        });
    }

    public void setAdSizes(AdSize... sizes) {
        size = sizes[0];
    }

    /**
     * The id is ignored here, while the real view throws IllegalStateException from loadAd unless
     * its ad size and unit id are set.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(PublisherAdRequest request) {
        // Every load succeeds here; the real view can report onAdFailedToLoad.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) return;
            float density = getResources().getDisplayMetrics().density;
            View placeholder = new View(getContext());
            placeholder.setBackgroundColor(Color.LTGRAY);
            removeAllViews();
            addView(placeholder, new LayoutParams(size.width < 0 ? LayoutParams.MATCH_PARENT : (int) (size.width * density),
                    (int) (size.height * density)));
            if (listener != null) listener.onAdLoaded();
        });
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
