/*
 * Turns the stored player_type preference into a PlayerType, with STREAM whenever nothing usable
 * is stored.
 */
package com.evvelia.diamond.yope;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The listener's settings for players.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
