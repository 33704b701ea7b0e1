/*
 * Ad entry points that show nothing: load only hides the container it is given and ignores the
 * activity and position, a null container is skipped, and refresh does nothing.
 */
package com.evvelia.diamond.yope;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads and shows no ad. The ad container stays empty and hidden.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void load(Activity activity, LinearLayout container, AdSettings.Position position) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
