/*
 * A touch-driven colour plate: hue runs left to right across the padded content area, and
 * saturation runs from 1 at the top to 0 at the bottom. onSizeChanged sizes the content and border
 * rectangles and rebuilds the gradient. Touches and setColor store hue and saturation in the
 * shared hsv array and translate cursorMatrix so the thumb is centred on the chosen point. onDraw
 * paints the border and the plate; if a thumb drawable is set, it then paints a square filled with
 * the current HSV colour and the thumb over it. After each handled touch the listener receives the
 * live hsv array.
 */
package com.belribex.pixelstar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garnelio.colorin.OnColorChangedListener;
import com.garnelio.colorin.R;

public class ColorPlateView extends View implements View.OnTouchListener {
    /**
     * Seven stops from red through yellow, green, cyan, blue and magenta back to red, spread
     * evenly so that x maps linearly to hue 0 to 360.
     */
    private static final int[] hueColors  = new int[]{
            0xffff0000, 0xffffff00, 0xff00ff00, 0xff00ffff, 0xff0000ff, 0xffff00ff, 0xffff0000};

    /**
     * Current hue, saturation and value; onTouch hands this same array to the listener.
     */
    private final float[] hsv  = new float[]{1, 1, 1};

    private Paint gradientPaint, borderPaint, valuePaint;
    private RectF valueRect, contentRect, borderRect;
    private Matrix cursorMatrix;

    private Drawable thumbDrawable;
    private int thumbWidth, thumbHeight, indicatorWidth, indicatorHeight;

    private int paddingLeft, paddingTop, cornerRadius;
    private int borderWidth, borderColor;

    private Context context;

