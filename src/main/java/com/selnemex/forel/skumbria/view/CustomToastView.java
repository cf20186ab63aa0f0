/*
 * Layout for toasts that adds nothing to LinearLayout; each constructor passes its arguments
 * straight to the matching superclass constructor, so it can be inflated from XML.
 */
package com.selnemex.forel.skumbria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CustomToastView extends LinearLayout {

    public CustomToastView(Context context) {
        super(context);
    }

    public CustomToastView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomToastView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This superclass form taking a style resource exists only from API 21.
     */
    public CustomToastView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


}
