/*
 * Keeps ad unit strings and numeric ad settings in the private preferences file "APN_ZZ" and
 * mirrors them in public fields. The constructor fills those fields from the file, using -1, 69 or
 * modeDisabled where a key is absent. getInstance builds the shared instance on first use, so
 * CustomApplication.instance must already exist by then. saveConfig takes a positional string
 * array, copies each slot into a field, queues it under that field's key and commits at the end.
 */
package app.ads.banner;

import android.content.Context;
import android.content.SharedPreferences;

import com.selnemex.forel.skumbria.CustomApplication;

public class AdConfig {
    public static AdConfig instance;
    public String smaatoBannerId = "sb_ad";
    public String smaatoBannerValue;
    public String facebookBannerId = "fb_ad";
    public String facebookBannerValue;
    public String admobBannerId = "ab_ad";
    public String admobBannerValue;
    public String smaatoRewardId = "rb_ad";
    public String rewardedBannerValue;
    public String backupBannerId = "bb_ad";
    public String backupBannerValue;
    public String interstitialAdId = "ia_ad";
    public String interstitialPlacementId = "ia_ps";
    public int interstitialPolicy;
    public String mediumRectId = "mr_ad";
    public String mediumRectValue;
    public int modeDisabled = 0;
    public int modeEnabled = 1;
    public int modeLimited = 2;
    public String rewardedRequestsKey = "REWARDEDE_REQs";

    public SharedPreferences.Editor editor;
    public SharedPreferences prefs;
    /**
     * Stays -1 only until the constructor runs, which overwrites it with the stored value or 69.
     */
    public int adTimeout = -1;
    /**
     * Not read from preferences; it changes only when saveConfig parses slot 7, so it is -1 in a
     * fresh instance.
     */
    public int rewardedRequests = -1;
    public int rewardedRequestCount = -1;

    public AdConfig() {
        prefs = CustomApplication.instance.getSharedPreferences("APN_ZZ", Context.MODE_PRIVATE);

        editor = prefs.edit();
        smaatoBannerValue = prefs.getString(smaatoBannerId, null);
        facebookBannerValue = prefs.getString(facebookBannerId, null);
        admobBannerValue = prefs.getString(admobBannerId, null);
        backupBannerValue = prefs.getString(backupBannerId, null);

        // 69 is the default when the key was never saved, and saveConfig falls back to the same
        // value when parsing fails.
        adTimeout = prefs.getInt(interstitialAdId, 69);
        interstitialPolicy = prefs.getInt(interstitialPlacementId, modeDisabled);

        rewardedBannerValue = prefs.getString(smaatoRewardId, null);
        // -1 means no count has been stored yet; saveConfig seeds it once (see below).
        rewardedRequestCount = prefs.getInt(rewardedRequestsKey, -1);
        mediumRectValue = prefs.getString(mediumRectId, null);

    }

    /**
     * Returns the same object on every later call, so its fields reflect the preferences as they
     * were at first use plus any later saveConfig.
     */
    public static AdConfig getInstance() {
        if (instance == null) {
            instance = new AdConfig();
        }
        return instance;
    }


    /**
     * Slots read: 0 policy, 1 to 3 banner values, 4 timeout, 5 rewarded value, 7 rewarded request
     * count, 8 backup, 9 medium rect. The array needs at least 10 entries, or indexing throws
     * partway through before commit.
     */
    public void saveConfig(String[] data) {
        smaatoBannerValue = data[1];
        editor.putString(smaatoBannerId, smaatoBannerValue);

        facebookBannerValue = data[2];
        editor.putString(facebookBannerId, facebookBannerValue);

        admobBannerValue = data[3];
        editor.putString(admobBannerId, admobBannerValue);

        try {
            // A missing or non-numeric slot 7 leaves rewardedRequests at its previous value, -1 in
            // a fresh instance, so the seeding below is skipped.
            rewardedRequests = Integer.valueOf(data[7]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (rewardedRequests > 0 && prefs.getString(smaatoRewardId, null) == null) {
            rewardedRequestCount = rewardedRequests;
            editor.putInt(rewardedRequestsKey, rewardedRequests);
            editor.apply();
        }

        rewardedBannerValue = data[5];
        editor.putString(smaatoRewardId, rewardedBannerValue);

        backupBannerValue = data[8];
        editor.putString(backupBannerId, backupBannerValue);

        try {
            // A bad slot 4, e.g. "abc", gives 69, the same default the constructor uses.
            adTimeout = Integer.parseInt(data[4]);
        } catch (Exception e) {
            adTimeout = 69;
        }
        editor.putInt(interstitialAdId, adTimeout);

        try {
            // A bad slot 0 leaves the policy at modeDisabled (0).
            interstitialPolicy = Integer.parseInt(data[0]);
        } catch (Exception e) {
            interstitialPolicy = modeDisabled;
        }
        editor.putInt(interstitialPlacementId, interstitialPolicy);

        mediumRectValue = data[9];
        editor.putString(mediumRectId, mediumRectValue);

        // commit writes every queued value synchronously before returning.
        editor.commit();
    }
}
