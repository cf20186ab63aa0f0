// Stand-in for the banner/interstitial SDK's interstitial, kept under the shrunk name the app
// imports (b.d.a.n0.d). b() settings, c() ready to show, a() destroy; d_3.b is the listener.
// Loading is b.d.a.n0.f, showing b.d.a.n0.e.
package b.d.a.n0;

import android.content.Context;

import b.d.a.AdSettings;

public class d {
    public final AdSettings settings = new AdSettings();
    public final Listeners d_3 = new Listeners();
    boolean ready;
    boolean destroyed;

    public d(Context context) {
    }

    public AdSettings b() {
        return settings;
    }

    public boolean c() {
        return ready && !destroyed;
    }

    public void a() {
        destroyed = true;
        ready = false;
    }

    public static class Listeners {
        public g b;
    }
}
