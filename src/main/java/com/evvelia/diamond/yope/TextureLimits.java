/*
 * Two mutable static fields shared across the app; any code can read or overwrite them.
 */
package com.evvelia.diamond.yope;

/**
 * The largest bitmap a hardware-accelerated canvas takes, recorded by MaxTextureSizeLinearLayout
 * on its first draw; 0 until then.
 */
public final class TextureLimits {
    public static int maxBitmapWidth;
    public static int maxBitmapHeight;

    private TextureLimits() {
    }
}
