/*
 * Close-button image whose constructor runs a BackgroundTask. The task's process() sets the close
 * icon and 30-dp square layout params aligned to the parent's right edge.
 */
package app.ui;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.ads.sdk.BackgroundTask;
import app.ads.sdk.IconRes;
import app.ads.sdk.core.common.DpConverter;

public class CloseImageView extends ImageView
{
    public CloseImageView(Context context)
    {
        super(context);
        new BackgroundTask(){
            @Override
            public Object process() throws Exception
            {
                CloseImageView.this.setImageResource(IconRes.ic_browser_close_40dp);
                int px = DpConverter.getInstance().dpToPx(30);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(px, px);
                // ALIGN_PARENT_RIGHT takes effect only when the view's parent is a RelativeLayout.
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                CloseImageView.this.setLayoutParams(params);
                return null;
            }
        }.execute();
    }
}
