/*
 * Three tag strings, each empty rather than null when its tag is missing.
 */
package com.evvelia.diamond.yope;

/**
 * The tags read from a track.
 */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
}
