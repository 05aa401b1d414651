package com.garnelio.colorin;

import android.content.Context;

public final class DensityUtil {
    /**
     * dp to pixels at the context's density, rounded to the nearest pixel.
     */
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
