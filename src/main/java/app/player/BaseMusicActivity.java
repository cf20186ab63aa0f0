/*
 * Routes lifecycle and back-button events to an AdController whose adapters array holds providers
 * by slot. Slot 0 is refreshed on configuration changes, slot 1 is shown through
 * toggleSecondSlot(), and slot 3 is tried when back is pressed. A successful slot-1 show sets
 * resumePending, so the next onResume requests an interstitial with a random argument. Each
 * successful show is reported through StatsClient. When onBackPressed reaches its cleanup step, it
 * casts this to MusicMainActivity, so any other subclass would throw there.
 */
package app.player;

import androidx.appcompat.app.AppCompatActivity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import app.ads.banner.AdController;
import app.ads.banner.AdProvider;
import app.cache.model.ViewCacheEntry;
import app.network.stats.StatsClient;
import app.player.list.TrackListAdapter;

import com.selnemex.forel.skumbria.MusicMainActivity;

import java.util.Random;

public abstract class BaseMusicActivity extends AppCompatActivity
{
    /**
     * Stays null until something assigns it; every method here checks it for null before using it.
     */
    public AdController adController;
    public final Random random;
    public int slotIndex;
    public int lastSlot;
    public int tickCount;
    /**
     * True from onPause until the next onResume or onCreate.
     */
    public boolean paused;
    /**
     * Set by toggleSecondSlot to whether slot 1 showed; onResume reads it and then clears it.
     */
    public boolean resumePending;

    public BaseMusicActivity()
    {
        this.random = new Random();
        this.slotIndex = 0;
        this.lastSlot = -1;
        this.tickCount = 0;
        this.paused = false;
        this.resumePending = false;
    }

    public abstract boolean handleView(View view);

    public abstract void refreshList();

    /**
     * Returns the ad container's view id, or -1 when the controller or its container is null.
     */
    public int getPlayerId()
    {
        if (this.adController != null && this.adController.adContainer != null)
        {
            return this.adController.adContainer.getId();
        }
        return -1;
    }

    /**
     * Expects adapters to have at least two entries. Any exception, including one from tryShow or
     * a short array, is caught and printed, and resumePending keeps its old value if the throw
     * comes before it is set.
     */
    public final void toggleSecondSlot()
    {
        if (this.adController != null)
        {
            try
            {
                AdProvider provider = this.adController.adapters[1];
                boolean load = false;
                if (provider != null)
                {
                    load = this.adController.adapters[1].tryShow(false);
                    this.adController.adapters[1].active = load;
                    if (load) {
                        try
                        {
                            // A failed stats report is swallowed, so it cannot undo a show that
                            // already succeeded.
                            new StatsClient().reportAdvertiserWork(1, this.adController.adapters[1].mainId, 0, 1);
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                // An empty or failed slot 1 sets this to false, which cancels any earlier pending
                // interstitial.
                this.resumePending = load;
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        boolean load = false;
        // Slot 3 is tried only while it is not marked destroyed. A successful show marks it
        // destroyed, so the first back press shows the ad and the second one runs the normal close
        // path.
        if (this.adController != null && this.adController.adapters[3] != null && !this.adController.adapters[3].destroyed)
        {
            AdProvider provider = this.adController.adapters[3];
            load = this.adController.adapters[3].tryShow(true);
            provider.destroyed = load;
            if (load) {
                try
                {
                    new StatsClient().reportAdvertiserWork(1, this.adController.adapters[3].mainId, 0, 1);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        // When no ad showed, every slot is destroyed with code 2 and set to null before the
        // default back handling runs. When an ad did show, the back press is consumed and the
        // activity stays open.
        if (!load)
        {
            if (this.adController != null)
            {
                for(int i = 0; i < this.adController.adapters.length; ++i)
                {
                    if (this.adController.adapters[i] != null)
                    {
                        this.adController.adapters[i].destroy(2);
                    }
                    this.adController.adapters[i] = null;
                }

                TrackListAdapter trackAdapter = ((MusicMainActivity) this).trackAdapter;
                // The ad row is removed only from lists with more than 5 entries; with exactly 5
                // tracks, adItem stays in place.
                if (trackAdapter != null && trackAdapter.tracks != null && trackAdapter.tracks.size() > 5) {
                    ViewCacheEntry entry = trackAdapter.adItem;
                    if (entry != null)
                    {
                        trackAdapter.tracks.remove(entry);
                        trackAdapter.prepareAdLayout(entry.view);
                        trackAdapter.appendDebugLog(95);
                        trackAdapter.adItem = null;
                    }
                }
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (this.adController != null)
        {
            AdProvider dac;
            dac = this.adController.adapters[0];
            if (dac != null)
            {
                // Only slot 0 is refreshed after a configuration change such as a rotation; the
                // other slots are left as they are.
                dac.refresh();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getClass().getSimpleName();
        this.paused = false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        this.paused = true;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Only a successful slot-1 show leads here. nextInt(Integer.MAX_VALUE) yields a value from
        // 0 to MAX_VALUE-1.
        if (this.resumePending)
        {
            AdController player = this.adController;
            if (player != null)
            {
                player.showInterstitialAd(this.random.nextInt(Integer.MAX_VALUE));

            }
        }
        // Cleared unconditionally, so each pending flag triggers at most one interstitial request.
        this.resumePending = false;
        this.paused = false;
    }

}
