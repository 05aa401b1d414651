/*
 * Glide bitmap transformation that copies the source into a pooled ARGB_8888 bitmap of the same
 * size and paints a solid square over each of its four corners, one color for the two top squares
 * and another for the two bottom ones. The side of each square is 10 dp, converted to pixels once
 * in the constructor. The requested output width and height are not used.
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

public final class PixelCornerTransformation extends BitmapTransformation {

    /**
     * Side of each corner square, in pixels.
     */
    private int cornerSize;

    private byte[] cacheKey;

    private int topColor = 0xfffff3fa;
    private int bottomColor = 0xffffdbf1;

    public PixelCornerTransformation(Context context) {
        cornerSize = DensityUtil.dp2px(context, 10.0F);
        cacheKey = ("com.bumptech.glide.transformations.PixelTransformation" + String.valueOf(cornerSize)).getBytes(Key.CHARSET);
    }

    @Override
    protected final Bitmap transform(BitmapPool pool, Bitmap toTransform, int outW, int outH) {
        Bitmap source = toTransform;
        Bitmap bitmap = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // The source is drawn first so the squares painted afterwards cover its corners.
        canvas.drawBitmap(source, 0, 0, paint);

        paint.setColor(topColor);
        canvas.drawRect(0, 0, cornerSize, cornerSize, paint);
        // The right-hand square spans from width minus cornerSize to width; for a 200 px wide
        // bitmap and 30 px squares, that is x 170 to 200.
        canvas.drawRect(bitmap.getWidth() - cornerSize, 0, bitmap.getWidth(), cornerSize, paint);

        paint.setColor(bottomColor);
        canvas.drawRect(0, bitmap.getHeight() - cornerSize, cornerSize, bitmap.getHeight(), paint);
        canvas.drawRect(bitmap.getWidth() - cornerSize, bitmap.getHeight() - cornerSize, bitmap.getWidth(), bitmap.getHeight(), paint);
        return bitmap;
    }

    @Override
    public final void updateDiskCacheKey(MessageDigest messageDigest) {
    }
}