    public ColorPlateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPlateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ColorPlateView, defStyle, 0);

        paddingLeft = typedArray.getDimensionPixelSize(R.styleable.ColorPlateView_plateHorizontalPadding, 0);
        paddingTop = typedArray.getDimensionPixelSize(R.styleable.ColorPlateView_plateVerticalPadding, 0);
        cornerRadius = typedArray.getDimensionPixelSize(R.styleable.ColorPlateView_plateTileCornerRadius, 0);

        borderColor = typedArray.getColor(R.styleable.ColorPlateView_plateBorderColor, 0);
        borderWidth = typedArray.getDimensionPixelSize(R.styleable.ColorPlateView_plateBorderWidth, 0);

        thumbDrawable = typedArray.getDrawable(R.styleable.ColorPlateView_plateThumbDrawable);
        thumbWidth = typedArray.getDimensionPixelSize(R.styleable.ColorPlateView_plateThumbWidth, 0);
        thumbHeight = typedArray.getDimensionPixelSize(R.styleable.ColorPlateView_plateThumbHeight, 0);

        indicatorWidth = typedArray.getDimensionPixelSize(R.styleable.ColorPlateView_plateIndicatorWidth, 0);
        indicatorHeight = typedArray.getDimensionPixelSize(R.styleable.ColorPlateView_plateIndicatorHeight, 0);

        typedArray.recycle();

        initViews();
    }

    // 初始化Paint和边界矩阵区域
    private void initViews() {
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        contentRect = new RectF();
        borderRect = new RectF();

        borderPaint = new Paint();
        valuePaint = new Paint();
        borderPaint.setColor(borderColor);

        cursorMatrix = new Matrix();

        if(thumbDrawable != null) {
            thumbDrawable.setBounds(0, 0, thumbWidth, thumbHeight);
        }

        valueRect = new RectF();
        // Centres the indicator inside the thumb bounds: a 40x40 thumb with a 20x20 indicator
        // gives (10, 10, 30, 30). Integer division drops a half pixel when the sizes differ by an
        // odd amount.
        valueRect.set((thumbWidth - indicatorWidth) / 2, (thumbHeight - indicatorHeight)/2,
                thumbWidth - (thumbWidth  - indicatorWidth) / 2, thumbHeight - (thumbHeight - indicatorHeight)/2);

        setOnTouchListener(this);
    }

    private void updateGradient() {
        if(gradientPaint == null) {
            gradientPaint = new Paint();
        }
        // Vertical gradient from fully transparent at the top to white at the bottom. Screened
        // over the hue gradient, it leaves pure hues at the top and fades them to white at the
        // bottom, matching saturation 1 to 0.
        final LinearGradient vGradient = new LinearGradient(0, contentRect.top, 0, contentRect.bottom,
                0, 0xffffffff, Shader.TileMode.CLAMP);
        final LinearGradient hGradient = new LinearGradient(contentRect.left, 0, contentRect.right, 0,
                hueColors, null, Shader.TileMode.CLAMP);
        final ComposeShader composeShader = new ComposeShader(hGradient, vGradient, PorterDuff.Mode.SCREEN);

        gradientPaint.setShader(composeShader);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // Padding applies on both opposite sides, so a 300-wide view with paddingLeft 20 gives a
        // content span from 20 to 280.
        contentRect.set(paddingLeft, paddingTop, width - paddingLeft, height - paddingTop);
        // The border rectangle is larger by borderWidth all round. It is drawn first and the plate
        // over it, so only a ring of that width shows.
        borderRect.set(paddingLeft - borderWidth, paddingTop - borderWidth, width - paddingLeft + borderWidth, height - paddingTop + borderWidth);
        updateGradient();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawColorPlate(canvas);

        if(thumbDrawable != null) {
            canvas.save();
            // setMatrix replaces the canvas matrix with the cursor translation, so the indicator
            // square and thumb are drawn at the thumb's top-left; restore brings back the previous
            // matrix.
            canvas.setMatrix(cursorMatrix);
            // The square shows the full HSV colour, including any value set through setColorVal.
            // The plate itself always shows value 1.
            valuePaint.setColor(Color.HSVToColor(hsv));
            canvas.drawRect(valueRect, valuePaint);
            thumbDrawable.draw(canvas);
            canvas.restore();
        }
    }

    // 绘制调色板
    private void drawColorPlate(Canvas canvas) {
        canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint);
        canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, gradientPaint);
    }

    // 根据颜色设置滑块位置
    public void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        this.hsv[0] = hsv[0];
        this.hsv[1] = hsv[1];
        // Value is forced to 1 because the plate shows only full-value colours; the thumb's
        // position depends only on hue and saturation.
        this.hsv[2] = 1;

        // Places the thumb centre hue/360 of the way across and (1 - saturation) of the way down
        // the content. Before the first onSizeChanged, contentRect is all zero, so the thumb sits
        // at minus half its size.
        cursorMatrix.setTranslate(contentRect.left + (contentRect.right - contentRect.left) * this.hsv[0] / 360
                - thumbWidth / 2, contentRect.top + (contentRect.bottom - contentRect.top) * (1 - this.hsv[1]) - thumbHeight / 2);
        invalidate();

    }

    /**
     * setColorHue and setColorSat do not invalidate; onTouch invalidates after calling both.
     */
    public void setColorHue(float hue) {
        hsv[0] = hue;
    }

    public void setColorSat(float sat) {
        hsv[1] = sat;
    }

    public void setColorVal(float val) {
        hsv[2] = val;
        invalidate();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch(motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Coordinates are clamped to the content area so that hue stays within 0 to 360
                // and saturation within 0 to 1.
                float x = motionEvent.getX();
                float y = motionEvent.getY();
                if(x < contentRect.left) {
                    x = contentRect.left;
                }
                if(x > contentRect.right) {
                    x = contentRect.right;
                }
                if(y < contentRect.top) {
                    y = contentRect.top;
                }
                if(y > contentRect.bottom) {
                    y = contentRect.bottom;
                }
                // With content from 20 to 320 across and 20 to 220 down, a touch at (170, 70)
                // gives hue 360 * 150 / 300 = 180 and saturation 1 - 50 / 200 = 0.75.
                setColorHue(360 * ((x - contentRect.left) / (contentRect.right - contentRect.left)));
                setColorSat(1 - ((y - contentRect.top) / (contentRect.bottom - contentRect.top)));
                // moveCursor receives the raw coordinates and clamps them itself, truncating to
                // whole pixels.
                moveCursor(motionEvent.getX(), motionEvent.getY());
                invalidate();
                if(colorChangedListener != null) {
                    colorChangedListener.onColorChanged(hsv);
                }
                return true;
        }
        // Any other action code from getAction, including multi-touch actions, is not handled.
        return false;
    }

    // 移动滑动条
    private void moveCursor(float touchX, float touchY) {
        int x = (int) Math.max(contentRect.left, Math.min(contentRect.right, touchX));
        int y = (int) Math.max(contentRect.top, Math.min(contentRect.bottom, touchY));
        cursorMatrix.setTranslate(x - thumbWidth / 2, y - thumbHeight / 2);
    }

    private OnColorChangedListener colorChangedListener;

    public void setOnColorChangedListener(OnColorChangedListener l) {
        this.colorChangedListener = l;
    }
}
