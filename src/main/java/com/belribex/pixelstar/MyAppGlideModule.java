/*
 * Glide's app module, found through the @GlideModule annotation, replaces the default memory cache
 * with an LRU resource cache of 125829120 bytes.
 */
package com.belribex.pixelstar;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class MyAppGlideModule extends AppGlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Apply options to the builder here.
        // 120 MB memory cache
        builder.setMemoryCache(new LruResourceCache(125829120L));
    }
}
