/*
 * One call per finished read; implementations must accept a null argument.
 */
package com.evvelia.diamond.yope;

/**
 * Told on the main thread what AssetInfoTask or RemoteInfoTask read; null when nothing could be
 * read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
