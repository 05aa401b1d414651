/*
 * Clips all child drawing to a rounded rectangle the size of the view, with an 8 dp corner radius
 * converted to pixels once at construction. onSizeChanged rebuilds the path whenever the size
 * changes, and dispatchDraw applies it around the children's drawing.
 */
package com.belribex.pixelstar.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garnelio.colorin.DensityUtil;

/**
 * A FrameLayout whose children are clipped to rounded corners.
 */
public class RoundFrameLayout extends FrameLayout {
    private Path clipPath = new Path();
    private RectF clipRect = new RectF();
    private float radius;

    public RoundFrameLayout(Context context) {
        this(context, null);
    }

    public RoundFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = DensityUtil.dp2px(context, 8f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clipRect.set(0, 0, w, h);
        // Resetting first keeps the old rectangle out of the path when the view resizes.
        clipPath.reset();
        clipPath.addRoundRect(clipRect, radius, radius, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        // Pairs with save, so the clip ends once the children are drawn.
        canvas.restore();
    }
}
