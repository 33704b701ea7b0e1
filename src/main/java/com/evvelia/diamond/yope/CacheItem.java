/*
 * Holds one track's cache record as plain public fields. copy makes a separate instance with every
 * field, including the merge time, so a caller can change the copy without touching the original.
 */
package com.evvelia.diamond.yope;

/**
 * One entry of the audio cache: the state of a track's download and playback, whether its
 * downloaded file is kept (pinned), and that file's name inside the cache directory.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * Every empty() call returns this one instance, so it must not be changed; copy() it before
     * editing.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean pinned;
    public String fileName = "";
    public int fileSize;
    /** When the entry last changed, in ms; the newer of two entries wins a merge. */
    long changed;

    public static CacheItem empty() {
        return EMPTY;
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.pinned = pinned;
        item.fileName = fileName;
        item.fileSize = fileSize;
        item.changed = changed;
        return item;
    }
}
