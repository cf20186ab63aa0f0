/*
 * Robolectric tests of AdController on MusicMainActivity: each test saves ad ids into AdConfig,
 * starts the activity, then checks the slot array adapters, the bottom holder and the list's ad
 * row. Going by the casts, slot 0 holds the banner, slots 1 and 3 interstitials and slot 4 the
 * medium rectangle, which handleView turns into a list row once more than five tracks are shown.
 * The tests cover rotation, a retried first banner, interstitials shown on resume and on back, and
 * a start with no ids at all.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import app.ads.banner.AdConfig;
import app.ads.banner.AdController;
import app.ads.banner.AdMobProvider;
import app.ads.banner.SmaatoProvider;
import app.cache.model.CacheEntry;
import app.cache.model.CacheEntryList;

import com.selnemex.forel.skumbria.MusicMainActivity;
import com.selnemex.forel.skumbria.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Ads on the main screen through AdController, with ids saved in AdConfig as the server would.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    static final String SMAATO = "sm1,1100,130__131__132,1300";
    static final String ADMOB = "am1,ca-app-pub-0~1,ca-app-pub-0/2,ca-app-pub-0/3";

    ActivityController<MusicMainActivity> controller;
    MusicMainActivity activity;

    @Before
    public void setUp() {
        // AdConfig is a process-wide singleton: every test reads this test's preferences.
        AdConfig.instance = null;
    }

    /** saveConfig as the server feeds it: [0] policy, [1] Smaato, [3] AdMob, [9] medium rect. */
    static void saveIds(String smaato, String admob, String mediumRect) {
        // Ten values in the order saveConfig reads them; positions without a role in these tests
        // are null.
        AdConfig.getInstance().saveConfig(new String[]{"1", smaato, null, admob, "69", null, null, "-1", null, mediumRect});
    }

    void start() {
        // setup() runs create, start and resume, so onCreate has built the list and the
        // AdController before any test reads them.
        controller = Robolectric.buildActivity(MusicMainActivity.class).setup();
        activity = controller.get();
        // Runs the work the ad code posted to the main thread during startup.
        ShadowLooper.idleMainLooper();
    }

    AdController ads() {
        return activity.adController;
    }

    /** Six tracks through the adapter, as a source's list arrives; it asks for the medium rect. */
    void showSixTracks() {
        // Six entries, one more than the five that handleView requires before it places the ad
        // row.
        CacheEntryList list = new CacheEntryList();
        for (int i = 0; i < 6; i++) {
            list.add(new CacheEntry(3, "key" + i, "Artist " + i, "title " + i));
        }
        activity.trackAdapter.setTracks(list);
        // The adapter's new list makes the medium rectangle be asked for; idling lets handleView
        // insert it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bannerGoesIntoItsHolderAndIsRenewedOnRotation() {
        // Only the second id string is saved, so slot 0 is expected to be an AdMobProvider.
        saveIds(null, ADMOB, null);
        start();
        AdMobProvider banner = (AdMobProvider) ads().adapters[0];
        ViewGroup holder = activity.findViewById(R.id.advertisingviewholder_bottom);
        assertSame(holder, ads().adContainer);
        assertEquals(1, holder.getChildCount());
        assertSame(banner.smallBanner, holder.getChildAt(0));

        View first = banner.smallBanner;
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Rotating recreates the banner; the holder must still show exactly one child.
        controller.configurationChange(landscape);
        ShadowLooper.idleMainLooper();
        assertEquals(1, holder.getChildCount());
        assertSame(banner.smallBanner, holder.getChildAt(0));
        // The view after rotation is a new object, so the banner was renewed rather than kept.
        assertNotSame(first, banner.smallBanner);
    }

    @Test
    public void failedBannerLoadIsRetriedInTheNextSize() {
        saveIds(SMAATO, null, null);
        b.d.a.h.failNextLoad();
        start();
        SmaatoProvider banner = (SmaatoProvider) ads().adapters[0];
        // The portrait medium rectangle failed; the retry asks for the small size and shows.
        assertEquals(b.d.a.a_2.XXLARGE, banner.smallBannerView.getAdSettings().b_4);
        // After the retry the banner is the ad container's only child.
        assertEquals(1, ads().adContainer.getChildCount());
        assertSame(banner.smallBannerView, ads().adContainer.getChildAt(0));
    }

    @Test
    public void mediumRectBecomesListRowUntilOpened() {
        saveIds(SMAATO, null, SMAATO);
        start();
        showSixTracks();
        SmaatoProvider mrec = (SmaatoProvider) ads().adapters[4];
        assertNotNull(activity.trackAdapter.adItem);
        assertSame(mrec.mediumRectView, activity.trackAdapter.adItem.view);
        // The banner sits at the bottom, so the row leads the list.
        assertSame(activity.trackAdapter.adItem, activity.trackAdapter.tracks.get(0));
        // 12345 is the view type the adapter reports for the ad row.
        assertEquals(12345, activity.trackAdapter.getItemViewType(0));
        // Six tracks plus the ad row.
        assertEquals(7, activity.trackAdapter.tracks.size());

        // Opening the ad drops it: refreshList takes the row out.
        mrec.mediumRectView.performClick();
        ShadowLooper.idleMainLooper();
        // After the click the provider has let go of its medium rectangle view, and the list is
        // back to its six tracks.
        assertNull(mrec.mediumRectView);
        assertNull(activity.trackAdapter.adItem);
        assertEquals(6, activity.trackAdapter.tracks.size());
    }

    @Test
    public void secondSlotShowsItsInterstitialThenOneMoreOnResume() {
        saveIds(SMAATO, null, null);
        start();
        SmaatoProvider slot1 = (SmaatoProvider) ads().adapters[1];
        assertTrue(slot1.fullscreenCache.c());

        // Showing the second slot also sets resumePending, which the next resume uses for one more
        // show.
        activity.toggleSecondSlot();
        assertTrue(activity.resumePending);
        Object shown = slot1.fullscreenCache;
        assertFalse(slot1.fullscreenCache.c());

        // A pause and resume cycle is what uses up resumePending.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        // A fresh interstitial was loaded and used up by its show.
        assertNotSame(shown, slot1.fullscreenCache);
        assertFalse(slot1.fullscreenCache.c());
        assertFalse(activity.resumePending);
    }

    @Test
    public void earlierLoadThatFailsLeavesTheNewerInterstitialAlone() {
        saveIds(SMAATO, null, null);
        start();
        SmaatoProvider slot1 = (SmaatoProvider) ads().adapters[1];
        activity.toggleSecondSlot();
        // a reload that is going to fail is still under way when the next show asks for a fresh one
        b.d.a.h.failNextLoad();
        // This is the earlier reload; the show below asks for a newer interstitial, and the test
        // checks that the older load's outcome leaves the newer one in place.
        ads().loadInterstitial(1);
        ads().showInterstitialAd(7);
        ShadowLooper.idleMainLooper();
        // the fresh one loaded and was shown (used up)
        assertNotNull(slot1.fullscreenCache);
        assertFalse(slot1.fullscreenCache.c());
    }

    @Test
    public void backShowsThirdSlotOnceThenReleasesEverySlot() {
        saveIds(SMAATO, null, SMAATO);
        start();
        showSixTracks();
        SmaatoProvider slot3 = (SmaatoProvider) ads().adapters[3];
        assertTrue(slot3.fullscreenCache.c());

        // The first back press shows slot 3's interstitial and destroys that slot without
        // finishing the activity.
        activity.onBackPressed();
        assertTrue(slot3.destroyed);
        assertFalse(slot3.fullscreenCache.c());
        assertFalse(activity.isFinishing());

        // The second back press releases every slot, takes the ad row out of the list and empties
        // the holder before finishing.
        activity.onBackPressed();
        for (Object slot : ads().adapters) {
            assertNull(slot);
        }
        assertNull(activity.trackAdapter.adItem);
        assertEquals(6, activity.trackAdapter.tracks.size());
        assertEquals(0, ads().adContainer.getChildCount());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noIdsNoAdsAndTheScreenRunsOn() {
        // Nothing is saved, so every slot is null; the calls below check that each ad path runs
        // with empty slots and leaves no ad row or banner behind.
        start();
        for (Object slot : ads().adapters) {
            assertNull(slot);
        }
        showSixTracks();
        activity.toggleSecondSlot();
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertNull(activity.trackAdapter.adItem);
        assertEquals(6, activity.trackAdapter.tracks.size());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.advertisingviewholder_bottom)).getChildCount());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
