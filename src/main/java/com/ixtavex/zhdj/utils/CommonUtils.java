/*
 * Converts dp to pixels by screen density, rounding half up: 10 dp at 1.5 gives 15.
 */
package com.ixtavex.zhdj.utils;

import android.content.Context;

public class CommonUtils {

    public static int dip2px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
