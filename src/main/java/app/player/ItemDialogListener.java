/*
 * Dialog click handler that keeps an activity and an item index from construction. Its onClick
 * body is empty, so a click runs only the dialog's own built-in behavior.
 */
package app.player;

import android.content.DialogInterface;

import com.selnemex.forel.skumbria.MusicMainActivity;

public class ItemDialogListener implements DialogInterface.OnClickListener
{
    public final MusicMainActivity activity;
    public final int index;

    public ItemDialogListener(MusicMainActivity activity, int index)
    {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    }
}
