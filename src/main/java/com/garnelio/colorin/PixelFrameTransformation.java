/*
 * Glide bitmap transformation that copies the source into a pooled ARGB_8888 bitmap of equal size
 * and paints a square of borderWidth pixels over each corner: the two top squares in innerColor
 * and the two bottom squares in borderColor. The width is given in dp and converted to pixels
 * once, in the constructor. equals, hashCode and updateDiskCacheKey all depend only on that pixel
 * width, so Glide's caches treat two instances with the same width as the same transformation.
 */
package com.garnelio.colorin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public final class PixelFrameTransformation extends BitmapTransformation {

    private int borderWidth;

    private byte[] cacheKey;

    private int innerColor = 0xffffffff;
    private int borderColor = 0xffe9eef7;

    /**
     * The int argument is passed through dp2px and only the converted pixel value is stored; the
     * cache key, equals and hashCode all use that value.
     */
    public PixelFrameTransformation(Context context, int borderWidth) {
        this.borderWidth = DensityUtil.dp2px(context, borderWidth);
        this.cacheKey = ("com.bumptech.glide.transformations.PixelTransformation" + String.valueOf(this.borderWidth)).getBytes(Key.CHARSET);
    }

    @Override
    protected final Bitmap transform(BitmapPool pool, Bitmap toTransform, int outW, int outH) {
        Bitmap source = toTransform;
        Bitmap bitmap = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // The source is drawn first so the corner squares land on top of it.
        canvas.drawBitmap(source, 0, 0, paint);

        paint.setColor(innerColor);
        canvas.drawRect(0, 0, borderWidth, borderWidth, paint);
        canvas.drawRect(bitmap.getWidth() - borderWidth, 0, bitmap.getWidth(), borderWidth, paint);

        paint.setColor(borderColor);
        // The bottom squares start at height minus borderWidth; with a 100 px tall bitmap and a 12
        // px width, they cover y 88 to 100.
        canvas.drawRect(0, bitmap.getHeight() - borderWidth, borderWidth, bitmap.getHeight(), paint);
        canvas.drawRect(bitmap.getWidth() - borderWidth, bitmap.getHeight() - borderWidth, bitmap.getWidth(), bitmap.getHeight(), paint);
        return bitmap;
    }

    @Override
    public final boolean equals(Object o) {
        return o instanceof PixelFrameTransformation && ((PixelFrameTransformation) o).borderWidth == borderWidth;
    }

    @Override
    public final int hashCode() {
        // Uses the same prefix as the cache key plus the width, so instances that are equal also
        // hash equal.
        return "com.bumptech.glide.transformations.PixelTransformation".hashCode() + borderWidth;
    }

    @Override
    public final void updateDiskCacheKey(MessageDigest messageDigest) {
        // Feeds the prefix-plus-width bytes, so the disk cache key changes whenever the pixel
        // width does.
        messageDigest.update(cacheKey);
    }
}
