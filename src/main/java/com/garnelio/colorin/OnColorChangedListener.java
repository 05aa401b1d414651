package com.garnelio.colorin;

/**
 * Called by the colour plate and the colour seek bar with their hsv values.
 */
public interface OnColorChangedListener {
    void onColorChanged(float[] hsv);
}
