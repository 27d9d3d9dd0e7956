/*
 * A GridView subclass that only forwards the three standard view constructors, so it can be
 * created in code or inflated from XML.
 */
package com.telvolor.screenshot;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public final class GridViewCompat extends GridView {

    public GridViewCompat(Context context) {
        super(context);
    }

    public GridViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
