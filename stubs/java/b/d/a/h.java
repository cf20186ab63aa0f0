// Stand-in for the banner/interstitial SDK's banner view, kept under the shrunk name the app
// imports (b.d.a.h); only the members the app calls. a() loads: the answer comes on the main
// looper to the listener given to a(listener), with a plain grey placeholder of the set size
// inside this view, or, after failNextLoad(), an ERROR result. A click on the loaded banner calls
// the state listener's a. No auto reload; nothing answers after c() (destroy).
package b.d.a;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class h extends j {
    private static boolean failNext;

    private final AdSettings settings = new AdSettings();
    private ResultListener resultListener;
    private g stateListener;
    private boolean destroyed;

    public h(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (stateListener != null && getChildCount() > 0) stateListener.a(this);
        });
    }

    /** The test's switch: the next banner or interstitial load of this SDK fails. */
    public static void failNextLoad() {
        failNext = true;
    }

    /** True once after failNextLoad; read by the loads of this stand-in. */
    public static boolean takeFailure() {
        boolean fail = failNext;
        failNext = false;
        return fail;
    }

    public void setLocationUpdateEnabled(boolean enabled) {
    }

    public void setAutoReloadEnabled(boolean enabled) {
    }

    public void setAutoReloadFrequency(int seconds) {
    }

    public AdSettings getAdSettings() {
        return settings;
    }

    public void setBannerStateListener(g listener) {
        stateListener = listener;
    }

    public void a(ResultListener listener) {
        resultListener = listener;
    }

    public void a() {
        final boolean fail = takeFailure();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) return;
            if (!fail) {
                a_2 size = settings.b_4 == null ? a_2.XXLARGE : settings.b_4;
                float density = getResources().getDisplayMetrics().density;
                View placeholder = new View(getContext());
                placeholder.setBackgroundColor(Color.LTGRAY);
                removeAllViews();
                addView(placeholder, new LayoutParams((int) (size.width * density), (int) (size.height * density)));
            }
            if (resultListener != null) resultListener.a(this, new Result(fail));
        });
    }

    public void c() {
        destroyed = true;
        removeAllViews();
    }

    public interface ResultListener {
        void a(h banner, Result result);
    }

    public static class Result {
        private final boolean failed;

        Result(boolean failed) {
            this.failed = failed;
        }

        public b.d.a.j0.n.a_2 getStatus() {
            return failed ? b.d.a.j0.n.a_2.ERROR : b.d.a.j0.n.a_2.SUCCESS;
        }

        /** The error message, or null. */
        public String a() {
            return failed ? "No ad available" : null;
        }

        /** The error code. */
        public Code e() {
            return new Code(failed ? "NO_AD_AVAILABLE" : "NO_ERROR");
        }
    }

    public static class Code {
        public final String a;

        Code(String a) {
            this.a = a;
        }
    }
}
