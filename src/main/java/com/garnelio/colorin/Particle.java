package com.garnelio.colorin;

import android.graphics.PointF;

/**
 * One square of a BoomAnimationView burst. angle is its direction in degrees and scale its
 * distance from start; the burst is drawn relative to end.
 */
public class Particle {
    public int size;
    public int color;
    public int alpha = 255;
    public int angle;
    public float scale;
    public PointF start;
    public PointF end;

    public Particle(int size, int color, int angle, PointF start, PointF end) {
        this.size = size;
        this.color = color;
        this.angle = angle;
        this.start = start;
        this.end = end;
    }
}
