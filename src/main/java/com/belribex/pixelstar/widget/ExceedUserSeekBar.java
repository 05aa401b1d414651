/*
 * Draws a single drawable as a bar that grows from the left edge of the padded area as progress
 * rises, with a minimum width of thumbWidth. onSizeChanged records the padded drawing area, and
 * setProgress resizes the drawable's bounds within it. onDraw only draws the drawable.
 */
package com.belribex.pixelstar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.garnelio.colorin.DensityUtil;
import com.garnelio.colorin.R;

public class ExceedUserSeekBar extends View {
    private Context context;

    // thumb宽度
    private int thumbWidth;

    private int paddingLeft, paddingTop;

    private Drawable thumbDrawable;

    private int drawLeft, drawRight, drawWidth, drawTop, drawBottom;

    private float progress;

    public ExceedUserSeekBar(Context context) {
        this(context, null);
    }

    public ExceedUserSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExceedUserSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ExceedUserSeekBar, defStyleAttr, 0);

        paddingLeft = typedArray.getDimensionPixelSize(R.styleable.ExceedUserSeekBar_exceedHorizontalPadding, 0);
        paddingTop = typedArray.getDimensionPixelSize(R.styleable.ExceedUserSeekBar_exceedVerticalPadding, 0);
        thumbDrawable = typedArray.getDrawable(R.styleable.ExceedUserSeekBar_exceedThumbDrawable);

        typedArray.recycle();
        initThumbWidth();
    }

    private void initThumbWidth() {
        // thumbWidth is the pixel value DensityUtil.dp2px gives for 13 and is both the bar's
        // minimum width and the space reserved at the right.
        thumbWidth = DensityUtil.dp2px(context, 13);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        drawLeft = paddingLeft;
        drawRight = width - paddingLeft;
        drawWidth = drawRight - drawLeft;
        drawTop = paddingTop;
        drawBottom = height - paddingTop;

        // The right edge is left + progress * (width - thumbWidth) + thumbWidth. With drawWidth
        // 180 from 10, thumbWidth 26 and progress 0.5 it is 10 + 77 + 26 = 113; progress 0 gives
        // 36 and 1 gives 190, the right edge, so progress from 0 to 1 keeps the bar inside.
        thumbDrawable.setBounds(drawLeft, drawTop, (int)(drawLeft + progress * (drawWidth - thumbWidth)) + thumbWidth , drawBottom);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        // Before the first onSizeChanged the area fields are zero. The stored progress is
        // reapplied there once the size is known.
        thumbDrawable.setBounds(drawLeft, drawTop, (int)(drawLeft + progress * (drawWidth - thumbWidth)) + thumbWidth , drawBottom);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(thumbDrawable != null) {
            thumbDrawable.draw(canvas);
        }
    }
}
