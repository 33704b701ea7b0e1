/*
 * Does the whole transfer in one call on the caller's thread. The status and content type are
 * checked before any file is opened, then the body is copied in 16 KiB reads while an optional
 * ProgressListener is given the total and polled for an abort. The connection is always
 * disconnected in finally, and the destination is deleted after a copy error or an abort.
 */
package com.evvelia.diamond.yope;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches an address into a file with an HTTP GET.
 */
public final class UrlDownloader {
    public interface ProgressListener {
        /** Bytes between two progress reports, read after the total is known. */
        int getProgressInterval();

        /** Returns true to abort the transfer. */
        boolean onProgress(long bytes);

        void setTotalBytes(long totalBytes);
    }

    private UrlDownloader() {
    }

    /**
     * Throws IOException for a failed request, an HTTP error or a refused content type. An aborted
     * transfer returns normally and leaves no file.
     */
    public static void download(String url, File destination, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                // Codes of 400 and up fail before the destination is opened, so any file already
                // there is left as it was.
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            // Parameters are dropped and case folded: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", so listed types must be lowercase.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + url);
            }
            if (listener != null) {
                // Called before any read; the length is -1 when the server gives none.
                listener.setTotalBytes(connection.getContentLengthLong());
            }
            // Without a listener the interval is Long.MAX_VALUE, so bytes never reach nextReport
            // and onProgress is never called on null; a non-positive interval is raised to 1.
            long interval = listener != null ? Math.max(1, listener.getProgressInterval()) : Long.MAX_VALUE;
            boolean aborted = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[16384];
                long bytes = 0;
                long nextReport = interval;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes >= nextReport) {
                        // Reports stay on a fixed grid: with an interval of 65536, reaching 70000
                        // bytes reports once and moves the next mark to 131072.
                        nextReport += interval;
                        if (listener.onProgress(bytes)) {
                            aborted = true;
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                // The partial file is deleted before the error goes on to the caller.
                destination.delete();
                throw e;
            }
            if (aborted) {
                destination.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
