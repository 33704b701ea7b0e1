/*
 * Points the shared tag reader at a network address; the base task does the reading and the
 * reporting.
 */
package com.evvelia.diamond.yope;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its address.
 */
public class RemoteInfoTask extends TagReaderTask<String> {
    public RemoteInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // The header map is empty, so the request carries no extra headers.
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
