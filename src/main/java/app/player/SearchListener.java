package app.player;

import androidx.appcompat.widget.SearchView;

import com.selnemex.forel.skumbria.MusicMainActivity;

/**
 * Holds the activity for search view callbacks. It declares no methods of its own.
 */
public class SearchListener implements SearchView.m
{
    public final MusicMainActivity activity;

    public SearchListener(MusicMainActivity activity)
    {
        this.activity = activity;
    }

}
