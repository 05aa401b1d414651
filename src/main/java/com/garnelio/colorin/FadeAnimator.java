/*
 * Fades a view between hidden and 75% opacity over 250 ms. show() runs the animator forward and
 * hide() reverses it, and the shown flag turns repeated calls into no-ops. Visibility becomes
 * VISIBLE when a show starts and GONE when a hide ends.
 */
package com.garnelio.colorin;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;

public final class FadeAnimator extends ValueAnimator {

    private View target;
    private boolean shown = false;

    public FadeAnimator(View target) {
        this.target = target;
        setFloatValues(0f, 1f);
        setDuration(250);
        addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // Alpha tops out at 0.75; an animated value of 0.5 gives 0.375.
                FadeAnimator.this.target.setAlpha(0.75f * value);
            }
        });
        addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // shown flips only after start() or reverse() returns. A start callback delivered
                // inside start() therefore sees false and makes the view visible, while one
                // delivered inside reverse() still sees true and changes nothing.
                if (!shown) FadeAnimator.this.target.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (shown) {
                    FadeAnimator.this.target.setVisibility(View.VISIBLE);
                } else {
                    FadeAnimator.this.target.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    public final void show() {
        if (!shown) {
            start();
            shown = true;
        }
    }

    public final void hide() {
        if (shown) {
            reverse();
            shown = false;
        }
    }

}
