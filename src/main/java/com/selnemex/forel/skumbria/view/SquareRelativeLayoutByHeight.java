/*
 * RelativeLayout kept square by measuring it with its height constraint in place of the width
 * constraint, so its width follows its height.
 */
package com.selnemex.forel.skumbria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayoutByHeight extends RelativeLayout {

    public SquareRelativeLayoutByHeight(Context context) {
        super(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is ignored, so an exact height of 120 px yields a 120 by 120 layout, with
        // children measured against that width.
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
    }

    public SquareRelativeLayoutByHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayoutByHeight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
