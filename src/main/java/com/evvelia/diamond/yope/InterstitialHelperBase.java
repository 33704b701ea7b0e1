/*
 * Declares the hooks an interstitial helper implements for loading, showing, readiness and
 * priority. It reports its network name as "none" unless a subclass overrides that.
 */
package com.evvelia.diamond.yope;

import android.app.Activity;

/**
 * Stand-in for the ad service's interstitial strategy: subclasses decide whether an ad loads and
 * shows; the network here is "none".
 */
public abstract class InterstitialHelperBase {
    protected abstract boolean needsLoading();

    protected abstract void preload();

    protected abstract boolean tryShow(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract boolean canShow(Activity activity);

    protected abstract int getPriority();

    public String getNetworkName() {
        return "none";
    }
}
