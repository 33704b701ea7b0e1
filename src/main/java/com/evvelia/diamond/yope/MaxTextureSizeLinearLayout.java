/*
 * On its first hardware-accelerated draw, copies the Canvas's largest bitmap width and height into
 * TextureLimits.
 */
package com.evvelia.diamond.yope;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout derivative that captures the maximum bitmap size supported by a hardware-accelerated Canvas
 * on its first draw.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		// Turns drawing on so that onDraw runs at least once.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
			TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
			TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
		}
		// Drawing is turned off after the first pass whether or not the limits were captured.
		setWillNotDraw(true);
	}
}
