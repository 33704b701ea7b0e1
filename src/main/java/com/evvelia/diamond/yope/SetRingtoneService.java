/*
 * Handles each request on the IntentService worker thread. onHandleIntent reads the item, playlist
 * folder and sound type from extras, and setSound stores a copy and makes it the default. open
 * chooses the source stream and copy moves the bytes, and the source is opened before any
 * MediaStore row or file exists. Every failure ends in one ERROR broadcast naming the item's
 * title, never in an uncaught exception.
 */
package com.evvelia.diamond.yope;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track to the shared sound folder of its type on external storage, in the MediaStore,
 * and makes it the default ringtone, notification sound or alarm sound. An asset
 * track comes from its playlist's folder; any other track from the audio cache, or else from its
 * address.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes every extra and broadcast action, e.g. PREFIX + "RINGTONE_SET" for success.
     */
    private static final String PREFIX = "com.evvelia.diamond.yope.SetRingtoneService.";
    /** The cache file the players share. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri sound = setSound(item, folder, type);
            result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_URI", sound.toString());
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE",
                    getString(R.string.unable_to_set_sound, item == null ? "" : item.title));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * From Android 10 the MediaStore makes the file, in the type's folder; before, the file is
     * written to that folder and then added.
     */
    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, TYPE_RINGTONE included, uses the ringtones
        // folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The last path segment without query or fragment: "a/b/bell.mp3?x=1#t" gives "bell.mp3".
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1).replaceAll("[?#].*$", "");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
        // Guessed from the extension alone; an unknown extension leaves the MIME type null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        // Exactly one of the three flags is true, matching the folder chosen above.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri sound;
        // Opening the source first means a missing asset or a failed download throws before any
        // row or file is made.
        try (InputStream in = open(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The row is made first so the MediaStore places the file itself; the bytes then
                // go through its output stream.
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (sound == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                try (OutputStream out = getContentResolver().openOutputStream(sound)) {
                    copy(in, out);
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Unable to make " + dir);
                }
                File target = new File(dir, name);
                try (OutputStream out = new FileOutputStream(target)) {
                    copy(in, out);
                }
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                // Before Android 10 the row is added only after the file is written, pointing at
                // it through the DATA path.
                sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                if (sound == null) {
                    throw new IOException("MediaStore refused " + target);
                }
            }
        }
        // Reached only once the copy has finished without an exception.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        return sound;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 16 KiB chunks; read returns -1 only at end of stream, so short reads just
        // loop.
        byte[] buffer = new byte[16384];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the playlist folder: folder "show" and uri "intro.mp3"
            // open "show/intro.mp3"; a null or empty folder opens uri as it is.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        // A null cache or an address it does not hold falls through to a fresh download.
        if (cache != null && cache.isCached(item.uri)) {
            return new FileInputStream(cache.getFilePath(item.uri));
        }
        // The fetched copy is read through the open stream after its file is deleted.
        File copy = File.createTempFile("sound", null, getCacheDir());
        try {
            // No Accept header, no refused types and no progress listener; a failed fetch throws
            // out of open.
            UrlDownloader.download(item.uri, copy, null, null, null);
            return new FileInputStream(copy);
        } finally {
            // Runs on success and on failure alike, so the temporary file is removed either way.
            copy.delete();
        }
    }
}
