/*
 * Downloads one URI per queued request on the IntentService worker thread and reports each stage
 * through local broadcasts. onHandleIntent reads the request extras and calls downloadFile, which
 * resolves the destination, holds a Wi-Fi lock, sends DOWNLOADING and runs UrlDownloader.download
 * with a DownloadProgressListener that sends PROGRESS. Cancel requests are handled in
 * onStartCommand on the main thread; they set the volatile cancelled flag and the listener's flag,
 * which the download thread sees. Every broadcast copies the request intent's extras and then adds
 * FROM_URI, and a job ends with DOWNLOADED, CANCELLED or ERROR.
 */
package com.evvelia.diamond.yope;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * One listener is created per download and kept in progressListener, so onStartCommand and
     * onDestroy can set its cancelled flag from another thread; UrlDownloader learns of it through
     * onProgress's return value.
     */
    final class DownloadProgressListener implements UrlDownloader.ProgressListener {
        boolean cancelled;
        /**
         * Stays 0 until setTotalBytes is called, so until then the interval is the 2 MiB floor.
         */
        private long totalBytes;
        private String fromUri;
        private Intent intent;

        DownloadProgressListener(String uri, Intent originalIntent) {
            fromUri = uri;
            intent = originalIntent;
        }

        // 5% of the total size, but no less than 2 MiB
        @Override
        public final int getProgressInterval() {
            // For 100 MiB, 5% is 5,242,880 bytes, which beats the floor; for 10 MiB, 5% is 524,288
            // bytes, so 2,097,152 is used.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        // Returns true when the download should be aborted
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.evvelia.diamond.yope.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    // The request extras go in first so receivers can match the broadcast to their
                    // request; the extras put after them replace any same keys.
                    progressIntent.putExtras(intent.getExtras());
                }
                progressIntent.putExtra("com.evvelia.diamond.yope.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.evvelia.diamond.yope.extra.PROGRESS_BYTES", progressBytes);
                progressIntent.putExtra("com.evvelia.diamond.yope.extra.TOTAL_BYTES", totalBytes);
                localBroadcastManager.sendBroadcast(progressIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    // region Private utility methods

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        // Both values are already checked in onHandleIntent, so this only guards other callers.
        if (fromUri == null || toPath == null) {
            return null;
        }
        File downloadDestination = new File(toPath);
        File downloadedFile = null;
        // A directory target gets a name guessed from the URI, so a URI ending in
        // "/docs/report.pdf" saved to "/data/x" becomes "/data/x/report.pdf".
        if (downloadDestination.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            downloadDestination = new File(downloadDestination, filename);
        }

        // Check if file already exists
        if (!overwrite && downloadDestination.exists()) {
            return downloadDestination;
        }

        // Keep Wi-Fi awake during the download
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        final WifiManager.WifiLock lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        if (lock != null) {
            // Not reference counted, so the single release below frees it; if acquire is
            // unsupported the download goes ahead without the lock.
            lock.setReferenceCounted(false);
            try {
                lock.acquire();
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }

        try {
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.evvelia.diamond.yope.FileDownloader.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                downloadingIntent.putExtras(originalIntent.getExtras());
            }
            downloadingIntent.putExtra("com.evvelia.diamond.yope.extra.FROM_URI", fromUri);
            downloadingIntent.putExtra("com.evvelia.diamond.yope.extra.TO_PATH", downloadDestination.getAbsolutePath());
            localBroadcastManager.sendBroadcast(downloadingIntent);

            // Replacing the field before the download starts lets a cancel arriving from now on
            // reach this download's listener.
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            UrlDownloader.download(fromUri, downloadDestination, acceptHeader, unacceptableMimeTypes, progressListener);
            // Set only when download returns normally; an IOException leaves it null so
            // onHandleIntent sends no DOWNLOADED.
            downloadedFile = downloadDestination;
        } catch (IOException e) {
            e.printStackTrace();
            // The failure is reported here, so onHandleIntent does not report it again.
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // Release the Wi-Fi lock
            if (lock != null && lock.isHeld()) {
                // Runs on success, on IOException and on any other exception, so the lock is
                // released on every exit from the download.
                lock.release();
            }
        }

        return downloadedFile;
    }

    // region Broadcasts
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.evvelia.diamond.yope.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.evvelia.diamond.yope.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.evvelia.diamond.yope.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.evvelia.diamond.yope.extra.FROM_URI", fromUri);
        intent.putExtra("com.evvelia.diamond.yope.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }
    // endregion

    // endregion

    // region Overridden Android methods

    LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast uses this manager, and onCreate runs before onStartCommand and
        // onHandleIntent, so it is set before any send.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Written by the worker thread in onHandleIntent and read on the main thread in
     * onStartCommand, hence volatile.
     */
    private volatile long timestamp;
    DownloadProgressListener progressListener;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel instruction received?
        final String action = intent == null ? null : intent.getAction();
        // This runs on the main thread before the intent is queued, so a cancel reaches the
        // running download at once instead of waiting behind it.
        if (action != null && action.equals("com.evvelia.diamond.yope.FileDownloader.action.CANCEL")) {
            String uri = intent.getStringExtra("com.evvelia.diamond.yope.extra.FROM_URI");
            // Ignore cancel requests older than the current download
            long ts = intent.getLongExtra("com.evvelia.diamond.yope.extra.TIMESTAMP", 0);
            boolean valid = true;
            // A cancel stamped 100 against a download stamped 200 is ignored; a 0 on either side
            // skips the check.
            if (ts != 0 && timestamp != 0 && ts < timestamp) {
                valid = false;
            }
            // Cancel all, or cancel by uri request?
            if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && valid)) {
                cancelled = true;
                if (progressListener != null) {
                    progressListener.cancelled = true;
                }
                broadcastCancelled(fromUri, intent);
                // Stopping leads to onDestroy, which sets the same flags again.
                stopSelf();
            }
        }
        // Every intent, cancel included, is passed on and queued, which is why onHandleIntent
        // skips CANCEL actions.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Shared between the main thread and the worker thread; once set it stays true.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was dealt with in onStartCommand; the queued copy is not a job.
        if ("com.evvelia.diamond.yope.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.evvelia.diamond.yope.extra.FROM_URI");
        // A missing timestamp gives 0, which turns off the age check for cancels aimed at this
        // download.
        timestamp = intent.getLongExtra("com.evvelia.diamond.yope.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.evvelia.diamond.yope.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.evvelia.diamond.yope.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.evvelia.diamond.yope.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the extra an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra("com.evvelia.diamond.yope.extra.OVERWRITE", true);
        // Bad requests end with ERROR before any destination or lock is touched.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked first so a cancelled download reports CANCELLED even when a file was returned; a
        // null file without cancel sends nothing here.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (downloadedFile != null) {
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.evvelia.diamond.yope.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra("com.evvelia.diamond.yope.extra.FROM_URI", fromUri);
            downloadedIntent.putExtra("com.evvelia.diamond.yope.extra.TO_PATH", downloadedFile.getAbsolutePath());
            localBroadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public void onDestroy() {
        // A download still running is told to stop at its next progress callback, since onProgress
        // then returns true.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    // endregion
}
