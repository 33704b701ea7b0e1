/*
 * Subclasses supply only how the retriever reaches the source and how the source is freed.
 * doInBackground reads the tags and always releases the retriever, and onPostExecute hands the
 * outcome to the listener on the main thread.
 */
package com.evvelia.diamond.yope;

import android.media.MediaMetadataRetriever;

/**
 * Reads a track's artist, album and year with MediaMetadataRetriever and tells the listener on the
 * main thread: null when the track has none of the three, or cannot be read.
 */
abstract class TagReaderTask<Source> extends TrackInfoTask<Source, TrackInfo> {
    private final TrackInfoListener listener;

    TagReaderTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /** Points the retriever at the track. */
    protected abstract void setDataSource(MediaMetadataRetriever retriever, Source source);

    /** Frees what the source holds, once the tags are read. */
    protected void close(Source source) throws Exception {
    }

    @SafeVarargs
    @Override
    protected final TrackInfo doInBackground(Source... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            TrackInfo info = new TrackInfo();
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Any one non-empty tag is enough: a year of "2001" alone returns info with empty
            // artist and album.
            return info.artist.isEmpty() && info.album.isEmpty() && info.year.isEmpty() ? null : info;
        } catch (RuntimeException e) {
            // An unreadable source throws from setDataSource or extraction and is reported as
            // null.
            return null;
        } finally {
            // Cleanup failures are printed, not thrown, so they never replace the result already
            // chosen.
            try {
                retriever.release();
                close(sources[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Null becomes "" and blanks are trimmed, so the isEmpty checks treat whitespace-only tags
        // as missing.
        return value == null ? "" : value.trim();
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
