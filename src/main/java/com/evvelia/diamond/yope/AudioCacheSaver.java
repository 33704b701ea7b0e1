/*
 * Each intent names a registered map by FILENAME; the map is written to the file of that name
 * through AudioCacheFiles, and PREFIX plus the result is broadcast with the filename. The notice
 * is shown when a request arrives and removed after each write.
 */
package com.evvelia.diamond.yope;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map registered under the given name to the app's internal file of that
 * name, in the foreground, and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.evvelia.diamond.yope.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground starts before super queues the intent, so the process is kept while the write
        // is pending.
        AudioCacheFiles.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evvelia.diamond.yope.extra.FILENAME");
        String result = "SAVED";
        try {
            // A name with no registered map gives null, which write turns into an IOException and
            // an ERROR result.
            AudioCacheFiles.write(this, filename, AudioCacheService.getCache(filename));
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evvelia.diamond.yope.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Removes the notice after each write, whether it succeeded or not.
        stopForeground(true);
    }
}
