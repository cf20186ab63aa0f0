/*
 * Serves Google Mobile Ads interstitials, smart banners and medium rectangles for the controller,
 * reporting success as 1 and failure as 2 through controller.handleResult with the request id.
 * advertiserId goes to MobileAds.initialize, priceConfig is the banner unit id and fallbackId the
 * interstitial unit id. Banner and interstitial loads build their views inside runOnUiThread and
 * go through retryLoad, which gates them on the static stage shared by every instance. The
 * listener classes carry each request id back, attach or clear views and report outcomes.
 */
package app.ads.banner;

import android.util.Log;

import app.player.BaseMusicActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public final class AdMobProvider extends AdProvider {

    /**
     * Starts at 3, so loads run at once until a stage outside 2 to 5 is set.
     */
    public static int stage = 3;

    public PublisherAdView smallBanner = null;
    public PublisherAdView mediumRectBanner = null;
    public InterstitialAd interstitialAd;

    public AdMobProvider(BaseMusicActivity hostActivity, String[] ids, AdController hostController, AdCallback adCallback) {
        super(hostActivity, ids, hostController, adCallback);
        MobileAds.initialize(hostActivity, advertiserId);
        // A stage of 2, as retryLoad sets after more than 10 attempts, drops back to 1 here, so
        // each new provider's loads go through the counted one-second retries again.
        if (stage == 2) {
            stage = 1;
        }
    }

    @Override
    public boolean tryShow(boolean isLastStep) {
        // On the last step this provider never shows, even with a loaded ad.
        if (isLastStep) return false;
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        }
        return false;
    }

    @Override
    public void loadInterstitial(final int requestId) throws Exception {
        final Attempt attempt = new Attempt() {
            private int attempts = 0;

            @Override
            public void execute() {
                // execute may be called from a Timer thread in retryLoad, so the view is built on
                // the UI thread.
                activity.runOnUiThread(() -> {
                    interstitialAd = new InterstitialAd(activity);
                    interstitialAd.setAdUnitId(fallbackId);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    // FullscreenListener reports the load as type 1 and clears interstitialAd on
                    // failure.
                    interstitialAd.setAdListener(new FullscreenListener(AdMobProvider.this, requestId));
                    interstitialAd.loadAd(adRequest);
                });
            }

            @Override
            public int nextAttempt() {
                return ++attempts;
            }
        };
        retryLoad(attempt, requestId);
    }



    @Override
    public void destroy(int requestId) {
        interstitialAd = null;
        if (smallBanner != null) {
            smallBanner.destroy();
        }
        if (mediumRectBanner != null) {
            mediumRectBanner.destroy();
        }
        resetViews(-1);
    }

    @Override
    public void destroyBanner(int bannerType){
        // Only types 0 (small banner) and 4 (medium rect) act; any other type does nothing, and
        // the field is not cleared.
        if (bannerType == 0){
            if (smallBanner != null) {
                try {
                    smallBanner.destroy();
                } catch (Exception ignored) {
                }
            }
        }
        else if (bannerType == 4){
            if (mediumRectBanner != null) {
                try {
                    mediumRectBanner.destroy();
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public void requestFullscreen(final int requestId) {
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdUnitId(fallbackId);
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    controller.handleResult(1, requestId, 2, AdMobProvider.this, null);
                    interstitialAd.show();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    controller.handleResult(2, requestId, 2, AdMobProvider.this, null);
                }

            });
            interstitialAd.loadAd(adRequest);
        } else if (this.interstitialAd.isLoaded()) {
            controller.handleResult(1, requestId, 2, this, null);
            this.interstitialAd.show();
            // The reload reuses the listener already set, so its result is reported under the
            // request id that listener was built with, not this one.
            this.interstitialAd.loadAd(new AdRequest.Builder().build());

        } else if (!interstitialAd.isLoading()) {
            controller.handleResult(2, requestId, 2, this, null);
        }
    }

    @Override
    public void loadSmallBanner(final int requestId) throws Exception {
        Attempt attempt = new Attempt() {
            private int attempts = 0;

            @Override
            public void execute() {
                activity.runOnUiThread(() -> {
                    smallBanner = new PublisherAdView(activity);
                    smallBanner.setAdSizes(AdSize.SMART_BANNER);

                    // priceConfig serves as the banner ad unit id in this provider.
                    smallBanner.setAdUnitId(priceConfig);
                    smallBanner.setAdListener(new SmallBannerListener(AdMobProvider.this, requestId));

                    PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                            .build();
                    smallBanner.loadAd(adRequest);
                });
            }

            @Override
            public int nextAttempt() {
                return ++attempts;
            }
        };
        // Each call gets its own attempt counter, so retry counts are per load, not shared.
        retryLoad(attempt, requestId);
    }


    @Override
    public void loadMediumRect(int requestId) {
        final Attempt attempt = new Attempt() {
            private int attempts = 0;

            @Override
            public void execute() {
                activity.runOnUiThread(() -> {
                    mediumRectBanner = new PublisherAdView(activity);
                    mediumRectBanner.setAdSizes(AdSize.MEDIUM_RECTANGLE);

                    mediumRectBanner.setAdUnitId(priceConfig);
                    mediumRectBanner.setAdListener(new MediumRectListener(AdMobProvider.this, requestId));

                    PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                            .build();
                    mediumRectBanner.loadAd(adRequest);
                });
            }

            @Override
            public int nextAttempt() {
                return ++attempts;
            }
        };
        // The medium rectangle uses the same unit id as the small banner, with MediumRectListener
        // reporting type 4.
        retryLoad(attempt, requestId);
    }

    @Override
    public void refresh() {
        if (smallBanner != null) {
            smallBanner.destroy();
            resetViews(-1);
            controller.showBannerAd(new Random().nextInt(Integer.MAX_VALUE));
        }
    }


    // Stages 2-5 run the attempt at once, stage 6 waits; otherwise it retries every second
    // and switches to stage 2 after more than 10 attempts.
    public final void retryLoad(final Attempt attempt, final int requestId) {
        if (stage > 1 && stage < 6) {
            attempt.execute();
            // nextAttempt increments as it returns, so the log shows how many runs this attempt
            // has had.
            Log.e(logTag, " RUN ACTUAL BANNER AT " + attempt.nextAttempt());
        } else if (stage == 6) {
            // Stage 6 polls every second without counting attempts, until another part changes
            // stage.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    retryLoad(attempt, requestId);
                }
            }, 1000);
        } else {
            int currentAttempt = attempt.nextAttempt();
            // Example at stage 1: calls 1 to 10 each reschedule one second later; call 11 gives 11
            // > 10, sets the shared stage to 2 and runs, so later loads from any instance run at
            // once.
            if (currentAttempt > 10) {
                stage = 2;
                attempt.execute();
            } else {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        retryLoad(attempt, requestId);
                    }
                }, 1000);
            }
        }
    }

    /**
     * execute performs the load, and nextAttempt increments and returns the attempt count.
     */
    public interface Attempt {
        int nextAttempt();

        void execute();
    }
}
