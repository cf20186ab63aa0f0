/*
 * Picks one ad network for the main screen from AdConfig and fills up to four slots of a five-slot
 * provider array, each provider built from comma-separated ids. The constructor starts the banner
 * load and preloads both interstitials at once. Later show calls reach the providers by slot.
 * Providers report back through handleResult, which only logs except for showing a cached Smaato
 * interstitial. A provider call that throws is turned into a failure result carrying the
 * exception's message and class name.
 */
package app.ads.banner;

import android.util.Log;
import android.view.ViewGroup;

import com.selnemex.forel.skumbria.MusicMainActivity;
import com.selnemex.forel.skumbria.R;

/**
 * Places the ads of the main screen. Each AdConfig value is the ids of one provider, joined by
 * commas (see AdProvider for their order). The network is the one whose banner value is saved:
 * Smaato first, else AdMob; with neither there are no ads. Slots: 0 the banner in adContainer,
 * 1 the interstitial around pause/resume and 3 the one on back press (both only when the
 * interstitial policy is not disabled, and loaded ahead), 4 the medium rect for the track list
 * (from its own value). Slot 2 is not used.
 */
public class AdController {

    public MusicMainActivity hostActivity;
    public ViewGroup adContainer;
    /**
     * Indexed by slot number; a null entry makes every load or show call for that slot return
     * without doing anything.
     */
    public AdProvider[] adapters = new AdProvider[5];

    public AdController(MusicMainActivity hostActivity) {
        this.hostActivity = hostActivity;
        // findViewById only finds the view once the activity's layout is set, so this controller
        // has to be built after that.
        adContainer = hostActivity.findViewById(R.id.advertisingviewholder_bottom);
        AdConfig config = AdConfig.getInstance();
        // A non-empty Smaato banner value wins even when an AdMob value is also saved.
        boolean smaato = config.smaatoBannerValue != null && !config.smaatoBannerValue.isEmpty();
        String value = smaato ? config.smaatoBannerValue : config.admobBannerValue;
        // With no banner value every slot stays null, including the medium rect, so all later
        // calls do nothing.
        if (value == null || value.isEmpty()) {
            return;
        }
        adapters[0] = createProvider(smaato, value);
        if (config.interstitialPolicy != config.modeDisabled) {
            // Both interstitial slots reuse the banner value, so they load from the same ids as
            // the banner.
            adapters[1] = createProvider(smaato, value);
            adapters[3] = createProvider(smaato, value);
        }
        if (config.mediumRectValue != null && !config.mediumRectValue.isEmpty()) {
            adapters[4] = createProvider(smaato, config.mediumRectValue);
        }
        // Loading starts in the constructor, so ads are requested as soon as the controller
        // exists.
        showBannerAd(nextRequestId());
        loadInterstitial(1);
        loadInterstitial(3);
    }

    public final AdProvider createProvider(boolean smaato, String value) {
        // Split without trimming: "a, b" gives "a" and " b".
        String[] ids = value.split(",");
        return smaato ? new SmaatoProvider(hostActivity, ids, this, new AdCallback())
                : new AdMobProvider(hostActivity, ids, this, new AdCallback());
    }

    public final int nextRequestId() {
        // Request ids lie in [0, Integer.MAX_VALUE) and only tag log lines; they are not checked
        // for repeats.
        return hostActivity.random.nextInt(Integer.MAX_VALUE);
    }

    public final void loadInterstitial(int slot) {
        AdProvider provider = adapters[slot];
        if (provider == null) return;
        int requestId = nextRequestId();
        try {
            provider.loadInterstitial(requestId);
        } catch (Exception e) {
            // Failures of both slot 1 and slot 3 are reported with adType 1.
            handleResult(2, requestId, 1, provider, e.getMessage() + "|" + e.getClass().getSimpleName());
        }
    }

    /**
     * Loads the slot 0 banner; the provider puts it into adContainer.
     */
    public void showBannerAd(int requestId) {
        AdProvider provider = adapters[0];
        if (provider == null) return;
        try {
            provider.loadSmallBanner(requestId);
        } catch (Exception e) {
            handleResult(2, requestId, 0, provider, e.getMessage() + "|" + e.getClass().getSimpleName());
        }
    }

    /**
     * Shows the slot 1 interstitial: AdMob answers requestFullscreen, Smaato showFullscreen (its
     * type 3 result then shows it, see handleResult).
     */
    public void showInterstitialAd(int requestId) {
        AdProvider provider = adapters[1];
        if (provider == null) return;
        try {
            provider.requestFullscreen(requestId);
        } catch (Exception e) {
            // A throwing requestFullscreen is reported as adType 2.
            handleResult(2, requestId, 2, provider, e.getMessage() + "|" + e.getClass().getSimpleName());
        }
        provider.showFullscreen(requestId);
    }

    /**
     * Loads the slot 4 medium rect; once loaded the provider hands it to hostActivity.handleView.
     */
    public void showMrecAd(int requestId) {
        AdProvider provider = adapters[4];
        if (provider == null) return;
        provider.loadMediumRect(requestId);
    }

    /**
     * A provider's result: status 1 success, 2 failure; adType 0 banner, 1 interstitial loaded
     * ahead, 2 AdMob interstitial shown on request, 3 Smaato interstitial cached to be shown now,
     * 4 medium rect. The providers place, show and clean up themselves, except that a cached type
     * 3 interstitial is shown here.
     */
    public void handleResult(int status, int requestId, int adType, AdProvider provider, String detail) {
        // Every result, success or failure, is logged at error level under this tag, with the
        // provider's mainId.
        Log.e("ZZZZZZ", "AD RESULT " + status + " type " + adType + " requestId " + requestId + " " + provider.mainId + " " + detail);
        // Only a successful type 3 result triggers an action; all other results stop at the log
        // line.
        if (status == 1 && adType == 3) {
            provider.tryShow(false);
        }
    }
}
