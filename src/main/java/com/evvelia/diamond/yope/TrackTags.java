package com.evvelia.diamond.yope;

import android.media.MediaMetadataRetriever;

/**
 * Reads artist, album and year from a retriever that has its data source.
 */
final class TrackTags {
    private TrackTags() {
    }

    /** Null when the track has none of the three. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info.artist.isEmpty() && info.album.isEmpty() && info.year.isEmpty() ? null : info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value.trim();
    }
}
