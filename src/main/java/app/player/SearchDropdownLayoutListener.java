/*
 * Layout-change listener that resizes the search field's suggestion dropdown on every layout pass.
 * The dropdown is set to the display width minus 10 dp, given zero horizontal offset, and anchored
 * to the search_holder view.
 */
package app.player;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.selnemex.forel.skumbria.MusicMainActivity;
import com.selnemex.forel.skumbria.R;

public class SearchDropdownLayoutListener implements View.OnLayoutChangeListener
{
    public final MusicMainActivity activity;

    public final View anchor;
    public final AutoCompleteTextView searchField;

    public SearchDropdownLayoutListener(MusicMainActivity activity, View anchor, AutoCompleteTextView searchField)
    {
        super();
        this.activity = activity;
        this.anchor = anchor;
        this.searchField = searchField;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        int[] loc = new int[2];

        this.anchor.getLocationOnScreen(loc);
        Rect size = new Rect();


        Display display = this.activity.getWindowManager().getDefaultDisplay();
        display.getRectSize(size);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display = this.activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(displaymetrics);

        // For example, on a display 1080 px wide at density 3.0, w = 1080 - 30 = 1050 px. The int
        // cast drops any fractional pixel.
        int w = size.width() - (int) (displaymetrics.density * 10.0f);

        this.searchField.setDropDownWidth(w);
        this.searchField.setDropDownHorizontalOffset(0);

        this.searchField.setDropDownAnchor(R.id.search_holder);
    }
}
