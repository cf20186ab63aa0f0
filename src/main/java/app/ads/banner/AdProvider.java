/*
 * Base class for ad providers. It holds the host activity, the controller and configuration
 * strings taken from the ids array, declares the load, show and destroy operations subclasses
 * implement, and offers helpers that put a single view into controller.adContainer or empty it.
 * destroyBanner, showFullscreen and refresh do nothing here and are overridden where a provider
 * supports them.
 */
package app.ads.banner;

import android.view.View;
import android.widget.RelativeLayout;

import app.player.BaseMusicActivity;

public abstract class AdProvider {

    public AdCallback callback;
    public String logTag = "ZZZZZZ";
    public boolean destroyed = false;
    public boolean closeOnOpen = false;
    public BaseMusicActivity activity;
    public AdController controller;
    public boolean active;
    public String mainId;
    public String advertiserId;
    public String priceConfig;
    public String fallbackId;

    public AdProvider(BaseMusicActivity hostActivity, String[] ids, AdController controller, AdCallback callback) {
        this.callback = callback;
        this.activity = hostActivity;
        this.controller = controller;
        // A null or short ids array throws here. Example: with length 3, ids[3] fails after three
        // fields were set, all four are overwritten with "FAILED" and "-1", and closeOnOpen stays
        // false.
        try {
            mainId = ids[0] == null ? null : ids[0];
            advertiserId = ids[1] == null ? null : ids[1];
            priceConfig = ids[2] == null ? null : ids[2];
            fallbackId = ids[3] == null ? null : ids[3];

        } catch (Exception e) {
            e.printStackTrace();
            mainId = "FAILED";
            advertiserId = "-1";
            priceConfig = "-1";
            fallbackId = "-1";
            return;
        }
        // closeOnOpen is true only when a fifth entry exists and equals "true" exactly; a missing
        // or null entry leaves it false.
        try {
            closeOnOpen = ids[4].equals("true");
        }catch (Exception ignored){}
    }

    public abstract void loadInterstitial(int requestId) throws Exception;

    public abstract void loadSmallBanner(int requestId) throws Exception;

    public abstract void loadMediumRect(int requestId);

    public abstract boolean tryShow(boolean isLastStep);

    public abstract void destroy(int requestId);
    public void destroyBanner(int bannerType){

    }

    public abstract void requestFullscreen(int requestId) throws Exception;

    public void showFullscreen(int requestId) {

    }

    /**
     * Does nothing when the container is null. The container is emptied first so it holds one ad
     * at a time, and null params add the view with default layout params.
     */
    public void attachView(View view, RelativeLayout.LayoutParams params) {
        if (controller.adContainer != null) {
            controller.adContainer.removeAllViews();
            if (params == null) {
                controller.adContainer.addView(view);
            } else {
                controller.adContainer.addView(view, params);
            }
            View root = activity.findViewById(android.R.id.content);
            if (root != null) {
                root.invalidate();
            }
        }

    }

    /**
     * Always empties the container; the root content view is invalidated only for a positive
     * requestId, so the -1 used by destroy paths skips that step.
     */
    public void resetViews(int requestId) {
        if (controller.adContainer != null) {
            controller.adContainer.removeAllViews();
            controller.adContainer.invalidate();
        }
        if (requestId > 0) {
            View root = activity.findViewById(android.R.id.content);
            if (root != null) {
                root.invalidate();
            }
        }
    }


    public void refresh() {

    }
}
