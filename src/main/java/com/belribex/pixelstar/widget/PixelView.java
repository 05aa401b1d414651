/*
 * Renders a paint-by-number grid of PixelBean cells as a zoomable, pannable Android view and turns
 * taps, drags, flood fills and area fills into colored cells. Cell data goes from setPixelData
 * into several bitmaps (background, highlight, painted result, grid lines and, in draw mode, a
 * border), which onDraw layers through baseMatrix, a fit-to-view transform, and matrix, the user's
 * pan and zoom. Touch points take the reverse path through both inverted matrices to find a cell;
 * a change is written to the painted bitmap, appended to alreadyDrawPoints and counted by
 * updateProgress, which reports to listeners. In draw mode each gesture's changes become one undo
 * record, and undo or redo rebuild the cells from a snapshot taken at load. setEditMode must come
 * before setPixelData, since both the snapshot and the set of bitmaps depend on the mode.
 */
package com.belribex.pixelstar.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.garnelio.colorin.DensityUtil;
import com.garnelio.colorin.TouchGestureDetector;
import com.belribex.pixelstar.entity.MoveBean;
import com.belribex.pixelstar.entity.PixelBean;
import com.belribex.pixelstar.entity.RecordedPixelBean;
import com.belribex.pixelstar.entity.TemplateProgressBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Most state lives in fields shared by gesture callbacks, animators and onDraw; isAnimating acts
 * as a single lock, so each animation entry point returns early while another animation runs, and
 * touches are swallowed meanwhile.
 */
public class PixelView extends View {

    /**
     * Touch modes read by onSingleTap: COLOR paints the one touched cell, FLOOD fills the
     * connected region with the touched cell's number, BOOM fills a disc of boomRadius cells
     * around the touch.
     */
    public static final int TOUCH_MODE_COLOR = 0;
    public static final int TOUCH_MODE_FLOOD = 1;

    public static final int TOUCH_MODE_BOOM = 3;
    /**
     * MODE_PIXEL is numbered coloring where a cell only counts when painted with its own number;
     * MODE_DRAW lets any cell be overwritten with drawNum and keeps undo history.
     */
    public static final int MODE_PIXEL = 1;
    public static final int MODE_DRAW = 2;
    /**
     * Zoom above which the grid is shown in pixel mode, and the offset subtracted before the
     * pixel-mode grid alpha starts rising.
     */
    private static final float MATRIX_SCALE_THRESHOLD = 1.2f;

    /**
     * Replaced in createBitmaps by a value derived from the grid width, so 8 only holds before
     * data is set.
     */
    private float maxScale = 8f;
    private float minScale = 1f;
    /**
     * Indexed [row][column]; null cells are skipped when painting, counting and searching.
     */
    private PixelBean[][] pixels;

    private int viewWidth;
    private int viewHeight;

    /**
     * Pixel size of one cell inside gridBitmap; lines and number text are drawn at this resolution
     * and then scaled into the fitted rectangle.
     */
    private int cellSize = 32;

    /**
     * 画布
     */
    private Bitmap bgBitmap;

    private Paint bitmapPaint = new Paint();
    private Paint borderPaint;
    private Paint gridPaint;
    private Paint numberPaint;
    private Paint bgPaint;
    private Paint overlayPaint;
    private Paint highlightPaint;
    /**
     * Scratch buffers reused instead of allocating: matrixFloat receives the values of matrix,
     * pointArr a touch point, cellPoint and sizeArr a cell corner and the grid size in zoomToNum.
     */
    private float[] matrixFloat = new float[9];
    private float[] pointArr = new float[2];
    private float[] cellPoint = new float[2];
    private float[] sizeArr = new float[2];
    /**
     * Set by a long press in color mode; while true, ACTION_MOVE paints the cell under the finger
     * and pinch scaling is skipped; ACTION_UP clears it.
     */
    private boolean isDragMode;

    private ScaleGestureDetector scaleGestureDetector;
    private TouchGestureDetector gestureDetector;

    /**
     * drawBitmap holds painted colors at one pixel per cell, gridBitmap holds lines and numbers at
     * cellSize pixels per cell, highlightBitmap marks the selected number, and borderBitmap holds
     * the outer frame in draw mode.
     */
    private Bitmap drawBitmap;
    private Bitmap gridBitmap;
    private Bitmap highlightBitmap;
    private Bitmap borderBitmap;
    private Canvas drawCanvas;
    private Canvas gridCanvas;
    private boolean showGrid;
    private Canvas borderCanvas;
    private Paint eraserPaint;
    private boolean showBorder = false;

    private float pixelRatio;
    private int borderScale = 8;

    /**
     * True until the first onDraw with a bitmap, which then paints the cells into the bitmaps and
     * builds baseMatrix once.
     */
    private boolean needsLayout = true;
    private RectF gridRect;
    private RectF borderRect;

    /**
     * readyNotified makes onReady fire once; pendingNotify holds an onMoveEnd owed to the caller
     * of zoomToLevel; scrollPending is set by zoomToNum and cleared by scrolling, animateReset,
     * setTouchMode or correctly painting the target cell, and while it is set a repeated zoomToNum
     * pulses instead of moving.
     */
    private boolean readyNotified = false;
    private boolean pendingNotify = false;
    private boolean scrollPending = false;
    /**
     * Target cell of the last zoomToNum, stored as (row, column).
     */
    private Point lastPoint = new Point();
    /**
     * hasEdits is raised by cell changes and gates hasDrawnPixels; strokeChanged tells whether the
     * current draw-mode gesture altered a cell and so earns an undo entry.
     */
    private boolean hasEdits = false;
    private boolean strokeChanged = false;

    /**
     * Cells in the order they were filled, each as Point(row, column); drawFrame replays a prefix
     * of it and undo trims its tail.
     */
    private List<Point> alreadyDrawPoints;
    /**
     * View size minus 60dp on each axis: the box the grid is fitted into on first layout.
     */
    private int drawWidth, drawHeight;

    private OnHitCallback editListener;
    private boolean isAnimating;
    private boolean isScaling;
    /**
     * Per number, the colors from the first selectNumber call for it; fillBean and changeColor
     * dereference the entry, so a number must be selected before it is painted in draw mode or
     * recolored.
     */
    private SparseArray<PixelBean> numBeans = new SparseArray<>();
    /**
     * drawNum is the number being painted, hintColor the half-transparent selected color painted
     * on wrongly guessed cells, and selectedNum -1 means no number is highlighted yet.
     */
    private int drawNum;
    private int hintColor = 0;
    private int selectedNum = -1;
    private Matrix matrix = new Matrix();    //画布运动变换
    private Matrix inverse = new Matrix();
    /**
     * Maps bitmap cell coordinates to view coordinates at 1x; matrix is applied on top of it in
     * onDraw and undone before it in findBean.
     */
    private Matrix baseMatrix = new Matrix();
    /**
     * currentRecord collects the cell states written during one draw-mode gesture; undoList and
     * redoList stack those records with the newest at the end.
     */
    private List<RecordedPixelBean> currentRecord;
    private List<List<RecordedPixelBean>> undoList;
    private List<List<RecordedPixelBean>> redoList;
    /**
     * Filled by findBean with x as the row and y as the column.
     */
    private Point touchCell = new Point();
    private Context context;
    /**
     * Draw-mode cell state at load; restoreState and drawResult start from it before replaying
     * undo records.
     */
    private PixelBean[][] snapshotPixels;
    private int touchMode = TOUCH_MODE_COLOR;
    private int boomRadius = 4;
    /**
     * Per-number counts of correctly drawn cells and of cells to draw, plus the last reported
     * per-number ratio, all refreshed by updateProgress; completeProgress starts at -1 so the
     * first overall ratio is reported.
     */
    private SparseIntArray drawCountByNum = new SparseIntArray();
    private SparseIntArray pixelCountByNum = new SparseIntArray();
    private SparseArray<Float> progressByNum = new SparseArray<>();
    private ProgressChangeListener progressListener;
    private float completeProgress = -1f;
    private ColorListener colorListener;
    private int editMode = MODE_PIXEL;

    public PixelView(Context context) {
        this(context, null);
    }

