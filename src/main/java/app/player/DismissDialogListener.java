/*
 * Dialog button handler that only dismisses the dialog. onClick uses neither the stored activity
 * nor the button index.
 */
package app.player;

import android.content.DialogInterface;

import com.selnemex.forel.skumbria.MusicMainActivity;

public class DismissDialogListener implements DialogInterface.OnClickListener
{
    public final MusicMainActivity activity;

    public DismissDialogListener(MusicMainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
