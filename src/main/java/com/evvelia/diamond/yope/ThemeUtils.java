package com.evvelia.diamond.yope;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen and theme lookups shared by the screens.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * Tablets: the screen's smallest width is at least 600 dp.
     */
    public static boolean isWideScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen's width in portrait, in pixels: the shorter side.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
