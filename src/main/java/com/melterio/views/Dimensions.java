/*
 * Converts density-independent pixels to physical pixels from the context's display metrics. For
 * example, 80dp at density 2 gives 160.0.
 */
package com.melterio.views;

import android.content.Context;
import android.util.TypedValue;

public class Dimensions {

    public static float dpToPx(int dp, Context context) {

        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
