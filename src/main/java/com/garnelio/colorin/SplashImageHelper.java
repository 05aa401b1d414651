package com.garnelio.colorin;

import android.view.View;
import android.widget.ImageView;

/**
 * Fills and styles the splash picture of WelcomeActivity.
 */
public final class SplashImageHelper {

    /**
     * Keeps the picture the layout gives; without one, shows the app icon.
     */
    public static void loadSplashImage(ImageView view) {
        int icon = view.getContext().getApplicationInfo().icon;
        if (view.getDrawable() == null && icon != 0) {
            view.setImageResource(icon);
        }
    }

    /**
     * Shows the picture whole and uncropped, over a hidden status bar.
     */
    public static void applySplashStyle(ImageView view) {
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
