/*
 * Answers both cache permissions with a constant true, so no caller path that depends on them is
 * ever switched off.
 */
package com.evvelia.diamond.yope;

/**
 * What the audio cache may do: keep downloaded files, and download tracks.
 */
public final class CachePolicy {
    private CachePolicy() {
    }

    public static boolean isFileCacheAllowed() {
        return true;
    }

    public static boolean isDownloadAllowed() {
        return true;
    }
}
