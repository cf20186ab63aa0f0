// Stand-in for the banner/interstitial SDK's ad settings, which the app reaches only through
// b.d.a.h.getAdSettings() and b.d.a.n0.d.b(): e_3 publisher id, f ad space id, b_4 ad size.
package b.d.a;

public class AdSettings {
    public long e_3;
    public long f;
    public a_2 b_4;
}
