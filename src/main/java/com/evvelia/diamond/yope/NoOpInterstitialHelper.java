/*
 * Interstitial helper whose overrides all do nothing: it needs no loading, preloads nothing, is
 * never loaded or showable, and each show attempt returns false at the shared default priority.
 */
package com.evvelia.diamond.yope;

import android.app.Activity;

public final class NoOpInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected boolean tryShow(Activity activity) {
        return false;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected boolean canShow(Activity activity) {
        return false;
    }

    @Override
    protected int getPriority() {
        return AdConstants.DEFAULT_PRIORITY;
    }

    @Override
    protected boolean needsLoading() {
        return false;
    }

    @Override
    protected void preload() {
    }
}
