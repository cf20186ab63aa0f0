// Stand-in for the banner/interstitial SDK's base banner view, kept under the shrunk name the app
// imports (b.d.a.j).
package b.d.a;

import android.content.Context;
import android.widget.RelativeLayout;

public class j extends RelativeLayout {
    public j(Context context) {
        super(context);
    }
}
