/*
 * Handles one intent at a time on the IntentService worker thread. The FILENAME extra names the
 * file. The broadcast action is PREFIX plus the result, for example PREFIX + "LOADED". The
 * MERGE_AND_DELETE flag is copied back unread, for the receiver to act on.
 */
package com.evvelia.diamond.yope;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads an audio cache map from the app's internal file of the given name, registers it with
 * AudioCacheService and reports LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.evvelia.diamond.yope.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evvelia.diamond.yope.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheFiles.read(this, filename);
            // Preset, so that a null map (no file) ends as FILE_NOT_FOUND while a map that was
            // read overwrites it with LOADED.
            result = "FILE_NOT_FOUND";
            if (map != null) {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Covers read failures and also an unknown file version or state name thrown by
            // AudioCacheMap.readFrom.
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + result);
        // An intent with a category only matches filters that list it, so receivers must include
        // CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evvelia.diamond.yope.extra.FILENAME", filename);
        // The flag defaults to false when the request carried none.
        broadcast.putExtra("com.evvelia.diamond.yope.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.evvelia.diamond.yope.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
