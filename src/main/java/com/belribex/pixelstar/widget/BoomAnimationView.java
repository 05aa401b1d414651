/*
 * Draws short bursts of small squares that fly out from a point and fade. Each call to explode
 * builds five particles with random angles, starts a ValueAnimator for them and stores the pair in
 * animatorParticles. The animator's update listener moves and fades those particles and
 * invalidates, and onDraw paints every stored list. When an animator ends, its entry is removed.
 * The animating flag that gates drawing drops only once no burst is left, so several bursts can
 * overlap.
 */
package com.belribex.pixelstar.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.garnelio.colorin.Particle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class BoomAnimationView extends View {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Random random = new Random();
    private int particleCount, particleSize, duration, particleColor;
    private boolean animating = false;
    /**
     * Scratch point that onDraw reuses for every particle, so a frame allocates no new points.
     */
    private PointF tempPoint = new PointF();
    /**
     * Insertion-ordered map from each running animator to its particles, so bursts draw in the
     * order they started; explode adds entries and the end listener removes them.
     */
    private Map<ValueAnimator, List<Particle>> animatorParticles = new LinkedHashMap<>();

    public BoomAnimationView(Context context) {
        this(context, null);
    }

    public BoomAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(animating) {
            for(List<Particle> list : animatorParticles.values()) {
                canvas.save();
                int i = 0;
                for(Particle p : list) {
                    if(i == 0) {
                        // The canvas is shifted once per list, by the first particle's end point,
                        // so every particle in that burst is drawn relative to it; explode gives
                        // all particles of one burst the same centre, and restore undoes the shift
                        // before the next list.
                        canvas.translate(p.end.x, p.end.y);
                    }
                    if(p != null) {
                        paint.setColor(p.color);
                        paint.setAlpha(p.alpha);
                        computeParticlePosition(tempPoint, p);
                        canvas.drawRect(tempPoint.x - p.size / 2, tempPoint.y - p.size / 2,
                                tempPoint.x + p.size / 2, tempPoint.y + p.size / 2, paint);
                    }
                    i++;
                }
                canvas.restore();
            }
        }
    }

    public final void explode(float centerX, float centerY, final int particleSize, final int duration, int particleColor) {
        this.particleSize = particleSize;
        this.particleCount = 5;
        this.duration = duration;
        this.particleColor = particleColor;

        final List<Particle> particles;
        particles = createParticles(centerX, centerY);
        // The animator runs from 0 to the duration argument, but its run time is fixed at 400 ms
        // below. So duration sets how far particles travel in pixels, not how long they last.
        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, duration);
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                animating = true;
            }

            @Override
            public final void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animatorParticles.remove(valueAnimator);
                if(animatorParticles.isEmpty()) {
                    animating = false;
                }
            }

            @Override
            public final void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
            }
        });

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                for(Particle p : particles) {
                    // Alpha falls linearly from 255 to about 76 over the run: with duration 1000
                    // and value 500, (1 - 0.5 * 0.7) * 255 = 165.75, cast to 165; at value 1000 it
                    // is 76.
                    p.alpha = (int) ((1.0 - value / duration * 0.7) * 255.0);
                    // scale is the distance from the start point, so at the end of the run each
                    // particle is duration pixels out.
                    p.scale = value ;
                }
                invalidate();
            }
        });
        animatorParticles.put(valueAnimator, particles);
        valueAnimator.setDuration(400);
        valueAnimator.cancel();
        valueAnimator.start();
    }

    private List<Particle> createParticles(float centerX, float centerY) {
        List<Particle> particles = new ArrayList<>();
        for(int i = 0; i < particleCount; i++) {
            // Each particle gets the shared size and colour, a random whole angle from 0 to 359
            // degrees, a start point with x random in [0, particleSize) and y 0, and the burst
            // centre.
            particles.add(new Particle(particleSize,
                    particleColor,
                    random.nextInt(360),
                    new PointF(random.nextInt(particleSize), 0),
                    new PointF(centerX, centerY)));
        }
        return particles;
    }

    /**
     * Angle 0 moves a particle right and 90 moves it down, since canvas y grows downward; with
     * scale 10 and angle 90 the offset is about (0, 10).
     */
    private static void computeParticlePosition(PointF outPoint, Particle p) {
        // p.angle is in degrees, and 3.14/180 roughly converts it to radians.
        // scale is the distance from p.start.
        outPoint.x = (float)(p.start.x + p.scale * Math.cos(p.angle * 3.14 / 180));
        outPoint.y = (float)(p.start.y + p.scale * Math.sin(p.angle * 3.14 / 180));
    }
}
