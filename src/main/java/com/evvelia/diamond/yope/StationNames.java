/*
 * Gives every station id, -1 included, the app's name, and consumes no menu item.
 */
package com.evvelia.diamond.yope;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;

/**
 * The station's name as shown to listeners.
 */
public final class StationNames {
    private StationNames() {
    }

    /**
     * -1 is the default station, the app itself.
     */
    public static String getStationName(Context context, int stationId) {
        return context.getString(R.string.app_name);
    }

    /**
     * Station menu entries; the dashboard's menu has none, so every item is left to the caller.
     */
    public static boolean handleMenuItem(Activity activity, MenuItem item) {
        // False tells the Android menu system the item was not consumed here.
        return false;
    }
}
