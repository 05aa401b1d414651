package com.belribex.pixelstar;

import android.content.Context;

import com.garnelio.colorin.qn;
import com.garnelio.colorin.ub;
import com.garnelio.colorin.xz;

public final class MyAppGlideModule extends xz {

    /**
     * 125829120 bytes is 120 × 1024 × 1024.
     */
    @Override
    public final void ʻ(Context context, qn builder) {
        // Apply options to the builder here.
        // 120 MB memory cache
        builder.ʻ = new ub(125829120L);
    }
}
