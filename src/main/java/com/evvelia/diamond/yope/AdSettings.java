/*
 * Holds the ad Position enum, whose only value is CONTENT.
 */
package com.evvelia.diamond.yope;

/**
 * Stand-in for the ad service's settings: where on a screen an ad would go.
 */
public final class AdSettings {
    public enum Position {
        CONTENT
    }

    private AdSettings() {
    }
}
