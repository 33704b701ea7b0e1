/*
 * Runs a bound and started Android service that keeps one active AudioCacheMap of downloaded audio
 * entries, keyed by source URI, and saves it under a cache filename. Work is handed to other
 * services by Intent: AudioCacheSaver writes a map, AudioCacheLoader reads one or merges a
 * secondary file into it, FileDownloader fetches or cancels a file, and AudioCacheUpdater records
 * a finished download in a cache that is not current. Their results come back as local broadcasts
 * to four inner receivers registered in onCreate. Those receivers update the map, the pending set
 * and the foreground download counter, then re-broadcast AudioCache.broadcast actions to clients.
 * A static registry maps filenames to maps so a map can be found by name across the save, load and
 * switch steps. Every map status change stamps lastChangeTime, and saveIfChanged starts a save
 * only while that stamp is later than the last confirmed save.
 */
package com.evvelia.diamond.yope;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.evvelia.diamond.yope.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most of its public final methods hand the call to the current cacheMap and do nothing, or return
 * a neutral value ("", false or an empty item), while that map is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service
        implements AudioCacheListener {
    /**
     * Registry shared by every instance, from cache filename to its map; registerCache creates it
     * lazily, so it stays null until the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set in onCreate; every broadcast sent or received here goes through this in-process manager,
     * so none of them leave the app.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Receives each status change after the STATUS_CHANGE broadcast has gone out, and only when it
     * is non-null.
     */
    private AudioCacheListener.Listener clientListener;
    /**
     * Counts downloads started under the foreground notification whose result has not yet been
     * handled; when a result brings it to zero or below it is reset to 0, a changed map is saved
     * and the service leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Wall-clock milliseconds of the last map status change or completed load or merge;
     * hasUnsavedChanges compares it with lastSavedTime.
     */
    private long lastChangeTime;

    /**
     * Wall-clock milliseconds at which the saver receiver last accepted a SAVED result for
     * savingFilename.
     */
    private long lastSavedTime;
    /**
     * Name of the save in flight, "" when none; startSaving skips a second request for the same
     * name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, "" when none; it plays the same role for AudioCacheLoader that
     * savingFilename plays for the saver.
     */
    private String loadingFilename;
    /**
     * Name under which the active cacheMap is saved; it stays "" until the first switchToFile and
     * is sent with each download and cancel request so their results can be matched back.
     */
    private String currentFilename = "";
    /**
     * A filename to load once the current save ends; it is cleared when startLoading begins that
     * name or when a plain LOADED result for it arrives.
     */
    private String queuedFilename = "";
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so the download start and every progress
     * update edit the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Source URIs whose download was sent or reported as started and has no final result yet;
     * created lazily and set back to null when emptied, so null means none.
     */
    private Set<String> pendingDownloads;
    /**
     * Each receiver is registered in onCreate only while its field is null, and unregistered and
     * nulled in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * First constructor argument for every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call counts one more active download and posts the shared foreground notification
     * again; PROGRESS updates later notify with the same id, so they replace this notification
     * instead of adding a second one.
     */
    private void showForegroundNotification(@NonNull Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Adds or replaces the map for a filename, or removes the entry when cacheMap is null; a null
     * or empty filename is ignored. Example: registerCache("a", m) followed by registerCache("a",
     * null) leaves no entry for "a".
     */
    public static void registerCache(@Nullable String filename,
                                     @Nullable AudioCacheMap cacheMap) {
        if (filename == null
                || filename.length() <= 0
        ) {
            return;
        }

        // Created on first use as a ConcurrentHashMap, so lookups and updates from different
        // threads need no outside locking.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }

        if (cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, for a registry not yet created, and for a name that
     * was never registered or has been removed.
     */
    public static AudioCacheMap getCache(@Nullable String filename) {
        if (filename == null
                || filename.length() <= 0
        ) {
            return null;
        }
        return (cacheMaps != null) ? cacheMaps.get(filename) : null;
    }

    /**
     * Records in the private "AudioCacheService" preferences that a secondary cache file should
     * not be merged again, under "notfound_" plus its name; mergeAndDeleteFile reads the same key.
     * Example: the name "old.cache" gives the key "notfound_old.cache". apply() writes in the
     * background and returns at once.
     */
    private static void markFileNotFound(@NonNull Context context,
                                         @Nullable String filename) {
        if (filename == null
                || filename.length() <= 0
        ) {
            return;
        }

        SharedPreferences preferences =
                context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Starts AudioCacheSaver as a foreground service for one filename. It is ignored for an empty
     * name, a null map or a name already being saved, so repeated requests while a save is running
     * lead to a single save.
     */
    private void startSaving(@Nullable String filename,
                             @Nullable AudioCacheMap cacheMap) {
        if (filename == null
                || filename.length() <= 0
                || cacheMap == null
                || filename.equals(savingFilename)
        ) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Registering before the start makes getCache(filename) return this exact map while the
        // save is in flight.
        registerCache(filename, cacheMap);
        intent.putExtra(
                "com.evvelia.diamond.yope.extra.FILENAME",
                filename
        );
        // Set before the service starts so the saver receiver accepts the SAVED, CANCELLED or
        // ERROR result for this name and no other.
        savingFilename = filename;

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes the map registered for filename the active one, or creates, registers and starts
     * loading a fresh map when none is registered. With canMergeSources the outgoing map's entries
     * are merged into the incoming map; currentFilename is set last on every path.
     */
    private void switchCache(@Nullable String filename,
                             boolean canMergeSources) {
        AudioCacheMap cacheMap = getCache(filename);

        // No registered map yet: a new one, holding the outgoing entries when merging, takes over
        // at once and the load runs in the background. The LOADED handler later calls
        // switchCache again for this name.
        if (cacheMap == null) {
            cacheMap = new AudioCacheMap(
                    getDefaultCacheSize(),
                    mapListener
            );
            if (canMergeSources) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
            // A fresh map gets its deleteListener through the constructor, so only the status
            // listener is attached here.
            this.cacheMap.statusListener = statusListener;
            registerCache(filename, this.cacheMap);
            startLoading(filename);
        } else {
            // A registered map gets both of this instance's listeners before it becomes active, so
            // its deletions and status changes reach this service's broadcasts and lastChangeTime.
            cacheMap.deleteListener = mapListener;
            cacheMap.statusListener = statusListener;
            if (canMergeSources) {
                // Merging is skipped when the registered map is already the active one, so a map
                // is never merged into itself.
                if (this.cacheMap != null
                        && cacheMap != this.cacheMap
                ) {
                    cacheMap.mergeFrom(this.cacheMap);
                }
            }
            this.cacheMap = cacheMap;
        }
        this.currentFilename = filename;
    }

    /**
     * Starts a save of the active map under currentFilename only when a change was stamped after
     * the last confirmed save; startSaving still drops it when currentFilename is "" or already
     * saving.
     */
    private void saveIfChanged() {
        if (!hasUnsavedChanges()) {
            return;
        }

        System.currentTimeMillis();
        startSaving(currentFilename, cacheMap);
    }

    private void broadcastAlreadyInCache(@Nullable String fromUri,
                                         @Nullable String path) {
        Intent intent = new Intent();
        intent.setAction("com.evvelia.diamond.yope.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvelia.diamond.yope.extra.FROM_URI", fromUri);
        intent.putExtra("com.evvelia.diamond.yope.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Compares two wall-clock stamps: a change at 2000 after a save at 1500 gives true, while
     * equal stamps give false, so a change in the same millisecond as the save confirmation counts
     * as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * On the first call builds a notification on the "audio_cache" channel made in onCreate,
     * ongoing, with no timestamp and alerting only once, so later progress edits update it
     * quietly.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache"
            )
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the active map under the given name, which can differ from currentFilename when a
     * SAVE_CACHE command names another file.
     */
    private void queueSave(@Nullable String filename) {
        AudioCacheMap cacheMap;

        cacheMap = this.cacheMap;
        startSaving(filename, cacheMap);
    }

    /**
     * The set holds each URI once, so adding a URI that is already pending changes nothing.
     */
    private void addPendingDownload(@Nullable String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Asks AudioCacheLoader to read a cache file; an empty name or the name already loading is
     * ignored. Unlike saving, the loader is started with plain startService.
     */
    final void startLoading(@Nullable String filename) {
        if (filename == null
                || filename.length() <= 0
                || filename.equals(loadingFilename)
        ) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(
                "com.evvelia.diamond.yope.extra.FILENAME",
                filename
        );
        loadingFilename = filename;
        startService(intent);
        // A queued name that is now being loaded no longer needs to wait for a save to end.
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * This setter and the status, size and pin setters below pass the call to the active map and
     * drop it while no map is active.
     */
    public final void setFileSize(@Nullable String fromUri,
                                  int length) {
        if (cacheMap != null) {
            cacheMap.setFileSize(fromUri, length);
        }
    }

    public final void setItemStatusAndSize(@Nullable String fromUri,
                                           int length,
                                           @NonNull CacheState state) {
        if (cacheMap != null) {
            cacheMap.setItemStatusAndSize(fromUri, length, state);
        }
    }

    public final void setItemStatus(@Nullable String fromUri,
                                    @NonNull CacheState state) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(fromUri, state);
        }
    }

    /**
     * Tells clients a file is ready at path; both the downloader receiver and the updater receiver
     * send it.
     */
    final void broadcastDownloaded(@Nullable String fromUri,
                                   @Nullable String path) {
        Intent intent = new Intent();
        intent.setAction("com.evvelia.diamond.yope.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvelia.diamond.yope.extra.FROM_URI", fromUri);
        intent.putExtra("com.evvelia.diamond.yope.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemPinned(@Nullable String fromUri,
                                    boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setItemPinned(fromUri, pinned);
        }
    }

    /**
     * Requests one download. Returns true when the URI is already pending, when it is cached and
     * its file exists, or when a request was sent; returns false when no map is active, the URI is
     * null or empty, or CachePolicy forbids downloads. Example: a cached key whose file was
     * removed from disk falls through to a new download.
     */
    public final boolean download(@Nullable String fromUri,
                                  boolean overwrite,
                                  boolean autoplay,
                                  @Nullable PendingIntent autoplayIntent) {
        // A second request for a URI already in flight does nothing else, not even a status
        // change.
        if (isPendingDownload(fromUri)) {
            return true;
        }

        if (cacheMap != null
                && fromUri != null
                && fromUri.length() > 0
        ) {
            // The map's cached flag alone is not enough: the file must also exist on disk, or the
            // code downloads it again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String filePath = cacheMap.getFilePath(fromUri);
                File cachedFile = new File(filePath);

                if (cachedFile.exists()) {
                    cacheMap.setItemStatus(fromUri, CacheState.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    return true;
                }
            }

            if (CachePolicy.isDownloadAllowed()) {
                // The counter rises only for a download that is sent. It is lowered when a
                // downloader or updater result arrives for a pending key or for the current cache
                // file, and it is clamped at zero.
                showForegroundNotification(
                        getNotificationBuilder()
                                .setContentText("")
                                .build()
                );
                // The item shows QUEUED until the downloader's results move it to DOWNLOADING,
                // DOWNLOADED, CANCELLED or ERROR through the receiver.
                cacheMap.setItemStatus(fromUri, CacheState.QUEUED);
                // The directory is created on every request; mkdirs simply returns false when it
                // already exists.
                File localDownloadDirectory = new File(cacheMap.getCacheDirectory());
                localDownloadDirectory.mkdirs();
                // The generated path is stored in the map first and read back for the intent, so
                // the downloader writes exactly where the map expects the file.
                String filePath = cacheMap.generateFilePath(fromUri);
                cacheMap.setFilePath(fromUri, filePath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(
                        "com.evvelia.diamond.yope.extra.FROM_URI",
                        fromUri
                );
                intent.putExtra(
                        "com.evvelia.diamond.yope.extra.TO_PATH",
                        cacheMap.getFilePath(fromUri)
                );
                intent.putExtra(
                        "com.evvelia.diamond.yope.extra.ACCEPT_HEADER",
                        "audio/*"
                );
                intent.putExtra(
                        "com.evvelia.diamond.yope.extra.AUTOPLAY",
                        autoplay
                );
                // Tags the request with the cache that is active now; the receiver compares this
                // tag with currentFilename to decide whether the result belongs to the active map
                // or must be forwarded to AudioCacheUpdater.
                intent.putExtra(
                        "com.evvelia.diamond.yope.extra.AUDIO_CACHE_FILENAME",
                        currentFilename
                );
                intent.putExtra(
                        "com.evvelia.diamond.yope.extra.TIMESTAMP",
                        System.currentTimeMillis()
                );
                if (autoplayIntent != null) {
                    intent.putExtra(
                            "com.evvelia.diamond.yope.extra.AUTOPLAY_INTENT",
                            autoplayIntent
                    );
                }
                intent.putExtra(
                        "com.evvelia.diamond.yope.extra.OVERWRITE",
                        false
                );

                // Sends text/html as the one response type the downloader should treat as
                // unacceptable.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "com.evvelia.diamond.yope.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes
                );

                startService(intent);
                // The pending entry added here is what later result handlers use to decide whether
                // to lower activeDownloads, and what makes repeat calls return early.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" while no map is active.
     */
    public final String getCacheDirectory() {
        return (cacheMap != null)
                ? cacheMap.getCacheDirectory()
                : "";
    }

    /**
     * Sent from deleteCachedFile's task and from the map's own DeleteListener.
     */
    final void broadcastDeleted(@Nullable String fromUri,
                                @Nullable String path) {
        Intent intent = new Intent();
        intent.setAction("com.evvelia.diamond.yope.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvelia.diamond.yope.extra.FROM_URI", fromUri);
        intent.putExtra("com.evvelia.diamond.yope.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another cache file, merge it into the active map and delete it. The
     * request is skipped for an empty name, for the current name and for any name flagged by
     * markFileNotFound, so a file that was missing or already merged is not requested again.
     */
    public final void mergeAndDeleteFile(@NonNull String filename) {
        if (filename.length() <= 0) {
            return;
        }

        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences preferences = getSharedPreferences(
                    "AudioCacheService",
                    MODE_PRIVATE
            );
            if (preferences != null) {
                String notFoundKey = "notfound_" + filename;
                notFound = preferences.getBoolean(notFoundKey, notFound);
            }
        }

        //Don't try to reload or re-merge from a secondary cache that's already current.
        if (notFound
                || filename.equals(currentFilename)
        ) {
            return;
        }

        // The loader receiver reads MERGE_AND_DELETE from the result to tell this path from a
        // plain load; loadingFilename is not set here, so a merge request neither blocks nor is
        // blocked by a normal load.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(
                "com.evvelia.diamond.yope.extra.FILENAME",
                filename
        );
        intent.putExtra(
                "com.evvelia.diamond.yope.extra.MERGE_AND_DELETE",
                true
        );
        startService(intent);
    }

    /**
     * The generic error carries an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.evvelia.diamond.yope.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvelia.diamond.yope.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * deleteCachedFile and the DeleteListener pass a source URI as filename, so in those cases the
     * FILE extra holds that URI.
     */
    final void broadcastErrorMessage(@NonNull String filename,
                                     @Nullable String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.evvelia.diamond.yope.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.evvelia.diamond.yope.extra.ERROR_MESSAGE",
                errorMessage
        );
        intent.putExtra(
                "com.evvelia.diamond.yope.extra.FILE",
                filename
        );
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Changes the active cache file. With no active map it just switches, and the same name does
     * nothing. When a named cache is active, that map is registered and saved under its name first
     * and nothing is merged; when the active map has no name yet, its entries are merged into the
     * incoming map, so downloads tracked before any file was chosen are kept.
     */
    public final void switchToFile(@NonNull String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (cacheMap == null) {
            switchCache(filename, false);
            return;
        }

        if (filename.equals(currentFilename)) {
            return;
        }

        if (currentFilename != null
                && currentFilename.length() > 0
        ) {
            // Registering keeps the outgoing map reachable by name after this.cacheMap changes, so
            // a later switch back finds it in memory through getCache instead of loading it again.
            registerCache(currentFilename, cacheMap);
            // queueSave reads this.cacheMap, so it has to run before switchCache replaces that
            // field.
            queueSave(currentFilename);
            switchCache(filename, false);
        } else {
            switchCache(filename, true);
        }
    }

    /**
     * Returns false when the set was never created or was emptied back to null.
     */
    final boolean isPendingDownload(@Nullable String fromUri) {
        return pendingDownloads != null
                && fromUri != null
                && pendingDownloads.contains(fromUri);
    }

    public final boolean downloadFile(@Nullable String fromUri) {
        //Overwriting an existing file is not requested
        return download(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request; the pending set and activeDownloads
     * are left to the downloader receiver when a CANCELLED result arrives.
     */
    public final void cancelDownload(@Nullable String fromUri) {
        CacheState cacheState;

        if (cacheMap != null
                && fromUri != null
                && fromUri.length() > 0
        ) {
            cacheState = cacheMap.getStatus(fromUri);
            if (cacheState == CacheState.QUEUED
                    || cacheState == CacheState.DOWNLOADING
            ) {
                Intent intent = new Intent(
                        "com.evvelia.diamond.yope.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class
                );
                intent.putExtra(
                        "com.evvelia.diamond.yope.extra.FROM_URI",
                        fromUri
                );
                intent.putExtra(
                        "com.evvelia.diamond.yope.extra.TIMESTAMP",
                        System.currentTimeMillis()
                );
                intent.putExtra(
                        "com.evvelia.diamond.yope.extra.AUDIO_CACHE_FILENAME",
                        currentFilename
                );
                startService(intent);
            }
        }
    }

    /**
     * Returns false when no map is active, the URI is empty, downloads are not allowed or the item
     * is not cached; otherwise returns true, even though the file removal runs later in
     * DeleteFileTask and may still fail. An item with an empty path is left as it is.
     */
    public final boolean deleteCachedFile(@Nullable String fromUri) {
        if (cacheMap == null
                || fromUri == null
                || fromUri.length() <= 0
                || !CachePolicy.isDownloadAllowed()
                || !cacheMap.isCached(fromUri)
        ) {
            return false;
        }

        String filePath = cacheMap.getFilePath(fromUri);

        if (filePath != null && filePath.length() > 0) {
            File cacheFile = new File(filePath);

            if (cacheFile.exists()) {
                // The callback runs when the task ends; success unpins the item, sets it READY and
                // broadcasts DELETED, and failure sends an error naming the path.
                new DeleteFileTask((boolean result) -> {
                    if (result) {
                        cacheMap.setItemPinned(fromUri, false);
                        cacheMap.setItemStatus(fromUri, CacheState.READY);
                        broadcastDeleted(fromUri, filePath);
                    } else {
                        broadcastErrorMessage(
                                fromUri,
                                getString(R.string.unable_to_delete_file, filePath)
                        );
                    }
                }).execute(filePath);
            } else {
                // A file already gone from disk is treated as deleted at once, without a DELETED
                // broadcast.
                cacheMap.setItemPinned(fromUri, false);
                cacheMap.setItemStatus(fromUri, CacheState.READY);
            }
        }
        return true;
    }

    /**
     * This query and those below answer from the active map and return CacheItem.empty(), false or
     * "" while none is active.
     */
    public final CacheItem getCacheItem(@Nullable String fromUri) {
        return (cacheMap != null)
                ? cacheMap.getCacheItem(fromUri)
                : CacheItem.empty();
    }

    public final boolean isTracked(@Nullable String fromUri) {
        return (cacheMap != null)
                && cacheMap.isTracked(fromUri);
    }

    public final boolean isCached(@Nullable String fromUri) {
        return (cacheMap != null)
                && cacheMap.isCached(fromUri);
    }

    public final String getFilePath(@Nullable String fromUri) {
        return (cacheMap != null)
                ? cacheMap.getFilePath(fromUri)
                : "";
    }

    public final String getFileKey(@Nullable String path) {
        return (cacheMap != null)
                ? cacheMap.getFileKey(path)
                : "";
    }

    /**
     * Sent after a plain load of the current name takes effect and after a merge completes, with
     * the loaded file's name.
     */
    final void broadcastLoaded(@Nullable String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evvelia.diamond.yope.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvelia.diamond.yope.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both loader and saver cancellations of the operation in flight.
     */
    final void broadcastCancelled(@Nullable String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evvelia.diamond.yope.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvelia.diamond.yope.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new LocalBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Prepares the state every command relies on: the shared cache directory, the notification
     * channel, a usable map with its status listener, and the four result receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Sets the directory on AudioCacheMap itself, under the app's private files directory,
        // before any download generates a file path.
        AudioCacheMap.setCacheDirectory(new File(getFilesDir(), "audio_cache").getPath());
        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; the id matches the "audio_cache" id the
        // builder uses, and the channel is low importance, with no lights, vibration or badge, and
        // hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has normally already made a map; this only replaces a null or the
        // shared EMPTY map.
        if (cacheMap == null
                || cacheMap == AudioCacheMap.EMPTY
        ) {
            cacheMap = new AudioCacheMap(
                    getDefaultCacheSize(),
                    mapListener
            );
        }
        // statusListener is declared after cacheMap, so it was still null when the cacheMap
        // initializer ran and has to be attached here.
        cacheMap.statusListener = statusListener;

        // Downloader results: started, finished, progress, cancelled and failed.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.evvelia.diamond.yope.FileDownloader.broadcast.DOWNLOADED"
                    );
            intentFilter.addAction(
                    "com.evvelia.diamond.yope.FileDownloader.broadcast.DOWNLOADING"
            );
            intentFilter.addAction(
                    "com.evvelia.diamond.yope.FileDownloader.broadcast.PROGRESS"
            );
            intentFilter.addAction(
                    "com.evvelia.diamond.yope.FileDownloader.broadcast.CANCELLED"
            );
            intentFilter.addAction(
                    "com.evvelia.diamond.yope.FileDownloader.broadcast.ERROR"
            );
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Saver results: saved, cancelled and failed.
        if (saverReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.evvelia.diamond.yope.AudioCacheSaver.broadcast.SAVED"
                    );
            intentFilter.addAction(
                    "com.evvelia.diamond.yope.AudioCacheSaver.broadcast.CANCELLED"
            );
            intentFilter.addAction(
                    "com.evvelia.diamond.yope.AudioCacheSaver.broadcast.ERROR"
            );
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starting at "" means no save is in flight, so the first startSaving for any name
                // goes ahead.
                savingFilename = "";
            }
        }

        // Loader results for both plain loads and merges: loaded, file not found, cancelled and
        // failed.
        if (loaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.evvelia.diamond.yope.AudioCacheLoader.broadcast.LOADED"
                    );
            intentFilter.addAction(
                    "com.evvelia.diamond.yope.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
            );
            intentFilter.addAction(
                    "com.evvelia.diamond.yope.AudioCacheLoader.broadcast.CANCELLED"
            );
            intentFilter.addAction(
                    "com.evvelia.diamond.yope.AudioCacheLoader.broadcast.ERROR"
            );
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        // Updater results for downloads forwarded from another cache file: saved, cancelled and
        // failed.
        if (updaterReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.evvelia.diamond.yope.AudioCacheUpdater.broadcast.SAVED"
                    );
            intentFilter.addAction(
                    "com.evvelia.diamond.yope.AudioCacheUpdater.broadcast.CANCELLED"
            );
            intentFilter.addAction(
                    "com.evvelia.diamond.yope.AudioCacheUpdater.broadcast.ERROR"
            );
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, then any unsaved change is handed to the saver, then the
     * map's listeners are detached and the field cleared so the delegating methods become no-ops.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Has to run before cacheMap is set to null, because it passes that map and
        // currentFilename to the saver.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM only make sure the service is running.
     * START_NOT_STICKY means the system does not recreate the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.evvelia.diamond.yope.AudioCache.action.START")) {
            //Nothing more to do
        } else if (action.equals("com.evvelia.diamond.yope.AudioCache.action.SAVE_CACHE")) {
            String filename =
                    intent.getStringExtra(
                            "com.evvelia.diamond.yope.extra.FILENAME"
                    );

            // A missing or empty FILENAME falls back to currentFilename; when both are empty,
            // startSaving ignores the request.
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0)
            ) {
                filename = currentFilename;
            }

            boolean onlyIfChanged =
                    intent.getBooleanExtra(
                            "com.evvelia.diamond.yope.extra.ONLY_IF_CHANGED",
                            false
                    );

            // Without ONLY_IF_CHANGED the save runs even when nothing changed since the last
            // confirmed save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                queueSave(filename);
            }
        } else if (action.equals("com.evvelia.diamond.yope.AudioCache.action.LOAD_CACHE")) {
            String filename =
                    intent.getStringExtra(
                            "com.evvelia.diamond.yope.extra.FILENAME"
                    );

            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0)
            ) {
                filename = currentFilename;
            }

            // Same fallback as saving; an empty result or a name already loading is ignored by
            // startLoading.
            startLoading(filename);
        } else if (action.equals("com.evvelia.diamond.yope.AudioCache.action.SET_ITEM")) {
            //Nothing to do
        } else if (action.equals("com.evvelia.diamond.yope.AudioCache.action.DOWNLOAD")) {
            String fromUri =
                    intent.getStringExtra("com.evvelia.diamond.yope.extra.FROM_URI");

            boolean overwrite =
                    intent.getBooleanExtra(
                            "com.evvelia.diamond.yope.extra.OVERWRITE",
                            false
                    );

            boolean autoplay =
                    intent.getBooleanExtra(
                            "com.evvelia.diamond.yope.extra.AUTOPLAY",
                            false
                    );

            // The autoplay PendingIntent is passed through to the downloader and fired by a
            // receiver once the file is in place.
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra(
                            "com.evvelia.diamond.yope.extra.AUTOPLAY_INTENT"
                    );
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.evvelia.diamond.yope.AudioCache.action.DELETE")) {
            String fromUri =
                    intent.getStringExtra("com.evvelia.diamond.yope.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when clients bind again
     * after all had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Reports file deletions that a map performs itself. It is declared before cacheMap because
     * the cacheMap initializer passes it, and instance fields are initialized in source order.
     */
    private AudioCacheMap.DeleteListener mapListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public void onDeleteResult(String fromUri,
                                           String filePath,
                                           boolean result) {
                    if (result) {
                        broadcastDeleted(fromUri, filePath);
                    } else {
                        broadcastErrorMessage(
                                fromUri,
                                getString(R.string.unable_to_delete_file, filePath)
                        );
                    }
                }
            };

    /**
     * Initial unnamed map, active until the first switchToFile; currentFilename stays ""
     * meanwhile, which is what makes that first named switch merge these entries.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(
            getDefaultCacheSize(),
            mapListener
    );

    /**
     * Attached to the active map and to any map switched to or merged, so every status change from
     * them stamps lastChangeTime and turns hasUnsavedChanges true.
     */
    private AudioCacheListener.Listener statusListener =
            new AudioCacheListener.Listener() {
                @Override
                public void onStatusChanged(String fromUri,
                                            CacheState status) {
                    // Example: a change at 7000 after a save confirmed at 6500 makes the next
                    // saveIfChanged start a save.
                    long changeTime = System.currentTimeMillis();
                    lastChangeTime = changeTime;

                    Intent intent = new Intent();
                    intent.setAction(
                            "com.evvelia.diamond.yope.AudioCache.broadcast.STATUS_CHANGE"
                    );
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(
                            "com.evvelia.diamond.yope.extra.STATUS",
                            status.name()
                    );
                    intent.putExtra(
                            "com.evvelia.diamond.yope.extra.FILE",
                            fromUri
                    );
                    broadcastManager.sendBroadcast(intent);

                    if (clientListener != null) {
                        clientListener.onStatusChanged(fromUri, status);
                    }
                }
            };

    /**
     * Handles FileDownloader results. A result is applied to the active map when its
     * AUDIO_CACHE_FILENAME equals currentFilename or when the active map already tracks the URI;
     * each action is checked in turn and only the matching block runs.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename =
                    intent.getStringExtra(
                            "com.evvelia.diamond.yope.extra.AUDIO_CACHE_FILENAME"
                    );
            // False for downloads started under another cache file, for example before a
            // switchToFile, and for results with no filename tag.
            boolean updatesCurrentCache =
                    (audioCacheFilename != null
                            && audioCacheFilename.equals(currentFilename));
            if ("com.evvelia.diamond.yope.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.evvelia.diamond.yope.extra.FROM_URI");

                if (fromUri != null
                        && fromUri.length() > 0
                        && (updatesCurrentCache
                            || cacheMap.isTracked(fromUri))
                ) {
                    String path = intent.getStringExtra("com.evvelia.diamond.yope.extra.TO_PATH");
                    cacheMap.setItemStatus(fromUri, CacheState.DOWNLOADING);
                    // A started download is also recorded as pending, so a later download call for
                    // the same URI returns early.
                    addPendingDownload(fromUri);
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(
                            "com.evvelia.diamond.yope.AudioCache.broadcast.DOWNLOADING"
                    );
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(
                            "com.evvelia.diamond.yope.extra.FROM_URI",
                            fromUri
                    );
                    resultIntent.putExtra(
                            "com.evvelia.diamond.yope.extra.TO_PATH",
                            path
                    );
                    broadcastManager.sendBroadcast(resultIntent);
                }
            }

            if ("com.evvelia.diamond.yope.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evvelia.diamond.yope.extra.FROM_URI");

                if (fromUri != null
                        && fromUri.length() > 0
                ) {
                    // A finished download is pinned; deleteCachedFile unpins it again when the
                    // file is removed.
                    if (updatesCurrentCache
                            || cacheMap.isTracked(fromUri)
                    ) {
                        String path = intent.getStringExtra("com.evvelia.diamond.yope.extra.TO_PATH");
                        cacheMap.setItemPinned(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheState.DOWNLOADED);
                        boolean autoplay =
                                intent.getBooleanExtra(
                                        "com.evvelia.diamond.yope.extra.AUTOPLAY",
                                        false
                                );
                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra(
                                            "com.evvelia.diamond.yope.extra.AUTOPLAY_INTENT"
                                    );
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    //Ignore
                                }
                            }
                        }

                        // Computed before the URI is removed below, because isPendingDownload
                        // would always be false afterwards; a result for the current cache counts
                        // even when the URI was not pending.
                        boolean removeFromPending =
                                updatesCurrentCache
                                        || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);

                        // Example: two downloads raise activeDownloads to 2; the first result
                        // leaves 1 and keeps the foreground notification, and the second reaches
                        // 0, saves a changed map and removes the notification.
                        if (removeFromPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A result for another cache file is forwarded to AudioCacheUpdater with all
                    // the original extras plus KEY and PATH, so that file records the download;
                    // this also runs when the block above already applied the result because the
                    // active map tracks the URI.
                    if (!updatesCurrentCache) {
                        String path = intent.getStringExtra("com.evvelia.diamond.yope.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && path != null && !path.isEmpty()
                        ) {
                            Intent resultIntent = new Intent(
                                    "com.evvelia.diamond.yope.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            if (intent != null) {
                                resultIntent.putExtras(intent.getExtras());
                            }
                            resultIntent.putExtra(
                                    "com.evvelia.diamond.yope.extra.AUDIO_CACHE_FILENAME",
                                    audioCacheFilename
                            );
                            resultIntent.putExtra(
                                    "com.evvelia.diamond.yope.extra.KEY",
                                    fromUri
                            );
                            resultIntent.putExtra(
                                    "com.evvelia.diamond.yope.extra.PATH",
                                    path
                            );
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this,
                                    resultIntent
                            );
                        }
                    }

                }
            }

            // Progress updates are shown only for results that match the active map, and only
            // while the notification channel and manager from onCreate exist.
            if ("com.evvelia.diamond.yope.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.evvelia.diamond.yope.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && (updatesCurrentCache
                            || cacheMap.isTracked(fromUri))
                ) {
                    long progress =
                            intent.getLongExtra(
                                    "com.evvelia.diamond.yope.extra.PROGRESS_BYTES",
                                    0L
                            );
                    long length =
                            intent.getLongExtra(
                                    "com.evvelia.diamond.yope.extra.TOTAL_BYTES",
                                    0L
                            );

                    String label = "";
                    String path =
                            intent.getStringExtra(
                                    "com.evvelia.diamond.yope.extra.TO_PATH"
                            );
                    if (path != null) {
                        label = path;
                        // The label is the part of the path after the last '/' or, when there is
                        // none, after the last '\\'. Example: "/files/audio_cache/x.mp3" shows
                        // "x.mp3", and a missing TO_PATH leaves the text empty.
                        int pos = label.lastIndexOf('/');
                        if (pos < 0) {
                            pos = label.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            label = label.substring(
                                    pos + 1
                            );
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(label)
                            .setProgress((int) length, (int) progress, false)
                            .build();

                    // Notifying with the foreground id updates the foreground notification in
                    // place instead of posting a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // The item becomes CANCELLED for any matching result, but the pending set and
            // activeDownloads change only when removeFromPending holds.
            if ("com.evvelia.diamond.yope.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.evvelia.diamond.yope.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && (updatesCurrentCache
                            || cacheMap.isTracked(fromUri))
                ) {
                    cacheMap.setItemStatus(fromUri, CacheState.CANCELLED);
                    // Evaluated before the removal below for the same reason as in the DOWNLOADED
                    // branch.
                    boolean removeFromPending =
                            updatesCurrentCache
                                    || isPendingDownload(fromUri);

                    if (removeFromPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // The item becomes ERROR for any matching result; the pending set and counter follow
            // the same rule as for a cancellation.
            if ("com.evvelia.diamond.yope.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.evvelia.diamond.yope.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && (updatesCurrentCache
                            || cacheMap.isTracked(fromUri))
                ) {
                    cacheMap.setItemStatus(fromUri, CacheState.ERROR);

                    String errorMessage =
                            intent.getStringExtra("com.evvelia.diamond.yope.extra.ERROR_MESSAGE");
                    // A non-empty message goes out as an AudioCache ERROR with the message and the
                    // URI in FILE; otherwise the bare generic error is sent.
                    if (errorMessage != null
                            && errorMessage.length() > 0
                    ) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(
                                "com.evvelia.diamond.yope.AudioCache.broadcast.ERROR"
                        );
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(
                                "com.evvelia.diamond.yope.extra.ERROR_MESSAGE",
                                errorMessage
                        );
                        resultIntent.putExtra(
                                "com.evvelia.diamond.yope.extra.FILE",
                                fromUri
                        );
                        broadcastManager.sendBroadcast(resultIntent);
                    } else {
                        broadcastError();
                    }
                    boolean removeFromPending =
                            updatesCurrentCache
                                    || isPendingDownload(fromUri);

                    if (removeFromPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results, keyed by KEY, for downloads forwarded from another cache
     * file. SAVED always re-broadcasts DOWNLOADED and fires the autoplay intent when requested,
     * while only a key that is still pending lowers activeDownloads.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            if ("com.evvelia.diamond.yope.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.evvelia.diamond.yope.extra.KEY");

                if (key != null
                        && key.length() > 0
                ) {
                    String path = intent.getStringExtra("com.evvelia.diamond.yope.extra.PATH");
                    boolean autoplay =
                            intent.getBooleanExtra(
                                    "com.evvelia.diamond.yope.extra.AUTOPLAY",
                                    false
                            );
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra(
                                        "com.evvelia.diamond.yope.extra.AUTOPLAY_INTENT"
                                );
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                //Ignore
                            }
                        }
                    }

                    // Only a key that is still pending is removed and counted down, so a result
                    // for a key that is not pending leaves activeDownloads unchanged.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // A cancelled or failed update sends no broadcast; it only clears a pending key and
            // lowers the counter.
            if ("com.evvelia.diamond.yope.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.evvelia.diamond.yope.extra.KEY");
                if (key != null
                        && key.length() > 0
                ) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.evvelia.diamond.yope.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.evvelia.diamond.yope.extra.KEY");
                if (key != null
                        && key.length() > 0
                ) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results for both plain loads and merge requests, told apart by
     * MERGE_AND_DELETE. Plain results are applied only for the name in loadingFilename, or, for
     * LOADED, for currentFilename.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();

            if ("com.evvelia.diamond.yope.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.evvelia.diamond.yope.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra(
                                "com.evvelia.diamond.yope.extra.MERGE_AND_DELETE",
                                false
                        );
                // The loaded secondary map takes in the active map's entries, becomes the active
                // map and is registered under currentFilename; the secondary file, a not-found
                // flag and the removal of its registry entry then retire that name.
                if (mergeAndDelete) {
                    boolean merged = false;
                    // A name that became current in the meantime is skipped, so the active cache
                    // file is never merged into itself or deleted here.
                    if (filename != null
                            && filename.length() > 0
                            && !filename.equals(currentFilename)
                    ) {
                        AudioCacheMap cacheMap = getCache(filename);
                        if (cacheMap != null) {
                            cacheMap.deleteListener = mapListener;
                            cacheMap.statusListener = statusListener;
                            if (cacheMap != AudioCacheService.this.cacheMap) {
                                if (AudioCacheService.this.cacheMap != null) {
                                    cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                            }

                            AudioCacheService.this.cacheMap = cacheMap;
                            registerCache(currentFilename, AudioCacheService.this.cacheMap);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            File cacheFile = getFileStreamPath(filename);
                            String path = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                // The merged cache file is removed; the result is not used
                                new DeleteFileTask((boolean result) -> {
                                }).execute(path);
                            }
                            // Flagged so mergeAndDeleteFile does not ask the loader for this name
                            // again.
                            markFileNotFound(AudioCacheService.this, filename);

                            if (filename.length() > 0) {
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            }
                            merged = true;
                        }
                    }
                    // Stamping a change makes hasUnsavedChanges true, so the merged map is saved
                    // under currentFilename by the next saveIfChanged. Example: last save at 5000
                    // and merge at 6000 give 6000 > 5000.
                    if (merged) {
                        long changeTime = System.currentTimeMillis();
                        lastChangeTime = changeTime;
                        broadcastLoaded(filename);
                    }
                } else if (filename != null
                        && filename.length() > 0
                        && filename.equals(currentFilename)
                ) {
                    // A plain load of the current name: switchCache takes the map now registered
                    // for it and, when that differs from the active map, merges in the entries
                    // gathered while loading, so they are kept.
                    switchCache(filename, true);
                    if (filename.equals(queuedFilename)) {
                        queuedFilename = "";
                    }
                    long changeTime = System.currentTimeMillis();
                    lastChangeTime = changeTime;
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            }

            // Only the load in flight is reported as cancelled; results for stale names are
            // ignored.
            if ("com.evvelia.diamond.yope.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.evvelia.diamond.yope.extra.FILENAME");
                if (filename != null
                        && filename.equals(loadingFilename)
                ) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.evvelia.diamond.yope.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename =
                        intent.getStringExtra("com.evvelia.diamond.yope.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra(
                                "com.evvelia.diamond.yope.extra.MERGE_AND_DELETE",
                                false
                        );
                // For a merge, a missing file is only flagged; no error is broadcast and
                // loadingFilename is left alone.
                if (mergeAndDelete) {
                    markFileNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null
                            && filename.equals(loadingFilename)
                    ) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            if ("com.evvelia.diamond.yope.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra("com.evvelia.diamond.yope.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra(
                                "com.evvelia.diamond.yope.extra.MERGE_AND_DELETE",
                                false
                        );
                // A failed merge sends nothing; only the plain load in flight is reported as an
                // error.
                if (!mergeAndDelete
                        && filename != null
                        && filename.equals(loadingFilename)
                ) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles saver results for the save in flight only; SAVED, CANCELLED and ERROR each clear
     * savingFilename and then start a queued load, if one is set.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            if ("com.evvelia.diamond.yope.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.evvelia.diamond.yope.extra.FILENAME");
                if (filename != null
                        && filename.equals(savingFilename)
                ) {
                    // The time the confirmation arrives, not the time the save started, becomes
                    // lastSavedTime.
                    long timeValue = System.currentTimeMillis();
                    lastSavedTime = timeValue;

                    Intent resultIntent = new Intent();
                    resultIntent.setAction(
                            "com.evvelia.diamond.yope.AudioCache.broadcast.SAVED"
                    );
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(
                            "com.evvelia.diamond.yope.extra.FILENAME",
                            filename
                    );
                    broadcastManager.sendBroadcast(resultIntent);
                    savingFilename = "";
                    // The queued load starts only after the save result, so a file is never read
                    // while its save is still running.
                    if (queuedFilename != null
                            && queuedFilename.length() > 0
                    ) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.evvelia.diamond.yope.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.evvelia.diamond.yope.extra.FILENAME");
                if (filename != null
                        && filename.equals(savingFilename)
                ) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null
                            && queuedFilename.length() > 0
                    ) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.evvelia.diamond.yope.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra("com.evvelia.diamond.yope.extra.FILENAME");
                if (filename != null
                        && filename.equals(savingFilename)
                ) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null
                            && queuedFilename.length() > 0
                    ) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
}
