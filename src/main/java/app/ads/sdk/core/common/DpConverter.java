/*
 * Lazily created singleton that converts dp to pixels using the system display density.
 */
package app.ads.sdk.core.common;

import android.content.res.Resources;

/**
 * Converts dp to pixels with the screen density.
 */
public class DpConverter {
    private static DpConverter instance;

    public static DpConverter getInstance() {
        if (instance == null) {
            instance = new DpConverter();
        }
        return instance;
    }

    public int dpToPx(int dp) {
        // Adding 0.5 before the cast rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5 = 5
        // px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
