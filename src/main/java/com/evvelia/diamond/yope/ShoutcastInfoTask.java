/*
 * Runs one statistics request off the main thread: doInBackground fetches the server's page, parse
 * turns its body into a ListenerStats, and onPostExecute reports on the main thread. The stream
 * address and error code are kept in fields because onPostExecute receives only the result. On
 * failure the callback gets onError followed by onLoaded with empty stats, so onLoaded arrives
 * exactly once either way.
 */
package com.evvelia.diamond.yope;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the listener statistics of a SHOUTcast stream from its server's /7.html page:
 * "current,status,peak,max,unique,bitrate,title" in the page body.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ListenerStats> {
    public interface Callback {
        void onLoaded(ListenerStats stats);

        /**
         * The stream's address, and -1 for a failed request or -3 for a page that holds no
         * statistics.
         */
        void onError(String html, int errorCode);
    }

    static final int ERROR_REQUEST = -1;
    static final int ERROR_NOT_STATISTICS = -3;
    /**
     * Applies to both connecting and reading, so a server that stays silent ends in ERROR_REQUEST
     * through the timeout exception.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private final Callback callback;
    private String uri;
    private int errorCode;

    public ShoutcastInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ListenerStats doInBackground(String... uris) {
        uri = uris[0];
        Uri stream = Uri.parse(uri);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                boolean ok = connection.getResponseCode() < 400;
                // The error body is read and parsed too, but with ok false its result is still
                // rejected below.
                ListenerStats stats = parse(read(ok ? connection.getInputStream() : connection.getErrorStream()));
                if (ok && stats != null) {
                    return stats;
                }
                // Reached for any status of 400 or more and for any body parse rejects; only an
                // exception gives ERROR_REQUEST.
                errorCode = ERROR_NOT_STATISTICS;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            errorCode = ERROR_REQUEST;
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream gives null when the server sent no error body; parse then finds no body
        // tag and returns null.
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        in.close();
        // Decoded only after all bytes are in, so a multi-byte character split across two reads
        // stays whole.
        return out.toString("UTF-8");
    }

    /** Null unless the body holds the six figures and the title. */
    static ListenerStats parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // The tags are found case-insensitively; a missing tag, or a closing tag before the
        // opening one, rejects the page.
        if (start < 0 || end < start) {
            return null;
        }
        // Adding 6 skips "<body>". The limit of 7 keeps commas inside the title:
        // "12,1,40,100,30,128,Rock, Pop" gives title "Rock, Pop".
        String[] fields = page.substring(start + 6, end).split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        ListenerStats stats = new ListenerStats();
        try {
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.serverStatus = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Six fields with no seventh still succeed, with an empty serverTitle.
        stats.serverTitle = fields.length > 6 ? fields[6].trim() : "";
        return stats;
    }

    /**
     * After an error the info is shown without figures.
     */
    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (stats != null) {
            callback.onLoaded(stats);
        } else {
            callback.onError(uri, errorCode);
            // Comes after onError, so the caller learns of the failure before the empty stats
            // arrive.
            callback.onLoaded(ListenerStats.empty());
        }
    }
}
