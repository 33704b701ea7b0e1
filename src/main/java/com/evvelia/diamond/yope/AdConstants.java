/*
 * DEFAULT_PRIORITY is zero; the private constructor blocks instances.
 */
package com.evvelia.diamond.yope;

/**
 * Stand-in for the ad service's constants.
 */
final class AdConstants {
    static final int DEFAULT_PRIORITY = 0;

    private AdConstants() {
    }
}
