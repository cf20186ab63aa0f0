// Stand-in for the banner/interstitial SDK's load status enum, kept under the shrunk name the app
// imports (b.d.a.j0.n.a_2).
package b.d.a.j0.n;

public enum a_2 {
    SUCCESS, ERROR
}
