/*
 * Hands an asset to the retriever as its descriptor's start offset and length, because an asset is
 * a region inside a larger file, and closes that descriptor in close.
 */
package com.evvelia.diamond.yope;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track; the descriptor is closed when done.
 */
public class AssetInfoTask extends TagReaderTask<AssetFileDescriptor> {
    public AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) {
        retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    @Override
    protected void close(AssetFileDescriptor fd) throws Exception {
        fd.close();
    }
}
