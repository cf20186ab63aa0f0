/*
 * Dialog click handler with an empty onClick, so pressing its button runs only the dialog's own
 * built-in behavior.
 */
package app.player;

import android.content.DialogInterface;

import com.selnemex.forel.skumbria.MusicMainActivity;

public class NoOpDialogListener implements DialogInterface.OnClickListener
{
    public final MusicMainActivity activity;

    public NoOpDialogListener(MusicMainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    }
}
