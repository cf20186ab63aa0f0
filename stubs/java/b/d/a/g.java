// Stand-in for the banner/interstitial SDK's banner state listener, kept under the shrunk name the
// app imports (b.d.a.g): a is called when the banner is opened (clicked), b when it is closed.
package b.d.a;

public interface g {
    void a(j bannerView);

    void b(j bannerView);
}
