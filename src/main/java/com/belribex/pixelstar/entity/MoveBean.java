package com.belribex.pixelstar.entity;

/**
 * One step of a pan/zoom animation: the matrix translation and its scale.
 */
public class MoveBean {
    public int x;
    public int y;
    public float scale;

    public MoveBean() {}

    public MoveBean(int x, int y, float scale) {
        this.x = x;
        this.y = y;
        this.scale = scale;
    }
}
