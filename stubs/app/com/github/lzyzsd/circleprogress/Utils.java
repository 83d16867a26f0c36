/*
 * Stand-in for Utils of the circle-progress library (com.github.lzyzsd.circleprogress), which
 * the package registries available here do not serve. It has only the member the app calls.
 */
package com.github.lzyzsd.circleprogress;

import android.content.res.Resources;
import android.util.TypedValue;

public class Utils {

    /**
     * Scale-independent pixels to pixels for the display's density and font scale.
     */
    public static float sp2px(Resources resources, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.getDisplayMetrics());
    }
}
