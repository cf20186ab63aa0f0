/*
 * Serves small banners, medium rectangles and fullscreen ads through the b.d.a classes, reporting
 * each outcome to controller.handleResult with 1 for success and 2 for failure. The constructor
 * turns advertiserId, fallbackId and priceConfig into numbers. Any parse failure, or Android below
 * M, sets initFailed, after which each load and showFullscreen reports failure with the message
 * "RRRRR" at once. Small-banner loads pick a size and price from the orientation and the size
 * tried last, and retry through loadSmallBanner on error. Fullscreen ads are cached in
 * fullscreenCache and shown by tryShow.
 */
package app.ads.banner;

import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.widget.RelativeLayout;

import app.player.BaseMusicActivity;
import b.d.a.g;
import b.d.a.j0.n.a_2;
import b.d.a.n0.d;
import b.d.a.n0.e;
import b.d.a.n0.f;

import java.util.Random;

public class SmaatoProvider extends AdProvider {


    /**
     * split treats this as a regular expression, which for "__" matches literally.
     */
    public String separator = "__";
    public boolean initFailed = false;
    public long fullscreenId;

    public long portraitPrice;
    public long landscapePrice;
    public long fallbackPrice;

    /**
     * -1 means priceConfig had no separator-free single value; otherwise it holds that value.
     */
    public long fixedSize = -1;
    public b.d.a.h smallBannerView;
    public b.d.a.h mediumRectView;
    public d fullscreenCache;
    public RelativeLayout.LayoutParams layoutParams;
    public long advertiserIdValue;

