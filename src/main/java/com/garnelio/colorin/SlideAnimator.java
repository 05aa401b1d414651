/*
 * Slides a view down into place and back up out of sight over 200 ms by setting its translationY
 * from its height and the animated ratio. show() and hide() cancel any running slide, set the
 * direction and restart. The visible field records the state that was last requested, not the
 * current progress of the slide.
 */
package com.garnelio.colorin;

import android.animation.ValueAnimator;
import android.view.View;

public final class SlideAnimator extends ValueAnimator {

    private View target;
    public boolean visible = true;


    public SlideAnimator(View target) {
        this.target = target;
        setDuration(200);
        addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float ratio = (float) animation.getAnimatedValue();
                // A zero height also hides the view, for example before layout has measured it.
                if (ratio == 0f || SlideAnimator.this.target.getHeight() == 0) {
                    SlideAnimator.this.target.setVisibility(View.INVISIBLE);
                } else {
                    SlideAnimator.this.target.setVisibility(View.VISIBLE);
                }
                // The offset is -height × (1 − ratio); with a height of 100, ratio 0.25 gives -75
                // and ratio 1 gives 0.
                SlideAnimator.this.target.setTranslationY(-SlideAnimator.this.target.getHeight() * (1f - ratio));
            }
        });
    }

    public final void show() {
        if (isStarted()) {
            cancel();
        }
        visible = true;
        setFloatValues(0f, 1f);
        start();
    }

    public final void hide() {
        if (isStarted()) {
            cancel();
        }
        // A view that is not currently VISIBLE is left alone, and visible keeps its old value.
        if (target.getVisibility() != View.VISIBLE) return;
        visible = false;
        setFloatValues(1f, 0f);
        start();
    }

}
