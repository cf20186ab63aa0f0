/*
 * Dialog button handler that opens the app's settings screen through
 * MusicMainActivity.openAppSettings, whichever button index was pressed.
 */
package app.player;

import android.content.DialogInterface;

import com.selnemex.forel.skumbria.MusicMainActivity;

public class ConfirmDialogListener implements DialogInterface.OnClickListener
{
    public final MusicMainActivity activity;

    public ConfirmDialogListener(MusicMainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        MusicMainActivity.openAppSettings(this.activity);
    }
}
