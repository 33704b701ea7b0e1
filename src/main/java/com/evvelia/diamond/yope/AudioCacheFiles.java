/*
 * Disk helpers for the loader, saver and updater services. Files live in the app's private files
 * directory through getFileStreamPath. Maps read back get the cache service's default size as
 * their capacity. Writes go through a temporary file that is then renamed over the target.
 */
package com.evvelia.diamond.yope;

import android.app.Service;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * What the cache's loading and saving services share: the foreground notice, and reading and
 * writing a map's file.
 */
final class AudioCacheFiles {
    private AudioCacheFiles() {
    }

    static void startForeground(Service service) {
        // The notification goes out on the "audio_cache" channel under one fixed id, so all three
        // services share one ongoing notice. Each service calls this in onStartCommand and removes
        // the notice itself when it finishes.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
    }

    /**
     * The map in the app's internal file of that name; null when there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        if (!file.exists()) {
            // A missing file gives null instead of an exception, so the loader can report
            // FILE_NOT_FOUND apart from ERROR.
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            // Version and format errors from readFrom surface as IOException; the stream is closed
            // either way.
            return AudioCacheMap.readFrom(in, AudioCacheService.getDefaultCacheSize());
        }
    }

    /**
     * Writes through a temporary file, so a failed write leaves the old file as it was.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        if (map == null) {
            // An unregistered name arrives as a null map and becomes an IOException, so callers
            // report ERROR.
            throw new IOException("No audio cache is registered as " + filename);
        }
        File file = context.getFileStreamPath(filename);
        // For a file named cache.dat the data first goes to cache.dat.tmp beside it.
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            map.writeTo(out);
        }
        // The rename replaces the old file in one step; when it fails the temporary copy is
        // removed and the failure is thrown.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }
}
