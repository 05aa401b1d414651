/*
 * A FrameLayout whose content slides vertically between two scroll offsets. At -curtainHeight the
 * content is shifted down by curtainHeight and opened is true; at 0 opened is false. Dragging
 * moves the content directly. On release it either toggles on a tap near its top edge or snaps to
 * the nearer end with a Scroller animation driven from computeScroll. While that animation runs,
 * touches are consumed and ignored, and the listener hears every scroll position and each state
 * change.
 */
package com.belribex.pixelstar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.garnelio.colorin.DensityUtil;
import com.garnelio.colorin.R;

public class CurtainLayout extends FrameLayout {
    private Context context;

    private Scroller scroller;

    private boolean scrolling;

    private int duration = 500;
    private int baseScrollY;
    private boolean moved;
    private int curtainHeight, scrollRange;
    private int downY, moveY, upY, deltaY, targetScrollY;

    private ViewChangeListener viewChangeListener;

    // 窗口状态
    public boolean opened = true;
    private boolean eventEnabled = true;

    // 初始化方法。scroller为弹性滑动类，并将baseScrollY初始化为最顶端
    private void initScroller() {
        scroller = new Scroller(context);
        // The layout starts opened, with the content shifted down by curtainHeight. The listener
        // is not set yet, so this first scrollTo reports to no one.
        baseScrollY = targetScrollY = -curtainHeight;
        scrollTo(0, -curtainHeight);
    }

    // 滚动到
    private void animateScroll(int startY, int dy, int duration) {
        scrolling = true;
        scroller.startScroll(0, startY, 0, dy, duration);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Each frame advances the Scroller, applies its position and asks for another frame. When
        // the Scroller finishes, scrolling is cleared and touches pass through again.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
            scrolling = true;
        } else {
            scrolling = false;
        }
        super.computeScroll();
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        if (viewChangeListener != null) {
            viewChangeListener.onScrollChanged(y);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        if (!eventEnabled) {
            return false;
        }
        // 当不在scrolling时，将滚动的进程交由Scroller对象
        if (!scrolling) {
            switch (evt.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    downY = (int) evt.getY();
                    // intercept event when curtain touched
                    return downY + baseScrollY >= 0;

                case MotionEvent.ACTION_MOVE:
                    moveY = (int) evt.getY();
                    deltaY = moveY - downY;
                    // Movement beyond 3dp marks the gesture as a drag, so the release is not
                    // treated as a tap.
                    if (Math.abs(deltaY) > DensityUtil.dp2px(context, 3)) {
                        moved = true;
                    }
                    // Dragging down by deltaY makes the offset more negative, pulling the content
                    // down; the result is clamped to [-curtainHeight, 0].
                    targetScrollY = baseScrollY - deltaY;
                    if (targetScrollY < -curtainHeight) {
                        targetScrollY = -curtainHeight;
                    }
                    if (targetScrollY > 0) {
                        targetScrollY = 0;
                    }
                    scrollTo(0, targetScrollY);
                    break;
                case MotionEvent.ACTION_UP:
                    upY = (int) evt.getY();
                    int dy;
                    if (!moved && isWithinRange(upY)) {
                        toggle();
                    } else {
                        // Snaps to the nearer end: with curtainHeight 600, an offset of -400 is
                        // below -300 and goes to -600, opened, while -200 goes to 0, closed.
                        if (targetScrollY < -curtainHeight / 2) {
                            // scroll to top
                            dy = -curtainHeight - targetScrollY;
                            targetScrollY = -curtainHeight;
                            opened = true;
                        } else {
                            // scroll to bottom
                            dy = 0 - getScrollY();
                            targetScrollY = 0;
                            opened = false;
                        }

                        if (viewChangeListener != null) {
                            viewChangeListener.onStateChanged(opened);
                        }
                        // baseScrollY stores the resting offset that the next drag is measured
                        // from.
                        baseScrollY = targetScrollY;
                        animateScroll(getScrollY(), dy, duration);
                        moved = false;
                    }
                    break;
            }
        }
        return true;
    }

    public CurtainLayout(Context context) {
        this(context, null);
    }

    public CurtainLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CurtainLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CurtainLayout);

        curtainHeight = a.getDimensionPixelSize(R.styleable.CurtainLayout_curtainHeight, 0);
        scrollRange = a.getDimensionPixelSize(R.styleable.CurtainLayout_curtainScrollRange, 0);

        a.recycle();

        initScroller();
    }



    public void setEventEnable(boolean enable) {
        this.eventEnabled = enable;
    }

    private boolean isWithinRange(int y) {
        // True when y falls within scrollRange pixels below the content's current top edge,
        // measured with the offset targetScrollY.
        int start = targetScrollY + y;
        int end = targetScrollY + y;
        return start >= 0 && end <= scrollRange;
    }

    public final void toggle() {
        int dy;
        // Animates from a fixed end rather than the current offset. When opened, it moves from
        // -curtainHeight to 0 and becomes closed; when closed, it moves from 0 to -curtainHeight.
        if (opened) {
            // scroll to bottom
            targetScrollY = 0;
            baseScrollY = targetScrollY;
            dy = curtainHeight;
            animateScroll(-curtainHeight, dy, duration);
        } else {
            // scroll to top
            targetScrollY = -curtainHeight;
            baseScrollY = targetScrollY;
            dy = -curtainHeight;
            animateScroll(0, dy, duration);
        }
        opened = !opened;
        if (viewChangeListener != null) {
            viewChangeListener.onStateChanged(opened);
        }
    }

    public void setViewChangeListener(ViewChangeListener viewChangeListener) {
        this.viewChangeListener = viewChangeListener;
    }

    // 窗帘状态与滚动位置变化的回调
    public interface ViewChangeListener {
        void onStateChanged(boolean open);

        void onScrollChanged(int scrollY);
    }
}
