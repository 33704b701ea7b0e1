/*
 * Runs in the foreground like the saver. It finds a map by registry, then by file, then makes a
 * new one. It records the key's file name, pins it and marks it DOWNLOADED, then writes the map
 * back under the same name. The broadcast returns the key, the path and the autoplay flag and
 * intent so the receiver can start playback.
 */
package com.evvelia.diamond.yope;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks a finished download in a cache file other than the active one. The map
 * registered under that name, or else the one in its file, gets the key pinned and downloaded at
 * the path, and is saved. Reports SAVED or ERROR with the key, path and autoplay extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.evvelia.diamond.yope.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.evvelia.diamond.yope.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheFiles.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "SAVED";
        try {
            // A map held in the registry is changed in place, so its live users see the update as
            // well as the file.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = AudioCacheFiles.read(this, filename);
            }
            if (map == null) {
                // With neither a registered map nor a file, a fresh map with the default capacity
                // is made and written as a new file.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // Only the path's file name is stored, so the path must point into the cache
            // directory.
            map.setFilePath(key, path);
            // Pinning keeps later trims from evicting the entry and deleting its file.
            map.setItemPinned(key, true);
            // Status is set last, so the status listener, if any, sees an entry that already has
            // its file and pin.
            map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheFiles.write(this, filename, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        broadcast.putExtra(EXTRA + "PATH", path);
        broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // The cast picks the Parcelable overload of putExtra for the generic result of
        // getParcelableExtra.
        broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (android.os.Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
