/*
 * Shows a short message either in a CustomToastView placed in the activity layout or, when the
 * layout has none, as a standard Android Toast. makeText chooses the form and show displays it. A
 * custom view is shown by toggling its visibility and hidden again by a delayed task.
 */
package app.settings;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.player.BaseMusicActivity;
import com.selnemex.forel.skumbria.CustomApplication;
import com.selnemex.forel.skumbria.MusicMainActivity;
import com.selnemex.forel.skumbria.R;
import com.selnemex.forel.skumbria.view.CustomToastView;

public class MessageToast {

    public CustomToastView customView;
    public Toast toast;
    public int duration;

    public MessageToast(Toast toast) {
        this.toast = toast;
    }

    public MessageToast(CustomToastView customView, int duration) {
        this.customView = customView;
        this.duration = duration;
    }

    /**
     * Looks up R.id.custom_toast in the activity. If it is found, the text goes into its
     * R.id.message TextView and duration is kept only to time the hide.
     */
    public static MessageToast makeText(BaseMusicActivity activity, String text, int duration) {
        CustomToastView view = activity.findViewById(R.id.custom_toast);
        if (view != null) {
            ((TextView)view.findViewById(R.id.message)).setText(text);
            return new MessageToast(view, duration);
        } else {
            return new MessageToast(Toast.makeText(activity, text, duration));
        }
    }

    /**
     * Returns an empty MessageToast when there is no main activity or it is paused, so show()
     * becomes a no-op.
     */
    public static MessageToast makeText(Context context, String text, int duration) {
        MusicMainActivity activity = CustomApplication.instance.activity;
        if (activity == null || activity.paused) {
            return new MessageToast(null);
        } else {
            return makeText(activity, text, duration);
        }
    }

    public void show() {
        if (customView != null) {
            customView.setVisibility(View.VISIBLE);
            // The Handler binds to the calling thread's looper, so show() must run on a thread
            // that has one, normally the UI thread. LENGTH_LONG hides after 7000 ms and any other
            // value after 4000 ms.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    customView.setVisibility(View.GONE);
                }
            }, duration == Toast.LENGTH_LONG ? 7000 : 4000);
        } else {
            if(toast!=null) {
                toast.show();
            }
        }
    }
}
