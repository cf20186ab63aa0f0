// Stand-in for the banner/interstitial SDK's interstitial load task, kept under the shrunk name the
// app imports (b.d.a.n0.f). a() loads: on the main looper the interstitial becomes ready and its
// listener's b() is called, or, after b.d.a.h.failNextLoad(), its i(). Nothing answers after the
// interstitial's a() (destroy).
package b.d.a.n0;

import android.os.Handler;
import android.os.Looper;

public class f {
    private final d interstitial;

    public f(d interstitial) {
        this.interstitial = interstitial;
    }

    public void a() {
        final boolean fail = b.d.a.h.takeFailure();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (interstitial.destroyed) return;
            interstitial.ready = !fail;
            g listener = interstitial.d_3.b;
            if (listener == null) return;
            if (fail) {
                listener.i();
            } else {
                listener.b();
            }
        });
    }
}
