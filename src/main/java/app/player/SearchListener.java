/*
 * Connects a SearchView to MusicMainActivity, reacting only to submits and ignoring edits.
 */
package app.player;

import androidx.appcompat.widget.SearchView;

import com.selnemex.forel.skumbria.MusicMainActivity;

/**
 * Hands a submitted query to the activity's search.
 */
public class SearchListener implements SearchView.OnQueryTextListener
{
    public final MusicMainActivity activity;

    public SearchListener(MusicMainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        this.activity.search(query);
        // Returning true tells SearchView the submit was handled, so it skips its default action.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        // Returning false leaves typing to SearchView's default handling.
        return false;
    }

}