    public PixelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initGestures();
        initPaints();
    }

    /**
     * Wires a pinch detector for zoom and a tap, long-press and scroll detector for painting and
     * panning, then creates the undo and redo stacks.
     */
    private void initGestures() {
        scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            // Pinch focus captured at onScaleBegin and used as the pivot for every step of the
            // gesture, so the zoom stays anchored where the fingers first met.
            private PointF pf = new PointF();

            // Applies one pinch step clamped to [minScale, maxScale], reports the new scale, and
            // shows and fades the grid for it.
            @Override
            public final boolean onScale(ScaleGestureDetector detector) {
                // Pinching is skipped during drag painting and animations so it does not compete
                // with them for matrix.
                if (isDragMode || isAnimating) {
                    return false;
                }

                isScaling = true;
                float scaleFactor = detector.getScaleFactor();
                float scaleY = getMatrixScaleY();
                // Example: maxScale 8, current scale 6 and factor 1.5 would give 9, so the factor
                // becomes 8/6, about 1.33, landing exactly on 8.
                if ((scaleY * scaleFactor) > maxScale) {   //最高变大到maxScale倍
                    scaleFactor = maxScale / scaleY;
                }
                if ((scaleY * scaleFactor) < minScale) {  //最高变小到minScale
                    scaleFactor = minScale / scaleY;
                }
                matrix.postScale(scaleFactor, scaleFactor, pf.x, pf.y);

                scaleY = getMatrixScaleY();   //得到放大后的MatrixScaleY

                if (editListener != null) {
                    editListener.onScaleChanged(scaleY, (float) viewHeight / viewWidth);
                }

                // Draw mode keeps the grid visible at any zoom; pixel mode shows it only above
                // 1.2x.
                if (editMode == MODE_DRAW) {
                    showGrid = true;
                } else {
                    showGrid = scaleY > MATRIX_SCALE_THRESHOLD;
                }

                applyAlpha(scaleY);

                invalidate();

                return true;
            }

            @Override
            public final boolean onScaleBegin(ScaleGestureDetector detector) {
                pf.x = detector.getFocusX();
                pf.y = detector.getFocusY();
                return !isDragMode || !isAnimating;
            }

            @Override
            public final void onScaleEnd(ScaleGestureDetector detector) {
                isScaling = false;
                // Once the fingers lift, any gap between the content and the view edges is
                // animated away.
                clampTranslation();
            }
        });

        gestureDetector = new TouchGestureDetector(getContext(), new TouchGestureDetector.SimpleListener() {
            @Override
            public final boolean onSingleTap(MotionEvent event) {

                if (editListener != null) {
                    editListener.onEditStart();
                }

                // At exactly 1x a tap zooms in by one step instead of painting; at any other scale
                // it acts by touchMode.
                if (getMatrixScaleX() == 1f) {
                    zoomInStep();
                } else {
                    switch (touchMode) {
                        case TOUCH_MODE_COLOR:
                            paintBean(findBean(event, touchCell), touchCell, event);
                            break;
                        case TOUCH_MODE_FLOOD:
                            floodAtTouch(event);
                            break;
                        case TOUCH_MODE_BOOM:
                            paintAtTouch(event);
                            break;
                    }
                }

                return true;
            }

            @Override
            public final void onLongPress(MotionEvent event) {
                super.onLongPress(event);
                // Long press starts drag painting only in color mode; flood and area modes ignore
                // it.
                if (TOUCH_MODE_COLOR == touchMode) {
                    isDragMode = true;
                }
            }

            @Override
            public final boolean onScroll(float distanceX, float distanceY) {
                if (isScaling) {
                    return false;
                }
                scrollPending = false;
                float traX = -distanceX;
                float traY = -distanceY;
                // Maps the view rectangle through matrix to find where the content's edges lie
                // now, then shortens the drag so no edge moves inside the view. Example: with the
                // left edge at -10, a drag of +30 would open a 20px gap, so traX becomes 10.
                cornerBuf[0] = 0;
                cornerBuf[1] = 0;
                cornerBuf[2] = viewWidth;
                cornerBuf[3] = viewHeight;
                matrix.mapPoints(cornerBuf);

                float left = cornerBuf[0];
                float right = cornerBuf[2];
                float top = cornerBuf[1];
                float bottom = cornerBuf[3];
                if ((left + traX) > 0) {
                    traX = -left;
                }

                if ((right + traX) < viewWidth) {
                    traX = -(right - viewWidth);
                }


                if ((top + traY) > 0) {
                    traY = -top;
                }

                if ((bottom + traY) < viewHeight) {
                    traY = -(bottom - viewHeight);
                }
                matrix.postTranslate(traX, traY);
                invalidate();

                return true;
            }
        });

        undoList = new ArrayList<>();
        redoList = new ArrayList<>();
    }


    /**
     * Creates one paint per layer; the number typeface is loaded from the asset font.ttf, and if
     * loading throws, the default typeface stays in place.
     */
    private void initPaints() {
        bitmapPaint = new Paint();
        gridPaint = new Paint();
        gridPaint.setColor(0xFF676767);
        gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        gridPaint.setStrokeWidth(1f);
        gridPaint.setFilterBitmap(true);
        bitmapPaint.setFilterBitmap(true);

        borderPaint = new Paint();
        borderPaint.setColor(Color.BLACK);
        borderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        borderPaint.setStrokeWidth(1);
        borderPaint.setFilterBitmap(true);

        numberPaint = new Paint();
        numberPaint.setColor(Color.BLACK);
        numberPaint.setStyle(Paint.Style.FILL);
        // Triples the default text size and trims it by 10 percent, sized for cellSize 32 cells.
        numberPaint.setTextSize(numberPaint.getTextSize() * 3f * 0.9f);
        try {
            numberPaint.setTypeface(Typeface.createFromAsset(getResources().getAssets(), "font.ttf"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(Color.BLACK);
        bgPaint.setStyle(Paint.Style.FILL);

        overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setColor(Color.BLACK);
        highlightPaint.setStyle(Paint.Style.FILL);
    }


    /**
     * Sets grid opacity from zoom. threshold is 1 + maxScale/4, at or above which the grid is
     * opaque. Below it, pixel mode ramps up from 0 at 1.2x and draw mode from 0 at 1x toward half
     * opacity. Example: maxScale 8 gives threshold 3; at 2x pixel mode gets (0.8/3)*255 = 68 and
     * draw mode (1/3)*128 = 42.
     */
    private void applyAlpha(float scale) {
        float threshold = 1f + maxScale * 0.25f;
        if (scale < threshold) {
            if (editMode == MODE_DRAW) {
                int alpha = (int) (((scale - 1f) / threshold) * 128);
                bitmapPaint.setAlpha(alpha);
            } else {
                int alpha = (int) ((Math.max(0f, scale - MATRIX_SCALE_THRESHOLD) / threshold) * 255);
                bitmapPaint.setAlpha(alpha);
            }
        } else {
            bitmapPaint.setAlpha(255);
        }
    }


    /**
     * Records the view size and the fitting box, 60dp smaller on each axis, that onDraw uses to
     * lay the grid out.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        drawWidth = viewWidth - DensityUtil.dp2px(context, 60f);
        drawHeight = viewHeight - DensityUtil.dp2px(context, 60f);
    }

    /**
     * Swallows touches while animating. The pinch detector is fed only while two or more pointers
     * are down; the tap detector gets every event. Returning true keeps the whole gesture coming
     * to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isAnimating) {
            return true;
        }

        if (event.getPointerCount() > 1) {
            scaleGestureDetector.onTouchEvent(event);
        }

        gestureDetector.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                strokeChanged = false;
                // A new record starts with each gesture in draw mode so fillBean has a place to
                // log changes.
                if (editMode == MODE_DRAW) {
                    currentRecord = new ArrayList<>();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (editMode == MODE_DRAW) {
                    // Only gestures that changed a cell become undo entries, and a new entry drops
                    // the redo history.
                    if (strokeChanged) {
                        undoList.add(currentRecord);
                        redoList.clear();
                        notifyHistoryState();
                    }
                }
                if (isDragMode) {
                    isDragMode = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isDragMode) {
                    if (editListener != null) {
                        editListener.onEditStart();
                    }
                    paintBean(findBean(event, touchCell), touchCell, event);
                }
                break;
        }

        return true;
    }

    /**
     * Draws, inside the view clip and under matrix, the faded numbered background, the highlight
     * overlay, the grid, the border and the painted cells, in that order, then fires onReady after
     * the first such frame.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bgBitmap == null) {
            return;
        }

        canvas.clipRect(0, 0, viewWidth, viewHeight);
        canvas.concat(matrix);

        // radio goes from 0 at 1x to 1 at 1 + 0.15 times maxScale; the numbered background fades
        // out as the highlight fades in. Example: maxScale 8 and scale 1.6 give radio 0.6/1.2 =
        // 0.5, so both alphas are 127.
        float temp = Math.max(0, getMatrixScaleX() - 1);
        float radio = (temp / (maxScale * 0.15f));
        if (radio > 1f) {
            radio = 1f;
        }

        bgPaint.setAlpha((int) ((1 - radio) * 255));
        if (radio == 1f) {
            overlayPaint.setAlpha(255);
        } else {
            overlayPaint.setAlpha((int) (radio * 255));
        }

        // First draw after data arrives: paint the cells into the bitmaps, then fit the grid into
        // drawWidth by drawHeight and center it. Example: a 900x1740 box in a 1080x1920 view with
        // a 90x90 grid gives scale min(10, 19.3) = 10, left (1080-900)/2 = 90 and top (1920-900)/2
        // = 510.
        if (needsLayout) {
            drawPixels();
            needsLayout = false;

            baseMatrix.reset();

            //计算显示位置

            float scale = Math.min((float) drawWidth / bgBitmap.getWidth(),
                    (float) drawHeight / bgBitmap.getHeight());
            float left = (viewWidth - (scale * bgBitmap.getWidth())) / 2f;
            float top = (viewHeight - (scale * bgBitmap.getHeight())) / 2f;
            baseMatrix.postScale(scale, scale);
            baseMatrix.postTranslate(left, top);
            // Produces the initial progress counts once the cells are known.
            updateProgress();
        }

        if (bgBitmap != null) {
            canvas.drawBitmap(bgBitmap, baseMatrix, bgPaint);
        }

        if (highlightBitmap != null) {
            canvas.drawBitmap(highlightBitmap, baseMatrix, overlayPaint);
        }

        if (showGrid) {
            if (gridBitmap != null) {
                // The grid rectangle is fitted and centered by the same rule as baseMatrix,
                // computed on first use and then reused.
                if (gridRect == null) {
                    float scale = Math.min((float) drawWidth / gridBitmap.getWidth(),
                            (float) drawHeight / gridBitmap.getHeight());
                    float left = (viewWidth - (scale * gridBitmap.getWidth())) / 2f;
                    float right = viewWidth - left;
                    float top = (viewHeight - (scale * gridBitmap.getHeight())) / 2f;
                    float bottom = viewHeight - top;
                    gridRect = new RectF(left, top, right, bottom);
                }
                canvas.drawBitmap(gridBitmap, null, gridRect, bitmapPaint);
            }
        }

        // showBorder is only raised in draw mode, so the border layer appears there alone.
        if (showBorder) {
            if (borderBitmap != null) {
                if (borderRect == null) {
                    float scale = Math.min((float) drawWidth / borderBitmap.getWidth(),
                            (float) drawHeight / borderBitmap.getHeight());
                    float left = (viewWidth - (scale * borderBitmap.getWidth())) / 2f;
                    float right = viewWidth - left;
                    float top = (viewHeight - (scale * borderBitmap.getHeight())) / 2f;
                    float bottom = viewHeight - top;
                    borderRect = new RectF(left, top, right, bottom);
                }

                canvas.drawBitmap(borderBitmap, null, borderRect, borderPaint);
            }
        }

        // Painted cells go last, covering the grid and numbers of those cells.
        if (drawBitmap != null) {
            canvas.drawBitmap(drawBitmap, baseMatrix, highlightPaint);
        }

        if (!readyNotified) {
            readyNotified = true;
            if (colorListener != null) {
                colorListener.onReady();
            }
        }
    }

    /**
     * Allocates the layers the first time data is set. bgBitmap, highlightBitmap and drawBitmap
     * hold one pixel per cell; gridBitmap holds cellSize pixels per cell plus one so the last
     * right and bottom lines fit. maxScale grows with the grid width: 90 columns give 90/45*6 =
     * 12.
     */
    private void createBitmaps() {
        if (pixels == null) {
            throw new NullPointerException("pixelValue mast be not null");
        }

        // Later calls keep the existing bitmaps, so they retain the size of the first grid.
        if (bgBitmap != null) {
            return;
        }

        int width = pixels[0].length;
        int height = pixels.length;
        maxScale = width / 45f * 6f;

        bgBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);

        // Highlighting exists only in pixel mode; draw mode instead shows grid and border from the
        // start, with grid alpha 0 at 1x.
        if (editMode == MODE_PIXEL) {
            highlightBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        } else {
            showBorder = true;
            showGrid = true;
            applyAlpha(1f);
        }

        // Example: a 90x60 grid with cellSize 32 yields a 2881x1921 alpha-only bitmap.
        gridBitmap = Bitmap.createBitmap(width * cellSize + 1, height * cellSize + 1, Bitmap.Config.ALPHA_8);
        drawBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        gridCanvas = new Canvas(gridBitmap);
        pixelRatio = (float) width / (viewWidth / cellSize);


        if (editMode == MODE_DRAW) {
            // Border stroke grows with grid width, drawn on a bitmap borderScale times the grid
            // size: 90 columns give ceil(3) = 3 px.
            float strokeWidth = (float) Math.ceil((width / 30f));
            borderPaint.setStrokeWidth(strokeWidth);
            borderBitmap = Bitmap.createBitmap(width * borderScale, height * borderScale, Bitmap.Config.ALPHA_8);
            borderCanvas = new Canvas(borderBitmap);
        }

        drawCanvas = new Canvas(drawBitmap);
        eraserPaint = new Paint();
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * Fills the bitmaps from the cell data in one pass over cells that need drawing. Cells already
     * drawn correctly go into drawBitmap with their changed color if set, else their draw color;
     * the rest put their normal color into bgBitmap. Each such cell draws its top and left grid
     * lines, and right or bottom lines only where flagged as a border, so shared edges are not
     * drawn twice.
     */
    private void drawPixels() {
        if (pixels == null) {
            return;
        }

        final int width = pixels[0].length;
        final int height = pixels.length;
        Paint.FontMetrics fm = numberPaint.getFontMetrics();

        for (int h = 0; h < height; h++) {
            for (int w = 0; w < width; w++) {
                PixelBean bean = pixels[h][w];
                if (bean == null) {
                    continue;
                }

                if (!bean.isNeedDraw()) {
                    continue;
                }

                if (bean.isAlreadyDraw() && bean.isDrawTrue()) {
                    if (bean.getChangeColor() != 0) {
                        drawBitmap.setPixel(w, h, bean.getChangeColor());
                    } else {
                        drawBitmap.setPixel(w, h, bean.getDrawColor());
                    }
                } else {
                    bgBitmap.setPixel(w, h, bean.getNormalColor());
                }

                gridCanvas.drawLine(cellSize * w, cellSize * h, cellSize * (w + 1), cellSize * h, gridPaint);
                gridCanvas.drawLine(cellSize * w, cellSize * h, cellSize * w, cellSize * (h + 1), gridPaint);

                if (bean.isRightBorder()) {
                    gridCanvas.drawLine(cellSize * (w + 1), cellSize * h, cellSize
                            * (w + 1), cellSize
                            * (h + 1), gridPaint);
                }
                if (bean.isBottomBorder()) {
                    gridCanvas.drawLine(cellSize * w, cellSize
                            * (h + 1), cellSize
                            * (w + 1), cellSize
                            * (h + 1), gridPaint);
                }

                // The number is centered horizontally by half the leftover width, and vertically
                // by putting the baseline at (cellSize - (bottom + top)) / 2, where the font's top
                // is negative.
                final float numberWidth = numberPaint.measureText(bean.getNum() + "");
                if (editMode == MODE_PIXEL) {
                    gridCanvas.drawText(bean.getNum() + "", cellSize
                            * w
                            + ((cellSize - numberWidth) / 2), cellSize
                            * h
                            + ((cellSize - (fm.bottom + fm.top)) / 2), numberPaint);
                }
            }
        }

        // Draw mode frames the whole image with four lines along the border bitmap's edges.
        if (editMode == MODE_DRAW) {
            if (borderBitmap != null) {
                borderCanvas.drawLine(0, 0, borderBitmap.getWidth() - 1, 0, borderPaint);
                borderCanvas.drawLine(0, 0, 0, borderBitmap.getHeight() - 1, borderPaint);
                borderCanvas.drawLine(0, borderBitmap.getHeight() - 1, borderBitmap.getWidth() - 1,
                        borderBitmap.getHeight() - 1, borderPaint);
                borderCanvas.drawLine(borderBitmap.getWidth() - 1, 0, borderBitmap.getWidth() - 1,
                        borderBitmap.getHeight() - 1, borderPaint);
            }
        }
    }

    /**
     * Converts a touch to a cell by undoing matrix and then baseMatrix. round(v + 0.5) - 1 equals
     * floor(v): 3.2 gives 3, 3.0 gives 3, and -0.3 gives -1, which is rejected. Returns null
     * outside the grid; otherwise stores (row, column) into point and returns that cell, which may
     * itself be null.
     */
    private PixelBean findBean(MotionEvent event, Point point) {
        pointArr[0] = event.getX();
        pointArr[1] = event.getY();

        matrix.invert(inverse);
        inverse.mapPoints(pointArr);

        baseMatrix.invert(inverse);
        inverse.mapPoints(pointArr);

        int x = Math.round((pointArr[0] + 0.5f)) - 1;
        int y = Math.round((pointArr[1] + 0.5f)) - 1;

        if (x > pixels[0].length - 1 || x < 0 || y > pixels.length - 1 || y < 0) {
            return null;
        }

        point.set(y, x);
        return pixels[y][x];
    }

    /**
     * Draw-mode painting: a cell is rewritten only when its number differs from drawNum, taking
     * drawNum's colors from numBeans. Each change is painted into drawBitmap, appended to
     * alreadyDrawPoints and, during a gesture, logged as a RecordedPixelBean holding (row, column)
     * and a PixelBean built from the cell, which restoreState later replays.
     */
    private void fillBean(PixelBean bean, Point point) {
        boolean changed = bean.getNum() != drawNum;

        if (changed) {
            bean.setNum(drawNum);
            bean.setChangeColor((numBeans.get(drawNum)).getChangeColor());
            bean.setDrawColor((numBeans.get(drawNum)).getDrawColor());
            bean.setAlreadyDraw(true);
            bean.setDrawTrue(true);
            alreadyDrawPoints.add(new Point(point));
            hasEdits = true;

            if (bean.getChangeColor() != 0) {
                drawBitmap.setPixel(point.y, point.x, bean.getChangeColor());
            } else {
                drawBitmap.setPixel(point.y, point.x, bean.getDrawColor());
            }

            if (currentRecord != null) {
                strokeChanged = true;
                currentRecord.add(new RecordedPixelBean(point.x, point.y, new PixelBean(bean)));
            }
        }

        // Redraws on every call but recounts progress only after a change.
        invalidate();
        if (changed) {
            updateProgress();
        }
    }

    /**
     * Routes to fillBean in draw mode. In pixel mode, cells not meant to be drawn and cells
     * already correct are left alone; otherwise the cell becomes correct only if drawNum matches
     * its number, and markPixel paints its real color or the translucent hint. The listener hears
     * only of correct fills.
     */
    private void paintBean(PixelBean bean, final Point point, final MotionEvent event) {

        if (bean == null) {
            return;
        }

        if (editMode == MODE_DRAW) {
            fillBean(bean, point);
            return;
        }

        if (!bean.isNeedDraw()) {
            return;
        }

        // alreadyDraw is set even for a wrong guess.
        bean.setAlreadyDraw(true);
        boolean changed = false;
        if (!bean.isDrawTrue()) {
            bean.setDrawTrue((drawNum == bean.getNum()));

            if (bean.isDrawTrue()) {
                changed = true;
                // Correctly painting the cell zoomToNum last flew to ends the pending state, so
                // the next zoomToNum moves instead of pulsing.
                if (point.x == lastPoint.x && point.y == lastPoint.y) {
                    scrollPending = false;
                }
                alreadyDrawPoints.add(new Point(point));

                if (editListener != null) {
                    int color = bean.getChangeColor() != 0 ? bean.getChangeColor() : bean.getDrawColor();
                    editListener.onPixelFilled(event,getMatrixScaleX(), color);
                }
            }

            markPixel(point, bean);
        }

        invalidate();
        if (changed) {
            updateProgress();
        }
    }

    /**
     * Writes one cell into drawBitmap: its changed or draw color when correct, otherwise
     * hintColor, which is also stored on the cell as its error color. point holds (row, column),
     * hence setPixel(point.y, point.x). hasEdits is raised even for a null cell.
     */
    private void markPixel(Point point, PixelBean bean) {
        hasEdits = true;
        if (bean == null) {
            return;
        }

        if (bean.isDrawTrue()) {
            if (bean.getChangeColor() != 0) {
                drawBitmap.setPixel(point.y, point.x, bean.getChangeColor());
            } else {
                drawBitmap.setPixel(point.y, point.x, bean.getDrawColor());
            }
        } else {
            drawBitmap.setPixel(point.y, point.x, hintColor);
            bean.setErrorDrawColor(hintColor);
        }
    }

    /**
     * Shared by onScroll and clampTranslation to map the view corners through matrix.
     */
    private float[] cornerBuf = new float[4];

    /**
     * After a pinch or zoom animation, finds the translation that closes any gap between the
     * scaled content and the view edges and animates to it; with no gap it delivers a pending
     * onMoveEnd at once. A right gap pins the right edge with tx = viewWidth*(1 - scale), -1080 at
     * 2x on a 1080px view. A left gap sets tx to 0 and is checked later, so it wins when both
     * occur; vertical works the same way.
     */
    private void clampTranslation() {
        cornerBuf[0] = 0;
        cornerBuf[1] = 0;
        cornerBuf[2] = viewWidth;
        cornerBuf[3] = viewHeight;
        matrix.mapPoints(cornerBuf);
        float left = cornerBuf[0];
        float right = cornerBuf[2];
        float top = cornerBuf[1];
        float bottom = cornerBuf[3];

        int tranX = (int) getMatrixTraX();
        int tranY = (int) getMatrixTraY();
        float scale = getMatrixScaleX();
        float endScale = 1f;
        boolean needAnim = false;

        if (right < viewWidth) {
            tranX = (int) (viewWidth * (1 - scale));
            needAnim = true;
        }

        if (left > 0) {
            tranX = 0;
            needAnim = true;
        }

        if (bottom < viewHeight) {
            tranY = (int) (viewHeight * (1 - scale));
            needAnim = true;
        }

        if (top > 0) {
            tranY = 0;
            needAnim = true;
        }

        // A scale below 1 is brought to 1 in the target; moveTo reads only x and y from each
        // frame.
        if (!(scale < 1)) {
            endScale = scale;
        }

        if (needAnim) {
            MoveBean start = new MoveBean();
            start.x = (int) getMatrixTraX();
            start.y = (int) getMatrixTraY();
            start.scale = scale;

            MoveBean end = new MoveBean();
            end.x = tranX;
            end.y = tranY;
            end.scale = endScale;

            animateMove(start, end);
        } else {
            if (pendingNotify) {
                if (editListener != null) {
                    pendingNotify = false;
                    editListener.onMoveEnd();
                }
            }
        }
    }

    /**
     * 400ms decelerating pan between two MoveBeans; at the end a pending onMoveEnd from
     * zoomToLevel is delivered.
     */
    private void animateMove(MoveBean start, MoveBean end) {
        if (isAnimating) {
            return;
        }
        isAnimating = true;

        ValueAnimator animator = ValueAnimator.ofObject(new MoveEvaluator(), start, end);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animation) {
                MoveBean init = (MoveBean) animation.getAnimatedValue();
                moveTo(init);
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animation) {
                isAnimating = false;
                if (pendingNotify) {
                    if (editListener != null) {
                        pendingNotify = false;
                        editListener.onMoveEnd();
                    }
                }
                super.onAnimationEnd(animation);
            }
        });
        animator.setDuration(400);
        animator.start();
    }

    /**
     * Turns an absolute target translation into a delta from the current one, leaving the scale
     * untouched.
     */
    private void moveTo(MoveBean mb) {
        float tx = mb.x - getMatrixTraX();
        float ty = mb.y - getMatrixTraY();
        matrix.postTranslate(tx, ty);
        invalidate();
    }

    /**
     * Bounces the zoom to 110% and back about the view center; zoomToNum uses it when asked again
     * before the user acted on the last target.
     */
    private void pulseScale() {
        if (isAnimating) {
            return;
        }
        isAnimating = true;

        final float scale = getMatrixScaleX();
        ValueAnimator animator = ValueAnimator.ofFloat(scale, scale * 1.1f, scale);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                zoomTo(value);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
                super.onAnimationEnd(animation);
            }
        });
        animator.setDuration(400);
        animator.start();
    }

    /**
     * Each animated value is an absolute scale; dividing by the current one gives the relative
     * factor postScale needs. Example: at 4x, a frame value of 4.2 applies 1.05 about the center.
     * zoomAndFade, zoomAround and zoomWithGrid convert the same way.
     */
    private void zoomTo(float scale) {
        float value = scale / getMatrixScaleX();
        matrix.postScale(value, value, viewWidth / 2, viewHeight / 2);
        invalidate();
    }

    /**
     * Animates back to 1x about the view center, hiding the grid in pixel mode and fading it on
     * the way, then reports scale 1 and lets clampTranslation line the content up with the view.
     */
    public final void animateReset() {
        if (isAnimating) {
            return;
        }

        isAnimating = true;
        scrollPending = false;
        ValueAnimator animator = ValueAnimator.ofFloat(getMatrixScaleX(), 1f);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();

                zoomAndFade(value);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
                if (editListener != null) {
                    editListener.onScaleChanged(1f, (float) viewHeight / viewWidth);
                }
                clampTranslation();
                super.onAnimationEnd(animation);
            }
        });
        animator.setDuration(400);
        animator.start();
    }

    private void zoomAndFade(float value) {
        if (editMode == MODE_PIXEL) {
            showGrid = false;
        }
        applyAlpha(value);

        float scale = value / getMatrixScaleX();
        matrix.postScale(scale, scale, viewWidth / 2, viewHeight / 2);
        invalidate();
    }

    /**
     * Levels 1, 2 and 3 map to 1x, halfway from 1 to maxScale, and maxScale; maxScale 12 gives 6.5
     * for level 2. Any other level leaves the target at 0. pendingNotify makes clampTranslation,
     * or the pan it starts, deliver onMoveEnd.
     */
    public final void zoomToLevel(int level) {
        // The toggle that asked stays disabled until onMoveEnd, so a refused zoom answers too.
        if (isAnimating) {
            if (editListener != null) editListener.onMoveEnd();
            return;
        }

        pendingNotify = true;
        isAnimating = true;
        float scale = 0;
        switch (level) {
            case 1:
                scale = 1f;
                break;
            case 2:
                scale = 1f + (maxScale - 1f) / 2;
                break;
            case 3:
                scale = maxScale;
                break;
        }

        // Grid alpha is set once for the target scale before the animation starts, not per frame.
        applyAlpha(scale);

        float finalScale = scale;
        ValueAnimator animator = ValueAnimator.ofFloat(getMatrixScaleX(), scale);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                zoomAround(value);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // isAnimating is cleared before clampTranslation, whose pan would otherwise return
                // early and leave pendingNotify undelivered.
                isAnimating = false;
                if (editListener != null) {
                    editListener.onScaleChanged(finalScale, (float) viewHeight / viewWidth);
                }
                clampTranslation();
                super.onAnimationEnd(animation);
            }
        });
        animator.setDuration(400);
        animator.start();
    }

    private void zoomAround(float value) {
        float scale = value / getMatrixScaleX();
        matrix.postScale(scale, scale, viewWidth / 2, viewHeight / 2);
        invalidate();
    }

    /**
     * Animates from the current scale to 1 + maxScale/4, the same value at which applyAlpha makes
     * the grid fully opaque; maxScale 8 gives 3x.
     */
    private void zoomInStep() {
        if (isAnimating) {
            return;
        }

        isAnimating = true;

        float endScale = 1f + maxScale * 0.25f;
        ValueAnimator animator = ValueAnimator.ofFloat(getMatrixScaleX(), endScale);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                zoomWithGrid(value);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
                if (editListener != null) {
                    editListener.onScaleChanged(endScale, (float) viewHeight / viewWidth);
                }
                super.onAnimationEnd(animation);
            }
        });
        animator.setDuration(400);
        animator.start();
    }

    private void zoomWithGrid(float value) {
        showGrid = true;
        applyAlpha(value);
        float scale = value / getMatrixScaleX();
        matrix.postScale(scale, scale, viewWidth / 2, viewHeight / 2);
        invalidate();
    }

    /**
     * 500ms combined pan and zoom used by zoomToNum; each frame sets the interpolated translation
     * and then rescales to the interpolated scale, and the end reports maxScale as the new scale.
     */
    private void animateMoveAndScale(MoveBean start, MoveBean end) {
        if (isAnimating) {
            return;
        }
        isAnimating = true;

        ValueAnimator animator = ValueAnimator.ofObject(new MoveEvaluator(), start, end);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animation) {
                MoveBean init = (MoveBean) animation.getAnimatedValue();
                applyMoveAndScale(init);
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animation) {
                isAnimating = false;
                if (editListener != null) {
                    editListener.onScaleChanged(maxScale, (float) viewHeight / viewWidth);
                }
                super.onAnimationEnd(animation);
            }
        });
        animator.setDuration(500);
        animator.start();
    }

    private void applyMoveAndScale(MoveBean mb) {
        // The grid is forced on during the flight and faded by the interpolated scale.
        showGrid = true;
        applyAlpha(mb.scale);
        float traX = mb.x - getMatrixTraX();
        float traY = mb.y - getMatrixTraY();
        matrix.postTranslate(traX, traY);

        float scale = mb.scale / getMatrixScaleY();
        matrix.postScale(scale, scale, mb.x * scale, mb.y * scale);
        invalidate();
    }

    /**
     * Read one entry of matrix through the shared matrixFloat buffer; X and Y scale stay equal
     * because every postScale here is uniform.
     */
    private float getMatrixScaleY() {
        matrix.getValues(matrixFloat);
        return matrixFloat[Matrix.MSCALE_Y];
    }

    private float getMatrixScaleX() {
        matrix.getValues(matrixFloat);
        return matrixFloat[Matrix.MSCALE_X];
    }

    private float getMatrixTraX() {
        matrix.getValues(matrixFloat);
        return matrixFloat[Matrix.MTRANS_X];
    }

    private float getMatrixTraY() {
        matrix.getValues(matrixFloat);
        return matrixFloat[Matrix.MTRANS_Y];
    }


    /**
     * Linear interpolation of translation and scale for ValueAnimator.ofObject, with x and y
     * truncated toward zero. Example: fraction 0.5 from x 0 to -101 gives -50.
     */
    public static final class MoveEvaluator implements TypeEvaluator {
        @Override
        public final Object evaluate(float fraction, Object startValue, Object endValue) {
            MoveBean start = (MoveBean) startValue;
            MoveBean end = (MoveBean) endValue;
            int x = (int) (start.x + fraction * (end.x - start.x));
            int y = (int) (start.y + fraction * (end.y - start.y));
            float scale = start.scale + fraction * (end.scale - start.scale);
            return new MoveBean(x, y, scale);
        }
    }

    /**
     * Makes num the number being painted. Its colors enter numBeans only the first time num is
     * seen; later calls change only drawNum and the hint. hintColor takes changeColor when
     * non-zero, else drawColor, at alpha 128.
     */
    public final void selectNumber(int num, int drawColor, int changeColor) {
        drawNum = num;
        if (numBeans.get(num) == null) {
            PixelBean bean = new PixelBean();
            bean.setNum(drawNum);
            bean.setDrawColor(drawColor);
            bean.setChangeColor(changeColor);
            numBeans.put(num, bean);
        }

        if (changeColor != 0) {
            drawColor = changeColor;
        }

        hintColor = Color.argb(128, Color.red(drawColor), Color.green(drawColor), Color.blue(drawColor));
    }

    public int getDrawNum() {
        return drawNum;
    }

    /**
     * Returns true when pixels were edited and at least one numbered pixel is drawn correctly.
     */
    public final boolean hasDrawnPixels() {
        if (pixels == null) {
            return false;
        }
        boolean noneDrawn = true;
        for (PixelBean[] row : pixels) {
            for (PixelBean pixelValue : row) {
                if (pixelValue != null && pixelValue.isNeedDraw() && pixelValue.isDrawTrue() && pixelValue.getNum() > 0) {
                    noneDrawn = false;
                }
            }
        }

        return hasEdits && !noneDrawn;
    }

    public void setHasEdits(boolean hasEdits) {
        this.hasEdits = hasEdits;
    }

    /**
     * Must be set before setPixelData, where the snapshot and, through createBitmaps, the bitmap
     * set are chosen by mode.
     */
    public void setEditMode(int mode) {
        this.editMode = mode;
    }

    /**
     * Installs the grid. In draw mode it builds snapshotPixels from new PixelBean objects
     * constructed from each cell, as the base for restoreState. A null drawPoints starts an empty
     * fill history; a supplied list is used as is and appended to later. Bitmaps are created here,
     * so the first call fixes their size.
     */
    public final void setPixelData(PixelBean[][] pixels, List<Point> drawPoints) {
        this.pixels = pixels;
        if (editMode == MODE_DRAW) {
            // Snapshot rows all take the first row's length.
            snapshotPixels = new PixelBean[pixels.length][pixels[0].length];
            for (int i = 0; i < this.pixels.length; i++) {
                for (int j = 0; j < this.pixels[i].length; j++) {
                    if (this.pixels[i][j] == null) {
                        snapshotPixels[i][j] = null;
                    } else {
                        snapshotPixels[i][j] = new PixelBean(this.pixels[i][j]);
                    }
                }
            }
        }

        if (drawPoints == null) {
            alreadyDrawPoints = new ArrayList<>();
        } else {
            alreadyDrawPoints = drawPoints;
        }

        createBitmaps();
        invalidate();
    }

    /**
     * Moves the newest record to redoList and rebuilds the cells from the snapshot plus the
     * remaining records. Each record entry matches one point fillBean appended, so the record's
     * size is trimmed from the end of alreadyDrawPoints.
     */
    public final void undo() {
        if (undoList.size() <= 0) {
            return;
        }

        List<RecordedPixelBean> recordedPixelBeen = undoList.get(undoList.size() - 1);

        int alSize = alreadyDrawPoints.size();
        // Example: with 10 points and a 3-entry record, indices 9, 8 and 7 are removed.
        for (int i = alSize - 1; i > alSize - recordedPixelBeen.size() - 1; --i) {
            alreadyDrawPoints.remove(i);
        }

        redoList.add(recordedPixelBeen);
        undoList.remove(recordedPixelBeen);
        restoreState();
        updateProgress();
    }

    /**
     * Appends the record's cells back to alreadyDrawPoints as (row, column), returns the record to
     * undoList and rebuilds.
     */
    public final void redo() {
        if (redoList.size() <= 0) {
            return;
        }

        List<RecordedPixelBean> recordedPixelBeen = redoList.get(redoList.size() - 1);
        for (RecordedPixelBean rpb : recordedPixelBeen) {
            Point point = new Point(rpb.getX(), rpb.getY());
            alreadyDrawPoints.add(point);
        }

        undoList.add(recordedPixelBeen);
        redoList.remove(recordedPixelBeen);
        restoreState();
        updateProgress();
    }

    // Rebuilds the pixels from the snapshot and replays every recorded stroke still in the undo list.
    private void restoreState() {
        for (int i = 0; i < snapshotPixels.length; i++) {
            for (int j = 0; j < snapshotPixels[i].length; j++) {
                PixelBean pb = snapshotPixels[i][j];
                if (pb == null) {
                    pixels[i][j] = null;
                } else {
                    pixels[i][j] = new PixelBean(pb);
                }

                // Every non-null snapshot cell, drawn or not, puts its changed or draw color into
                // drawBitmap.
                if (pb != null) {
                    hasEdits = true;
                    if (pb.getChangeColor() != 0) {
                        drawBitmap.setPixel(j, i, pb.getChangeColor());
                    } else {
                        drawBitmap.setPixel(j, i, pb.getDrawColor());
                    }
                }
            }
        }

        // Records are replayed oldest first, so a cell changed by several strokes ends with the
        // latest; getX is the row and getY the column.
        for (List<RecordedPixelBean> records : undoList) {
            for (RecordedPixelBean rpb : records) {
                if (rpb == null){
                    continue;
                }
                if (rpb.getPixelBean() == null){
                    continue;
                }
                hasEdits = true;
                pixels[rpb.getX()][rpb.getY()] = new PixelBean(rpb.getPixelBean());
                if (rpb.getPixelBean().getChangeColor() != 0) {
                    drawBitmap.setPixel(rpb.getY(), rpb.getX(), rpb.getPixelBean().getChangeColor());
                } else {
                    drawBitmap.setPixel(rpb.getY(), rpb.getX(), rpb.getPixelBean().getDrawColor());
                }
            }
        }

        invalidate();
        notifyHistoryState();
    }

    /**
     * Reports whether each stack has entries; called after a committed gesture and after each
     * rebuild.
     */
    private void notifyHistoryState() {
        if (editListener == null){
            return;
        }

        boolean canUndo = undoList != null && undoList.size() > 0;
        editListener.onUndoStateChanged(canUndo);

        boolean canRedo = redoList != null && redoList.size() > 0;
        editListener.onRedoStateChanged(canRedo);
    }

    /**
     * Writes the finished picture into toDraw and returns it; toDraw must be at least as large as
     * the grid. Draw mode rebuilds it like restoreState, snapshot first and then undo records in
     * order. Pixel mode paints only the cells in alreadyDrawPoints that are drawn correctly.
     */
    public final Bitmap drawResult(Bitmap toDraw) {
        if (editMode == MODE_DRAW) {
            for (int i = 0; i < snapshotPixels.length; ++i) {
                for (int j = 0; j < snapshotPixels[i].length; ++j) {
                    PixelBean pb = snapshotPixels[i][j];
                    if (pb == null) {
                        continue;
                    }

                    if (pb.getChangeColor() != 0) {
                        toDraw.setPixel(j, i, pb.getChangeColor());
                    } else {
                        toDraw.setPixel(j, i, pb.getDrawColor());
                    }
                }
            }

            for (List<RecordedPixelBean> records : undoList) {
                for (RecordedPixelBean rpb : records) {
                    if (rpb == null){
                        continue;
                    }
                    if (rpb.getPixelBean() == null){
                        continue;
                    }
                    if (rpb.getPixelBean().getChangeColor() != 0) {
                        toDraw.setPixel(rpb.getY(), rpb.getX(), rpb.getPixelBean().getChangeColor());
                    } else {
                        toDraw.setPixel(rpb.getY(), rpb.getX(), rpb.getPixelBean().getDrawColor());
                    }
                }
            }

            return toDraw;
        } else {
            for (int i = 0; i < alreadyDrawPoints.size(); i++) {
                Point point = alreadyDrawPoints.get(i);
                int y = point.y;
                int x = point.x;

                // Points are clamped into the grid rather than skipped.
                int col = Math.min(Math.max(0, y), pixels[0].length - 1);
                int row = Math.min(Math.max(0, x), pixels.length - 1);

                PixelBean pb = pixels[row][col];
                if (pb == null) {
                    continue;
                }

                if (pb.isDrawTrue()) {
                    if (pb.getChangeColor() != 0) {
                        toDraw.setPixel(col, row, pb.getChangeColor());
                    } else {
                        toDraw.setPixel(col, row, pb.getDrawColor());
                    }
                }
            }

            return toDraw;
        }
    }


    /**
     * Paints the first share of alreadyDrawPoints in fill order, so successive frames replay the
     * painting. range is curFrame/frameCount of the list, truncated: frame 5 of 10 over 200 points
     * paints 100. Returns null without points or pixels and throws when curFrame exceeds
     * frameCount.
     */
    public final Bitmap drawFrame(Bitmap toDraw, int curFrame, int frameCount) {
        if (alreadyDrawPoints == null) {
            return null;
        }

        if (pixels == null) {
            return null;
        }

        if (curFrame > frameCount) {
            throw new IllegalArgumentException("curFrame must be not larger than " + "frameCount");
        }

        int range = (int) ((float) curFrame * alreadyDrawPoints.size() / frameCount);


        for (int i = 0; i < range; ++i) {
            Point point = alreadyDrawPoints.get(i);
            int y = point.y;
            int x = point.x;

            int col = Math.min(Math.max(0, y), pixels[0].length - 1);
            int row = Math.min(Math.max(0, x), pixels.length - 1);

            PixelBean pb = pixels[row][col];
            if (pb == null) {
                continue;
            }

            if (pb.isDrawTrue()) {
                if (pb.getChangeColor() != 0) {
                    toDraw.setPixel(col, row, pb.getChangeColor());
                } else {
                    toDraw.setPixel(col, row, pb.getDrawColor());
                }
            }
        }

        return toDraw;
    }

    /**
     * Flies to a cell of num at maxScale: the first pass looks for one not yet drawn, the second
     * accepts any, each scanning rows top to bottom and columns left to right. A second call while
     * scrollPending pulses instead. The cell corner is mapped through baseMatrix and the
     * translation chosen to center it at maxScale, then clamped so the content still covers the
     * view.
     */
    public final void zoomToNum(int num) {
        if (pixels == null) {
            return;
        }

        if (scrollPending) {
            pulseScale();
            return;
        }

        // Here w walks rows and h walks columns.
        for (int w = 0; w < pixels.length; ++w) {
            for (int h = 0; h < pixels[0].length; ++h) {
                PixelBean pb = pixels[w][h];
                if (pb == null) {
                    continue;
                }
                boolean hasNum = pb.getNum() == num;
                boolean isDrawn= pb.isDrawTrue();
                if (hasNum && !isDrawn) {
                    lastPoint.set(w,h);
                    scrollPending = true;
                    MoveBean start = new MoveBean();
                    start.x = (int) getMatrixTraX();
                    start.y = (int) getMatrixTraY();
                    start.scale = getMatrixScaleY();

                    cellPoint[0] = h;
                    cellPoint[1] = w;

                    sizeArr[0] = pixels[0].length;
                    sizeArr[1] = pixels.length;
                    baseMatrix.mapPoints(cellPoint);
                    baseMatrix.mapPoints(sizeArr);
                    MoveBean end = new MoveBean();
                    // Example: baseMatrix scale 10 with left 90 maps column 45 to x 540; with
                    // maxScale 12 and a 1080px view, end.x = -6480 + 540 = -5940, inside the bound
                    // -(990*12) + 1080 = -10800.
                    end.x = (int) (-cellPoint[0] * maxScale + viewWidth / 2);
                    end.y = (int) (-cellPoint[1] * maxScale + viewHeight / 2);

                    if (end.x > 0) {
                        end.x = 0;
                    } else if (end.x < (-sizeArr[0] * maxScale + viewWidth)) {
                        end.x = (int) ((-sizeArr[0] * maxScale + viewWidth));
                    }

                    if (end.y > 0) {
                        end.y = 0;
                    } else if (end.y < (-sizeArr[1] * maxScale + viewHeight)) {
                        end.y = (int) ((-sizeArr[1] * maxScale + viewHeight));
                    }
                    end.scale = maxScale;
                    animateMoveAndScale(start, end);

                    // onScrollEnd fires as soon as the flight starts, not when it ends.
                    invalidate();
                    if (editListener != null){
                        editListener.onScrollEnd();
                    }

                    return;
                }
            }
        }

        // Fallback when every cell of num is drawn: the same flight to the first cell carrying
        // num.
        for (int w = 0; w < pixels.length; ++w) {
            for (int h = 0; h < pixels[0].length; ++h) {
                PixelBean pb = pixels[w][h];
                if (pb == null) {
                    continue;
                }
                if (pb.getNum() == num) {
                    lastPoint.set(w,h);
                    scrollPending = true;
                    MoveBean start = new MoveBean();
                    start.x = (int) getMatrixTraX();
                    start.y = (int) getMatrixTraY();
                    start.scale = getMatrixScaleY();

                    cellPoint[0] = h;
                    cellPoint[1] = w;

                    sizeArr[0] = pixels[0].length;
                    sizeArr[1] = pixels.length;
                    baseMatrix.mapPoints(cellPoint);
                    baseMatrix.mapPoints(sizeArr);
                    MoveBean end = new MoveBean();
                    end.x = (int) (-cellPoint[0] * maxScale + viewWidth / 2);
                    end.y = (int) (-cellPoint[1] * maxScale + viewHeight / 2);

                    if (end.x > 0) {
                        end.x = 0;
                    } else if (end.x < (-sizeArr[0] * maxScale + viewWidth)) {
                        end.x = (int) ((-sizeArr[0] * maxScale + viewWidth));
                    }

                    if (end.y > 0) {
                        end.y = 0;
                    } else if (end.y < (-sizeArr[1] * maxScale + viewHeight)) {
                        end.y = (int) ((-sizeArr[1] * maxScale + viewHeight));
                    }
                    end.scale = maxScale;
                    animateMoveAndScale(start, end);
                    invalidate();
                    if (editListener != null){
                        editListener.onScrollEnd();
                    }
                    return;
                }
            }
        }
    }

    /**
     * Pixel mode only. Undrawn cells of the previous number are cleared from highlightBitmap and
     * undrawn cells of num get their select color; repeating the current number does nothing.
     */
    public final void highlightNum(int num) {
        if (editMode == MODE_DRAW) {
            return;
        }

        if (selectedNum == num) {
            return;
        }

        if (pixels == null) {
            return;
        }

        for (int w = 0; w < pixels.length; ++w) {
            for (int h = 0; h < pixels[w].length; ++h) {
                PixelBean pb = pixels[w][h];
                if (pb == null) {
                    continue;
                }

                if (pb.isNeedDraw() && !pb.isDrawTrue()) {
                    int numTmp = pb.getNum();
                    if (numTmp == selectedNum) {
                        highlightBitmap.setPixel(h, w, Color.TRANSPARENT);
                    } else if (numTmp == num) {
                        highlightBitmap.setPixel(h, w, pb.getSelectColor());
                    }
                }
            }
        }

        selectedNum = num;
        invalidate();
    }

    /**
     * Recolors num wherever its color is kept: numBeans, which must already hold num, the hint
     * color, live cells, the snapshot and every undo record, so restoreState and drawResult
     * reproduce the new color. drawBitmap is updated for correctly drawn cells, and for every cell
     * of num in draw mode.
     */
    public final void changeColor(int num, int color) {
        if (pixels == null) {
            return;
        }
        numBeans.get(num).setChangeColor(color);
        hintColor = Color.argb(128, Color.red(color), Color.green(color), Color.blue(color));

        int w;
        for (w = 0; w < pixels.length; ++w) {
            for (int h = 0; h < pixels[w].length; ++h) {
                PixelBean pb = pixels[w][h];
                if (pb == null) {
                    continue;
                }
                if (pb.getNum() == num) {
                    pb.setChangeColor(color);
                    if (pb.isDrawTrue() || editMode == MODE_DRAW) {
                        drawBitmap.setPixel(h, w, pb.getChangeColor());
                    }
                }
            }
        }

        if (snapshotPixels != null) {
            for (w = 0; w < snapshotPixels.length; ++w) {
                for (int h = 0; h < snapshotPixels[w].length; ++h) {
                    PixelBean pb = snapshotPixels[w][h];
                    if (pb == null) {
                        continue;
                    }
                    if (pb.getNum() == num) {
                        pb.setChangeColor(color);
                    }
                }
            }
        }

        if (undoList != null) {
            for (List<RecordedPixelBean> records : undoList) {
                for (RecordedPixelBean rpb : records) {
                    if (rpb == null){
                        continue;
                    }
                    if (rpb.getPixelBean() == null){
                        continue;
                    }
                    if (rpb.getPixelBean().getNum() == num) {
                        rpb.getPixelBean().setChangeColor(color);
                    }
                }
            }
        }

        invalidate();
    }

    /**
     * Drops the changed color of num. In pixel mode live cells lose it too, drawn ones are
     * repainted in their draw color, and the reported color is the draw color of the last matching
     * cell scanned, 0 if none. In draw mode only numBeans is reset and its draw color reported.
     */
    public final void resetColor(int num) {
        if (pixels == null) {
            return;
        }

        numBeans.get(num).setChangeColor(0);
        int color = 0;
        if (editMode == MODE_PIXEL) {
            for (int w = 0; w < pixels.length; ++w) {
                for (int h = 0; h < pixels[w].length; ++h) {
                    PixelBean pb = pixels[w][h];
                    if (pb == null) {
                        continue;
                    }

                    if (pb.getNum() == num) {
                        pb.setChangeColor(0);
                        color = pb.getDrawColor();
                        if (pb.isDrawTrue() || editMode == MODE_DRAW) {
                            drawBitmap.setPixel(h, w, pb.getDrawColor());
                            hintColor = Color.argb(128, Color.red(color), Color.green(color), Color.blue(color));
                        }
                    }
                }
            }
        } else {
            color = (numBeans.get(num)).getDrawColor();
        }
        invalidate();
        if (colorListener != null) {
            colorListener.onColorChanged(color);
        }
    }

    /**
     * Fills only from a drawable cell and only when a listener exists and allows editing; the
     * region is the connected cells sharing the touched cell's number, whatever drawNum is.
     * touchCell.y is passed as the column and touchCell.x as the row.
     */
    private void floodAtTouch(MotionEvent event) {
        PixelBean bean = findBean(event, touchCell);
        if (bean == null) {
            return;
        }

        boolean changed = false;
        if (bean.isNeedDraw() && editListener != null && editListener.canEdit()) {
            changed = true;
            floodFill(pixels, pixels[0].length, pixels.length, bean.getNum(), touchCell.y, touchCell.x);
        }

        if (changed) {
            updateProgress();
        }
    }

    // Fills every undrawn pixel inside a roughly circular area of boomRadius around the touched cell.
    private void paintAtTouch(MotionEvent e) {
        PixelBean bean = findBean(e, touchCell);
        if (bean == null) {
            return;
        }

        if (!bean.isNeedDraw()) {
            return;
        }

        // A null listener does not block area fills, unlike flood fills.
        if (editListener != null && !editListener.canPaint()) {
            return;
        }


        boolean changed = false;
        // Row offsets run 0, -1, 1, -2, 2 out to plus or minus boomRadius, and column offsets
        // likewise out to plus or minus boomWidth. boomWidth is floor(sqrt(r(r+1) - row squared));
        // r = 4 gives 4 for rows 0 to 2 away, 3 for 3 away and 2 for 4 away.
        for (int w = 0; w <= (boomRadius << 1); ++w) {
            int row;
            if (w % 2 == 1) {
                row = (int) (-Math.ceil((w / 2f)));
            } else {
                row = (w / 2);
            }

            int boomWidth = (int) Math.sqrt(boomRadius * (boomRadius + 1) - Math.abs(row * row));

            for (int h = 0; h <= (boomWidth << 1); ++h) {
                int col;
                if (h % 2 == 1) {
                    col = (int) (-Math.ceil(h / 2f));
                } else {
                    col = (h / 2);
                }

                // Offsets falling outside the grid are skipped.
                if ((touchCell.x + row) >= 0
                        && (touchCell.x + row) <= pixels.length - 1
                        && (touchCell.y + col) >= 0
                        && (touchCell.y + col) <= pixels[0].length - 1
                        ) {
                    PixelBean pb = pixels[touchCell.x + row][touchCell.y + col];
                    if (pb != null && pb.isNeedDraw() && !pb.isDrawTrue()) {
                        pb.setAlreadyDraw(true);
                        pb.setDrawTrue(true);
                        Point point = new Point(touchCell.x + row, touchCell.y + col);
                        alreadyDrawPoints.add(point);

                        markPixel(point, pb);

                        changed = true;
                    }
                }
            }
        }

        invalidate();

        if (changed) {
            updateProgress();
        }
    }

    /**
     * Recounts from scratch per number: cells to draw, and cells drawn correctly, where numbers 0
     * and below never count as drawn. A number's ratio is reported only when it differs from the
     * stored one, so a first ratio of 0 is not reported; the overall ratio compares against
     * completeProgress.
     */
    private void updateProgress() {
        drawCountByNum.clear();
        pixelCountByNum.clear();

        for (PixelBean[] pixelValue : pixels) {
            for (PixelBean pb : pixelValue) {
                if (pb != null) {
                    if (!pb.isNeedDraw()) {
                        continue;
                    }

                    if (pb.isDrawTrue() && pb.getNum() > 0) {
                        int count = drawCountByNum.get(pb.getNum()) + 1;
                        drawCountByNum.put(pb.getNum(), count);
                    }

                    int count = pixelCountByNum.get(pb.getNum()) + 1;
                    pixelCountByNum.put(pb.getNum(), count);
                }
            }
        }

        int drawCount = 0;
        int pixelCount = 0;
        for (int i = 0; i < pixelCountByNum.size(); i++) {
            int num = pixelCountByNum.keyAt(i);
            int numDrawCount = drawCountByNum.get(num);
            int numPixelCount = pixelCountByNum.get(num);

            drawCount += numDrawCount;
            pixelCount += numPixelCount;

            // Example: 4 of 10 cells of number 3 drawn gives 0.4.
            float newPercent = numDrawCount / (float) numPixelCount;
            float prePercent = progressByNum.get(num) == null ? 0 : progressByNum.get(num);
            if (prePercent != newPercent) {
                progressByNum.put(num, newPercent);

                if (progressListener != null) {
                    progressListener.onNumProgress(num, newPercent);
                }
            }
        }

        float newPercent = drawCount / (float) pixelCount;
        if (completeProgress != newPercent) {
            completeProgress = newPercent;
            if (progressListener != null) {
                progressListener.onCompleteProgress(newPercent);
            }
        }
    }

    /**
     * Builds a report from the counts of the last updateProgress without recounting; with no
     * counts yet the overall ratio is 0/0 in float, which is NaN.
     */
    public TemplateProgressBean getTemplateProgress() {
        TemplateProgressBean progressBean = new TemplateProgressBean();
        List<TemplateProgressBean.NumProgress> numProgresses = new ArrayList<>();

        int pixelCount = 0;
        int drawCount = 0;
        for (int i = 0; i < pixelCountByNum.size(); i++) {
            TemplateProgressBean.NumProgress progress = new TemplateProgressBean.NumProgress();

            int num = pixelCountByNum.keyAt(i);
            int numDrawCount = drawCountByNum.get(num);
            int numPixelCount = pixelCountByNum.get(num);

            drawCount += numDrawCount;
            pixelCount += numPixelCount;

            progress.setNum(num);
            progress.setDrawCount(numDrawCount);
            progress.setCount(numPixelCount);
            progress.setCompleteProgress(numDrawCount / (float) numPixelCount);
            numProgresses.add(progress);
        }

        progressBean.setNumProgresses(numProgresses);
        progressBean.setPixelCount(pixelCount);
        progressBean.setDrawCount(drawCount);
        progressBean.setCompleteProgress(drawCount / (float) pixelCount);
        return progressBean;
    }

    public void setBoomRadius(int boomRadius) {
        this.boomRadius = boomRadius;
    }

    public Bitmap getBgBitmap() {
        return bgBitmap;
    }

    public Bitmap getDrawBitmap() {
        return drawBitmap;
    }

    public PixelBean[][] getPixels() {
        return pixels;
    }

    public List<Point> getAlreadyDrawTruePoint() {
        return alreadyDrawPoints;
    }

    public void setOnHitCallback(OnHitCallback l) {
        this.editListener = l;
    }

    public void setProgressChangeListener(ProgressChangeListener listener) {
        this.progressListener = listener;
    }

    public void setColorListener(ColorListener listener){
        this.colorListener = listener;
    }

    /**
     * A mode change also ends any pending zoomToNum target.
     */
    public void setTouchMode(int mode) {
        scrollPending = false;
        touchMode = mode;
    }

    /**
     * Seed stack for floodFill, whose points hold (column, row), the reverse of alreadyDrawPoints;
     * hasFloodBeans lists the cells filled in the current run so none is filled twice.
     */
    private Stack<Point> floodPoints = new Stack<>();
    private List<PixelBean> hasFloodBeans = new ArrayList<>();

    // Scanline flood fill over connected pixels that share the given number.
    private void floodFill(PixelBean[][] pb, int width, int height, int num, int startx, int starty) {
        this.hasFloodBeans.clear();
        this.floodPoints.push(new Point(startx, starty));

        while (!this.floodPoints.isEmpty()) {
            Point p = this.floodPoints.pop();
            // Each seed is extended left, itself included, and right, then the rows above and
            // below are scanned over that span for new seeds. Example: a seed at column 5 filling
            // 5, 4, 3 leftward and 6, 7 rightward gives preLeft 3, left 3 and right 2 + 5 = 7.
            int preLeft = fillLeft(pb, num, p.x, p.y);
            int left = p.x - preLeft + 1;
            int right = fillRight(pb, num, width, p.x + 1, p.y) + p.x;
            if (p.y - 1 >= 0) {
                markSeeds(pb, num, p.y - 1, left, right);
            }
            if (p.y + 1 < height) {
                markSeeds(pb, num, p.y + 1, left, right);
            }
        }

        invalidate();
    }

    /**
     * Fills consecutive matching cells from startx toward the right edge, stopping at the first
     * null, non-drawable, differently numbered or already filled cell, and returns how many it
     * filled. Filled cells are marked correct, painted and appended as (row, column); contains on
     * the list is a linear search.
     */
    private int fillRight(PixelBean[][] pixelValues, int num, int width, int startx, int starty) {
        int count = 0;

        for (int xIndex = startx; xIndex < width; ++xIndex) {
            PixelBean pb = pixelValues[starty][xIndex];
            if (pb != null && pb.isNeedDraw() && pb.getNum() == num && !this.hasFloodBeans.contains(pb)) {
                this.hasFloodBeans.add(pb);
                pb.setAlreadyDraw(true);
                pb.setDrawTrue(true);
                Point point = new Point(starty, xIndex);
                markPixel(point, pb);
                alreadyDrawPoints.add(point);
                ++count;
            } else {
                return count;
            }
        }

        return count;
    }

    /**
     * Mirror of fillRight walking left from startx inclusive; its count includes the seed, which
     * floodFill uses to find the span's left end.
     */
    private int fillLeft(PixelBean[][] pb, int num, int startx, int starty) {
        int count = 0;

        for (int xIndex = startx; xIndex >= 0; --xIndex) {
            PixelBean pBean = pb[starty][xIndex];
            if (pBean != null && pBean.isNeedDraw() && pBean.getNum() == num && !this.hasFloodBeans.contains(pBean)) {
                this.hasFloodBeans.add(pBean);
                pBean.setAlreadyDraw(true);
                pBean.setDrawTrue(true);
                Point point = new Point(starty, xIndex);
                markPixel(point, pBean);

                alreadyDrawPoints.add(point);

                ++count;
            } else {
                return count;
            }
        }

        return count;
    }

    // Pushes one seed point per run of fillable pixels in the given row between left and right.
    private void markSeeds(PixelBean[][] pb, int num, int yIndex, int left, int right) {
        boolean pushed = false;
        // Scans right to left; pushed resets at each blocking cell, so each separate run gets one
        // seed at its rightmost cell.
        for (; right >= left; --right) {
            PixelBean pBean = pb[yIndex][right];
            if (pBean != null && pBean.isNeedDraw() && pBean.getNum() == num && !this.hasFloodBeans.contains(pBean)) {
                if (!pushed) {
                    this.floodPoints.push(new Point(right, yIndex));
                    pushed = true;
                }
            } else {
                pushed = false;
            }
        }
    }

    /**
     * Receives ratios of correctly drawn cells to cells to draw, per number and for the whole
     * grid, from updateProgress.
     */
    public static interface ProgressChangeListener {
        void onNumProgress(int num, float progress);

        void onCompleteProgress(float progress);
    }

    /**
     * onReady follows the first frame drawn with a bitmap; onColorChanged reports the color
     * resetColor fell back to.
     */
    public interface ColorListener {
        void onReady();

        void onColorChanged(int color);
    }

    /**
     * Host hooks: canEdit gates flood fills, canPaint gates area fills, onScrollEnd follows the
     * start of a zoomToNum flight, onMoveEnd answers zoomToLevel, and the undo and redo callbacks
     * report whether each stack has entries.
     */
    public static interface OnHitCallback {
        void onEditStart();

        void onScaleChanged(float scale, float aspectRatio);

        void onPixelFilled(MotionEvent event, float scale, int color);

        void onUndoStateChanged(boolean canUndo);

        void onRedoStateChanged(boolean canRedo);

        boolean canEdit();

        boolean canPaint();

        void onScrollEnd();

        void onMoveEnd();
    }
}
