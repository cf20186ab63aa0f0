// Stand-in for the banner/interstitial SDK's interstitial show task, kept under the shrunk name the
// app imports (b.d.a.n0.e). a() shows a ready interstitial: it is used up (c() turns false) and its
// listener's e() is called.
package b.d.a.n0;

public class e {
    private final d interstitial;

    public e(d interstitial) {
        this.interstitial = interstitial;
    }

    public void a() {
        if (!interstitial.c()) return;
        interstitial.ready = false;
        if (interstitial.d_3.b != null) interstitial.d_3.b.e();
    }
}
