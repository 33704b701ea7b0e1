/*
 * Stateless helpers reading the current configuration, display metrics or the context's theme.
 * Each TypedArray is recycled in finally, so it is handed back even when a lookup throws.
 */
package com.evvelia.diamond.yope;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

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
        // Taking the shorter side gives the same result in both orientations: 1080x1920 and
        // 1920x1080 both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The colour a theme attribute names, such as colorPrimary; 0 if it names none.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * The resource a theme attribute refers to, such as the toolbar's theme; 0 if none.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false a reference stays unresolved, so data holds the referenced
        // resource id; a literal value gives 0.
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        // Views inflated with the wrapper get themeRes applied on top of the base context's theme.
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour, the colour drawn on its background.
     */
    public static int getForegroundColor(Context context) {
        TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            ColorStateList colors = values.getColorStateList(0);
            // The default colour is the state list's fallback for unmatched states; a missing
            // attribute gives a fixed colour instead.
            return colors != null ? colors.getDefaultColor() : 0xDFFFFFFF;
        } finally {
            values.recycle();
        }
    }

    /**
     * The primary colour dimmed by the theme's disabled alpha, for controls that are off.
     */
    public static int getSecondaryColor(Context context, int primaryColor) {
        TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        try {
            // The top byte is the alpha: full alpha 255 times the fallback 0.5 rounds 127.5 to
            // 128, giving 0x80 over the unchanged RGB.
            int alpha = Math.round((primaryColor >>> 24) * values.getFloat(0, 0.5f));
            return (alpha << 24) | (primaryColor & 0x00FFFFFF);
        } finally {
            values.recycle();
        }
    }
}
