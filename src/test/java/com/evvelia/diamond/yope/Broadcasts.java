/*
 * Collects local broadcasts of the constructor's actions in arrival order, for tests to query by
 * action or poll while services run on other threads.
 */
package com.evvelia.diamond.yope;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the app's local broadcasts of the given actions. */
final class Broadcasts extends BroadcastReceiver {
    /**
     * Copy-on-write, so tests can iterate, stream or clear the list while onReceive appends to it.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Intents without categories match anyway; this also admits those that carry the default
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    boolean has(String action) {
        return last(action) != null;
    }

    Intent last(String action) {
        // Scans from the end, so the newest matching intent wins; null when none matched.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (action.equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        return null;
    }
}
