package com.garnelio.colorin;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Tap, long press and scroll on top of android.view.GestureDetector. onSingleTap comes on
 * ACTION_UP, before the view handles the same event.
 */
public class TouchGestureDetector {
    private GestureDetector detector;

    public TouchGestureDetector(Context context, final SimpleListener listener) {
        // A plain OnGestureListener, not a double-tap one, so quick taps in a row each count.
        detector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return listener.onSingleTap(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                listener.onLongPress(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return listener.onScroll(distanceX, distanceY);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    public static class SimpleListener {
        public boolean onSingleTap(MotionEvent event) {
            return false;
        }

        public void onLongPress(MotionEvent event) {
        }

        public boolean onScroll(float distanceX, float distanceY) {
            return false;
        }
    }
}
