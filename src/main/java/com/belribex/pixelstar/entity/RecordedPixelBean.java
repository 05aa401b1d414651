package com.belribex.pixelstar.entity;

/**
 * One cell of a recorded stroke: its row (x), its column (y) and a copy of the cell.
 */
public class RecordedPixelBean {
    private int x;
    private int y;
    private PixelBean pixelBean;

    public RecordedPixelBean(int x, int y, PixelBean pixelBean) {
        this.x = x;
        this.y = y;
        this.pixelBean = pixelBean;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public PixelBean getPixelBean() {
        return pixelBean;
    }
}
