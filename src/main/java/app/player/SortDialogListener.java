/*
 * Choice-dialog handler that switches the active feed source. When the picked index differs from
 * SourceFactory's current index, it stores the new index and locks or unlocks the drawer according
 * to the source kind. It then saves the choice in AppPreferences under "ays" and resets the UI:
 * the track list is emptied, the letter tabs are reloaded from the new source, the search is
 * cleared, the track list is hidden behind the extra search area, and the filter buttons are
 * rebuilt. Picking the already active source does nothing, and the dialog stays open.
 */
package app.player;

import android.content.DialogInterface;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import app.cache.model.CacheEntryList;
import app.feed.source.FeedSource;
import app.feed.source.SourceFactory;
import app.locale.AppPreferences;
import app.player.list.LetterAdapter;

import com.selnemex.forel.skumbria.MusicMainActivity;

public class SortDialogListener implements DialogInterface.OnClickListener
{
    public final MusicMainActivity activity;

    public SortDialogListener(MusicMainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (which != SourceFactory.getInstance().index)
        {
            // The index must be updated before getSource() so that the calls below return the
            // newly chosen source.
            SourceFactory.getInstance().index = which;

            FeedSource source;
            source = SourceFactory.getInstance().getSource();
            // Kind 4 keeps the drawer closed and locked; every other kind unlocks it.
            if (source.getKind() == 4)
            {
                activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else
            {
                activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
            AppPreferences prefs = AppPreferences.getInstance();
            prefs.selectedSource = which;
            prefs.editor.putInt("ays", which);
            // commit() writes synchronously, so the choice is stored before the UI reset
            // continues.
            prefs.editor.commit();
            dialog.dismiss();
            this.activity.trackAdapter.setTracks(new CacheEntryList());

            String[] tabNames;
            tabNames = SourceFactory.getInstance().getSource().getTabNames(this.activity); // getting source Tabs
            LetterAdapter ad = activity.searchModeAdapter;
            if (ad != null)
            {
                ad.letters = tabNames;
                ad.notifyDataSetChanged();
            }
            if (activity.searchView != null)
            {
                // Passing false for submit clears the text without triggering SearchListener's
                // onQueryTextSubmit.
                activity.searchView.setQuery("", false /* set query to empty string without submitting*/);
                activity.searchView.setIconified(true /* iconify the widget*/);
            }
            activity.trackList.setVisibility(View.GONE);
            activity.extraSearchHolder.setVisibility(View.VISIBLE);
            if (activity == null)
            {
                throw null;
            }
            activity.buildFilterButtons();
        }
    }
}
