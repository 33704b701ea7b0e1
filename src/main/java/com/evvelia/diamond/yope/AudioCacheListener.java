/*
 * Callback type for status changes, used as AudioCacheMap's statusListener.
 */
package com.evvelia.diamond.yope;

/**
 * A party that follows the audio cache.
 */
public interface AudioCacheListener {
    /**
     * Told of every status change of a cache entry.
     */
    interface Listener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
