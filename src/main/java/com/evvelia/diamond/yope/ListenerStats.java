/*
 * Holds a stream server's counts as public int fields that default to zero, with one shared empty
 * instance for when no figures are available.
 */
package com.evvelia.diamond.yope;

/**
 * A SHOUTcast server's figures for its stream.
 */
public class ListenerStats {
    private static final ListenerStats EMPTY = new ListenerStats();

    /** 0 while the server has no source, so the stream is offline. */
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    /**
     * Writable only from this package; code outside it reads the title through getServerTitle.
     */
    String serverTitle = "";

    /** The one instance meaning "no figures"; callers compare with it. */
    public static ListenerStats empty() {
        return EMPTY;
    }

    public String getServerTitle() {
        return serverTitle;
    }
}