    public SmaatoProvider(BaseMusicActivity hostActivity, String[] ids, AdController hostController, AdCallback adCallback) {
        super(hostActivity, ids, hostController, adCallback);
        // layoutParams is then never created; every load checks initFailed before touching it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            initFailed = true;
            return;
        }
        // 50 dp in pixels, e.g. 100 px at density 2.0; loadSmallBanner resets the height per size.
        layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, (int) (50 * hostActivity.getResources().getDisplayMetrics().density));
        try {
            Log.e("ZZZZZZ", " advertiserId " + advertiserId);
            // Long.valueOf throws on null or non-numeric text, which reaches the outer catch and
            // sets initFailed.
            advertiserIdValue = Long.valueOf(advertiserId);
            fullscreenId = Long.valueOf(fallbackId);

            // priceConfig is either a single value or portrait, landscape and fallback values joined by the separator
            try {
                if (priceConfig.contains(separator)) {
                    // Each part is parsed on its own, with negatives and failures turned into -1.
                    // Example: "100__200" gives portrait 100 and landscape 200, and the missing
                    // third part makes fallbackPrice -1.
                    String[] price = priceConfig.split(separator);
                    try {
                        portraitPrice = Long.parseLong(price[0]);
                        if (portraitPrice < 0) {
                            portraitPrice = -1;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        portraitPrice = -1;
                    }
                    try {
                        landscapePrice = Long.parseLong(price[1]);
                        if (landscapePrice < 0) {
                            landscapePrice = -1;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        landscapePrice = -1;
                    }
                    try {
                        fallbackPrice = Long.parseLong(price[2]);
                        if (fallbackPrice < 0) {
                            fallbackPrice = -1;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        fallbackPrice = -1;
                    }
                } else {
                    // In this branch the three prices stay at their default 0.
                    fixedSize = Long.parseLong(priceConfig);
                }
            } catch (Exception e) {
                e.printStackTrace();
                portraitPrice = -1;
                landscapePrice = -1;
                fallbackPrice = -1;
                // Repeats the parse that just failed, so a value like "abc" or a null priceConfig
                // throws again and the outer catch sets initFailed.
                fixedSize = Long.parseLong(priceConfig);
            }
        } catch (Exception e) {
            e.printStackTrace();
            initFailed = true;
        }
    }

    @Override
    public void loadInterstitial(int requestId) {
        if (initFailed) {
            Log.e(logTag, ">>>>>> SMAATO CACHING FS FAILED  (ADVERTISER INIT FAILED) " + "requestId : " + requestId + "     " + advertiserId);
            // The cache is released after the failure is reported, so no earlier cached ad
            // survives.
            controller.handleResult(2, requestId, 1, this, "RRRRR");
            releaseCache();
            return;
        }
        // Requests are reported as type 1.
        cacheFullscreen(requestId, 1);
    }



    public final void releaseCache() {
        if (fullscreenCache != null) {
            try {
                // Errors from a() are ignored; finally clears the field either way.
                fullscreenCache.a();
            } catch (Exception ignored) {
            } finally {
                fullscreenCache = null;
            }
        }
    }

    @Override
    public void destroy(int requestId) {
        destroySmallBanner();
        destroyMediumRect();
        releaseCache();
        resetViews(-1);
    }

    @Override
    public void loadSmallBanner(final int requestId) throws Exception {
        Log.e(logTag, "********* SMAATO showInAppBanner_   " + "requestId: " + requestId);
        if (initFailed) {
            destroySmallBanner();
            Log.e("ZZZZZZ", "******* SMAATO SMALL BANNER ERROR (ADVERTISER INIT FAILED) " + "  " + "requestId : " + requestId);
            controller.handleResult(2, requestId, 0, this, "RRRRR");
            return;
        }
        if (smallBannerView == null) {
            smallBannerView = new b.d.a.h(activity);
            smallBannerView.setLocationUpdateEnabled(true);
            smallBannerView.setAutoReloadEnabled(true);
            smallBannerView.getAdSettings().e_3 = advertiserIdValue;
            smallBannerView.setTag(requestId);


            smallBannerView.a((banner, result) -> {
                if (result.getStatus() == a_2.ERROR) {

                    Log.e(logTag, "******* SMAATO SMALL BANNER ERROR " + result.a() + "     requestId " + requestId);
                    Log.e(logTag, "******* SMAATO SMALL BANNER ERROR " + result.a());
                    // A failed LEADERBOARD or MEDIUMRECTANGLE reloads, and the size choice below
                    // moves to the next size. Example in portrait with portraitPrice 100 and
                    // fallbackPrice 30: MEDIUMRECTANGLE at 100 fails, XXLARGE at 30 is tried, and
                    // its failure is reported.
                    if (smallBannerView.getAdSettings().b_4 == b.d.a.a_2.LEADERBOARD ||
                            smallBannerView.getAdSettings().b_4 == b.d.a.a_2.MEDIUMRECTANGLE) {
                        try {
                            loadSmallBanner(requestId);
                        } catch (Exception e) {
                            destroySmallBanner();
                            controller.handleResult(2,requestId,0,this,
                                    e.getMessage()+"|"+e.getClass().getSimpleName());
                        }
                    } else {
                        destroySmallBanner();
                        // The failure message joins the error with the four price settings for
                        // diagnosis.
                        controller.handleResult(2,requestId,0,this,
                                result.e().a+"|"+result.a()+"("+fixedSize+"|"+portraitPrice+"|"+landscapePrice+"|"+fallbackPrice+")");
                    }
                } else {
                    // Success is reported before the view replaces the container contents at the
                    // height chosen for its size.
                    controller.handleResult(1, requestId, 0, this, null);
                    attachView(smallBannerView, layoutParams);
                    Log.e("ZZZZZZ", "******* SMAATO SMALL BANNER SUCCESS " + result.a() + "     requestId " + requestId);
                }
            });


            smallBannerView.setBannerStateListener(new g() {
                @Override
                public void a(b.d.a.j bannerView) {
                    // When the a callback fires and closeOnOpen is set, the banner is removed and
                    // the container cleared.
                    if (closeOnOpen){
                        destroySmallBanner();
                        resetViews(-1);
                    }
                }

                @Override
                public void b(b.d.a.j bannerView) {

                }
            });
        }

        b.d.a.a_2 adSize;
        // A single price always uses XXLARGE. Otherwise, with b_4 null or XXLARGE, landscape tries
        // LEADERBOARD and portrait MEDIUMRECTANGLE when that price is set. From one of those
        // sizes, the other is tried only if the orientation now matches it and its price is set,
        // else XXLARGE.
        if (fixedSize >= 0) {
            adSize = b.d.a.a_2.XXLARGE;
        } else {
            int orientation = activity.getResources().getConfiguration().orientation;
            if (smallBannerView.getAdSettings().b_4 == null ||
                    smallBannerView.getAdSettings().b_4 == b.d.a.a_2.XXLARGE) {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (landscapePrice >= 0) {
                        adSize = b.d.a.a_2.LEADERBOARD;
                    } else {
                        adSize = b.d.a.a_2.XXLARGE;
                    }
                } else {
                    if (portraitPrice >= 0) {
                        adSize = b.d.a.a_2.MEDIUMRECTANGLE;
                    } else {
                        adSize = b.d.a.a_2.XXLARGE;
                    }
                }
            } else if (smallBannerView.getAdSettings().b_4 == b.d.a.a_2.MEDIUMRECTANGLE) {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE && landscapePrice >= 0) {
                    adSize = b.d.a.a_2.LEADERBOARD;
                } else {
                    adSize = b.d.a.a_2.XXLARGE;
                }
            } else if (smallBannerView.getAdSettings().b_4 == b.d.a.a_2.LEADERBOARD) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT && portraitPrice >= 0) {
                    adSize = b.d.a.a_2.MEDIUMRECTANGLE;
                } else {
                    adSize = b.d.a.a_2.XXLARGE;
                }
            } else {
                adSize = b.d.a.a_2.XXLARGE;
            }
        }

        long price;
        // Heights are 50 dp, 70 dp for LEADERBOARD and 200 dp for MEDIUMRECTANGLE. With fixedSize
        // 0 this check fails although the size check above passed, so XXLARGE is used at
        // fallbackPrice, which stays 0 here.
        if (fixedSize > 0) {
            layoutParams.height = (int) (50 * activity.getResources().getDisplayMetrics().density);
            price = fixedSize;
        } else if (adSize == b.d.a.a_2.LEADERBOARD) {
            layoutParams.height = (int) (70 * activity.getResources().getDisplayMetrics().density);
            price = landscapePrice;
        } else if (adSize == b.d.a.a_2.MEDIUMRECTANGLE) {
            layoutParams.height = (int) (200 * activity.getResources().getDisplayMetrics().density);
            price = portraitPrice;
        } else {
            layoutParams.height = (int) (50 * activity.getResources().getDisplayMetrics().density);
            price = fallbackPrice;
        }
        // The chosen size is written back to b_4, where the error branch and the next call read it
        // to decide the retry.
        smallBannerView.getAdSettings().b_4 = adSize;
        smallBannerView.getAdSettings().f = price;
        smallBannerView.setAutoReloadFrequency(60);
        smallBannerView.a();
    }


    @Override
    public void loadMediumRect(final int requestId) {
        Log.e(logTag, "********* SMAATO SHOW MR   " + "requestId: " + requestId);
        if (initFailed) {
            Log.e("ZZZZZZ", "******* SMAATO MR ERROR (ADVERTISER INIT FAILED) " + "  " + "requestId : " + requestId);
            controller.handleResult(2,requestId,4,this,"RRRRR");
            destroyMediumRect();
            return;
        }
        if (mediumRectView == null) {
            mediumRectView = new b.d.a.h(activity);
            mediumRectView.setLocationUpdateEnabled(true);
            mediumRectView.setAutoReloadEnabled(true);
            mediumRectView.getAdSettings().e_3 = advertiserIdValue;

            mediumRectView.setBannerStateListener(new g() {
                @Override
                public void a(b.d.a.j bannerView) {
                    // When the a callback fires, the rectangle is removed and the activity's list
                    // refreshed.
                    destroyMediumRect();
                    activity.refreshList();
                }

                @Override
                public void b(b.d.a.j bannerView) {

                }
            });

            mediumRectView.a((banner, result) -> {
                if (result.getStatus() == a_2.ERROR) {
                    Log.e("ZZZZZZ", "******* SMAATO MR ERROR " + result.a() + "     " + "requestId " + requestId);
                    controller.handleResult(2, requestId, 4, this, "MR+"+result.e().a+"|"+result.a()+"("+portraitPrice+")");
                    destroyMediumRect();
                } else {
                    controller.handleResult(1,requestId,4,this,null);
                    // If the host activity's handleView returns false, the view is destroyed after
                    // success has already been reported.
                    if (!controller.hostActivity.handleView(mediumRectView)) {
                        destroyMediumRect();
                    }
                    Log.e("ZZZZZZ", "******* SMAATO MR SUCCESS " + result.a() + "     " + "requestId " + requestId);

                }
            });
        }
        mediumRectView.getAdSettings().b_4 = b.d.a.a_2.MEDIUMRECTANGLE;
        mediumRectView.getAdSettings().f = portraitPrice;
        mediumRectView.setAutoReloadEnabled(false);
        mediumRectView.a();
    }


    public final void destroyMediumRect() {
        // Errors from c() are ignored and the field is cleared, so the next load builds a new view
        // with new listeners.
        if (mediumRectView != null) {
            try {
                mediumRectView.c();
            } catch (Exception ignored) {
            } finally {
                mediumRectView = null;
            }
        }
    }

    public final void destroySmallBanner() {
        if (smallBannerView != null) {
            try {
                smallBannerView.c();
            } catch (Exception ignored) {
            } finally {
                smallBannerView = null;
            }
        }
    }

    public final void cacheFullscreen(final int requestId, final int fsType) {
        // An existing cache that passes c() is reported as a success right away, with no new
        // request. Any other one is released first, so its callbacks end with it.
        if (fullscreenCache != null && fullscreenCache.c()) {
            controller.handleResult(1, requestId, fsType, this, null);
            return;
        }
        releaseCache();
        // Each request builds a new d with the advertiser and fullscreen ids; the old one was
        // released just above.
        fullscreenCache = new d(activity);
        fullscreenCache.b().e_3 = advertiserIdValue;
        fullscreenCache.b().f = fullscreenId;
        b.d.a.n0.g requestCallback = new b.d.a.n0.g() {
            @Override
            public void b() {
                controller.handleResult(1, requestId, fsType, SmaatoProvider.this, null);
                Log.e(logTag, ">>>>>> SMAATO CACHING FS COMPLETED" + "   requestId : " + requestId + "     " + advertiserId);
            }

            @Override
            public void i() {
                controller.handleResult(2, requestId, fsType, SmaatoProvider.this, "BIG+(" + fullscreenId + ")");
                releaseCache();
                Log.e(logTag, ">>>>>> SMAATO CACHING FS FAILED" + "   requestId : " + requestId + "     " + advertiserId);
                fullscreenCache = null;
            }

            @Override
            public void e() {

            }

            @Override
            public void f() {

            }

            @Override
            public void j() {

            }
        };
        // The callback is attached before new f(fullscreenCache).a() is run.
        fullscreenCache.d_3.b = requestCallback;
        new f(fullscreenCache).a();
    }

    @Override
    public void showFullscreen(int requestId) {
        if (initFailed) {
            controller.handleResult(2, requestId, 3, this, "RRRRR");
            return;
        }
        cacheFullscreen(requestId, 3);
    }

    @Override
    public boolean tryShow(boolean isLastStep) {
        if (initFailed || fullscreenCache == null || !fullscreenCache.c()) {
            return false;
        }
        new e(fullscreenCache).a();
        return true;
    }

    @Override
    public void refresh() {
        if (smallBannerView != null) {
            try {
                resetViews((int) smallBannerView.getTag());
                loadSmallBanner((int) smallBannerView.getTag());
            } catch (Exception e) {
                e.printStackTrace();
                destroy(993);
                controller.showBannerAd(new Random().nextInt(Integer.MAX_VALUE));
            }
        }
    }

    @Override
    public void requestFullscreen(int requestId) throws Exception {

    }
}
