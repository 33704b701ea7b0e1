/*
 * Interstitial helper that loads nothing and never shows an ad: each readiness check and show
 * attempt returns false, preloading does nothing, and it ranks at the shared default priority.
 */
package com.evvelia.diamond.yope;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {

    @Override
    protected boolean needsLoading() {
        return false;
    }

    @Override
    protected void preload() {
    }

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
    public String getNetworkName() {
        // Fixed network identifier, returned unchanged on every call.
        return "appbrain";
    }
}
