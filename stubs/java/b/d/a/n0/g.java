// Stand-in for the banner/interstitial SDK's interstitial listener, kept under the shrunk name the
// app imports (b.d.a.n0.g): b ready to show, i failed to load, e shown, f closed, j landing page.
package b.d.a.n0;

public interface g {
    void b();

    void i();

    void e();

    void f();

    void j();
}
