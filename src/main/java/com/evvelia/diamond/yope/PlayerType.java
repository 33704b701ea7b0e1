/*
 * There is a single value, so every player plays by streaming.
 */
package com.evvelia.diamond.yope;

/**
 * How a player plays its tracks: STREAM plays them from where they are.
 */
public enum PlayerType {
    STREAM
}
