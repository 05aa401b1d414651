/*
 * A horizontal brightness slider for a colour whose hue and saturation come from elsewhere. The
 * track is a gradient from that colour at full value on the left to black on the right. The
 * thumb's x position maps to value: 1 at the left edge and 0 at the right. setColor and
 * setHueAndSat change the track colour and clear trackGradient so that onDraw rebuilds it. Touches
 * update hsv[2], move thumbMatrix and pass the live hsv array to the listener. The thumb moves
 * only horizontally.
 */
package com.belribex.pixelstar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garnelio.colorin.DensityUtil;
import com.garnelio.colorin.OnColorChangedListener;
import com.garnelio.colorin.R;

public class ColorSeekBar extends View {
    private RectF trackRect, outerRect, innerRect;

    private Paint trackPaint, thumbPaint;
    private LinearGradient trackGradient;

    private Drawable thumbDrawable;

    private Matrix thumbMatrix;
    private int thumbWidth, thumbHeight, edgeInsetX, edgeInsetY;

    private int paddingLeft, paddingTop, cornerRadius;

    private Context context;

    // 滑块的颜色
    private final float[] hsv = {1, 1, 1};

    // 滑动栏渐浅颜色
    private int hueColor = 0xffB69EFF, darkColor = 0xff000000;

    public ColorSeekBar(Context context) {
        this(context, null);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ColorSeekBar, defStyle, 0);

        paddingLeft = typedArray.getDimensionPixelSize(R.styleable.ColorSeekBar_seekHorizontalPadding, 0);
        paddingTop = typedArray.getDimensionPixelSize(R.styleable.ColorSeekBar_seekVerticalPadding, 0);
        cornerRadius = typedArray.getDimensionPixelSize(R.styleable.ColorSeekBar_seekCornerRadius, 0);

        thumbDrawable = typedArray.getDrawable(R.styleable.ColorSeekBar_seekThumbDrawable);
        thumbWidth = typedArray.getDimensionPixelSize(R.styleable.ColorSeekBar_seekThumbWidth, 0);
        thumbHeight = typedArray.getDimensionPixelSize(R.styleable.ColorSeekBar_seekThumbHeight, 0);

        edgeInsetX = typedArray.getDimensionPixelSize(R.styleable.ColorSeekBar_seekInsetWidth, 0);
        edgeInsetY = typedArray.getDimensionPixelSize(R.styleable.ColorSeekBar_seekInsetHeight, 0);

        typedArray.recycle();

        initRects();
    }

    // 初始化滑动矩阵
    private void initRects() {
        trackRect = new RectF();

        trackPaint = new Paint();
        thumbPaint = new Paint();

        thumbMatrix = new Matrix();

        if(thumbDrawable != null) {
            thumbDrawable.setBounds(0, 0, thumbWidth, thumbHeight);
        }

        outerRect = new RectF();
        innerRect = new RectF();

        // outerRect and innerRect are the same centred inset rectangle, one trimmed 2dp top and
        // bottom, the other trimmed 2dp left and right. Drawn together, they fill that rectangle
        // with each corner notched by 2dp.
        outerRect.set((thumbWidth - edgeInsetX) / 2, (thumbHeight - edgeInsetY) / 2 + DensityUtil.dp2px(context, 2) ,
                thumbWidth - (thumbWidth - edgeInsetX) / 2, thumbHeight - (thumbHeight - edgeInsetY) / 2 - DensityUtil.dp2px(context, 2));

        innerRect.set((thumbWidth - edgeInsetX) / 2 + DensityUtil.dp2px(context, 2), (thumbHeight - edgeInsetY) / 2 ,
                thumbWidth - (thumbWidth - edgeInsetX) / 2 - DensityUtil.dp2px(context, 2), thumbHeight - (thumbHeight - edgeInsetY) / 2);

        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The track keeps the same padding on opposite sides, so its width is the view width minus
        // twice paddingLeft.
        trackRect.set(paddingLeft, paddingTop, width - paddingLeft, height - paddingTop);
        trackGradient = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Built lazily because its end points depend on trackRect. The setters and a size change
        // null it so the next draw rebuilds it with the current hueColor and track.
        if(trackGradient == null) {
            trackGradient = new LinearGradient(trackRect.left, 0, trackRect.right, 0,
                    new int[]{hueColor, darkColor}, null, Shader.TileMode.CLAMP);
            trackPaint.setShader(trackGradient);
        }

        canvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, trackPaint);

        if(thumbDrawable != null) {
            canvas.save();
            // setMatrix replaces the canvas matrix with the thumb translation, and restore brings
            // back the previous one.
            canvas.setMatrix(thumbMatrix);
            // Both rectangles are filled with the full current colour, value included, and the
            // thumb drawable is drawn over them.
            thumbPaint.setColor(Color.HSVToColor(hsv));
            canvas.drawRect(outerRect, thumbPaint);
            canvas.drawRect(innerRect, thumbPaint);
            thumbDrawable.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float x = event.getX();
                if(x < trackRect.left) {
                    x = trackRect.left;
                }
                if(x > trackRect.right) {
                    x = trackRect.right;
                }
                // With the track from 10 to 210, a touch at x = 60 gives value 1 - 50 / 200 =
                // 0.75. Touches past either end are clamped first, so value stays within 0 to 1.
                setColorVal(1 - ((x - trackRect.left) / (trackRect.right - trackRect.left)));
                // moveThumb receives the raw x and clamps it to the track itself.
                moveThumb(event.getX());
                invalidate();
                if(colorChangedListener != null) {
                    colorChangedListener.onColorChanged(hsv);
                }
                return true;
        }
        return false;
    }

    // 以thumb为基准滑动
    private void moveThumb(float touchX) {
        int x = (int) Math.max(trackRect.left, Math.min(trackRect.right, touchX));
        // Only x is translated, centring the thumb on the clamped touch point; the thumb's top
        // stays at the view's top.
        thumbMatrix.setTranslate(x - thumbWidth / 2, 0);
    }

    // 根据颜色设置滑块位置
    public void setColor(int color) {
        // colorToHSV writes straight into the shared hsv array, so hue, saturation and value all
        // take the new colour's values.
        Color.colorToHSV(color, hsv);
        // The track's left colour keeps the same hue and saturation at value 1, so the gradient
        // spans from the brightest version to black.
        hueColor = Color.HSVToColor(new float[] {hsv[0], hsv[1], 1});
        trackGradient = null;

        // The thumb centre goes (1 - value) of the way along the track: value 0.25 on a track from
        // 10 to 210 puts it at 160.
        thumbMatrix.setTranslate(trackRect.left + (trackRect.right - trackRect.left) * (1 - hsv[2]) - thumbWidth / 2, 0);
        invalidate();

    }

    public final void setHueAndSat(float h, float s) {
        hsv[0] = h;
        hsv[1] = s;
        // A new hue and saturation restart at full brightness, and the thumb centre goes back to
        // the track's left edge, as setColor places value 1.
        hsv[2] = 1;
        // hsv already holds value 1 here, so hueColor is the full-brightness colour for the left
        // end of the track.
        hueColor = Color.HSVToColor(hsv);
        trackGradient = null;
        thumbMatrix.setTranslate(trackRect.left - thumbWidth / 2, 0);
        invalidate();
    }

    /**
     * Does not move the thumb; onTouchEvent moves it separately.
     */
    public void setColorVal(float val) {
        hsv[2] = val;
        invalidate();
    }

    private OnColorChangedListener colorChangedListener;
    public void setOnColorChangedListener(OnColorChangedListener l) {
        this.colorChangedListener = l;
    }
}
