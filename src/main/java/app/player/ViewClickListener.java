/*
 * Click handler that passes the clicked view's id to MusicMainActivity.clearFilterSelection, so
 * one instance can serve several views told apart by their ids.
 */
package app.player;

import android.view.View;

import com.selnemex.forel.skumbria.MusicMainActivity;

public class ViewClickListener implements View.OnClickListener
{
    public final MusicMainActivity activity;

    public ViewClickListener(MusicMainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        MusicMainActivity.clearFilterSelection(this.activity, view.getId());
    }
}
