// Stand-in for the banner/interstitial SDK's ad size enum, kept under the shrunk name the app
// imports (b.d.a.a_2). Sizes in dp.
package b.d.a;

public enum a_2 {
    XXLARGE(320, 50), LEADERBOARD(728, 90), MEDIUMRECTANGLE(300, 250);

    public final int width;
    public final int height;

    a_2(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
