/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a playlist file and checks its
 * age. EXPAND builds a fuller playlist from the current one plus four string-array resources. SAVE
 * writes the current playlist to a file. The shared static current playlist is where EXPAND and
 * SAVE start, and a successful load or expansion replaces it. Each step records a status in a
 * volatile field and in private SharedPreferences, so other components can poll it through the
 * static queries, and ends by sending a local broadcast; CANCEL is acted on in onStartCommand, on
 * the main thread, by flagging the running loader or builder.
 */
package com.evvelia.diamond.yope;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587016827_7b5f78900a_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers of the static accessors; EXPAND and SAVE read it,
     * and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Status of this instance, mirrored into SharedPreferences by setStatus; volatile because the
     * worker thread writes it while onDestroy and broadcasts read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the latest load or save, and below it the builder of the latest expansion;
     * volatile so cancel requests on the main thread see the objects the worker thread set up.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and not cleared afterwards in this instance, so any later LOAD or
     * EXPAND it handles ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1587016827_7b5f78900a_PlaylistManager() {
        super("Audioplayer_1587016827_7b5f78900a_PlaylistManager");
    }

    /**
     * A max age of 0 turns the age check off in loadPlaylist, so a playlist of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent("com.evvelia.diamond.yope.Audioplayer_1587016827_7b5f78900a.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1587016827_7b5f78900a_PlaylistManager.class);
        intent.putExtra("com.evvelia.diamond.yope.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.evvelia.diamond.yope.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the status last committed by putStatus, so it works from any component without a
     * service instance; UNKNOWN when nothing is stored, and a stored string that is not a constant
     * name makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(
                "com.evvelia.diamond.yope.Audioplayer_1587016827_7b5f78900a.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    sp.getString(
                            "STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Common prefix of the action and broadcast names used here; the extra keys use a different
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.evvelia.diamond.yope.Audioplayer_1587016827_7b5f78900a.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts sent through this stay within the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a load still running or pending is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.evvelia.diamond.yope.Audioplayer_1587016827_7b5f78900a.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued and reaches onHandleIntent, which does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * commit writes synchronously, so the static queries see the new value as soon as this
     * returns.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = this.getSharedPreferences(
                "com.evvelia.diamond.yope.Audioplayer_1587016827_7b5f78900a.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(key, value.name());
                ed.commit();
            }
        }
    }

    /**
     * EXPANDING counts as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * While the manager loads or expands, the screen waits for its broadcast.
     */
    static boolean isWorking(ContextWrapper cw) {
        return isLoading(cw);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reports true for EXPANDING as well as SAVING.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Keeps the field, used in broadcasts, and the stored copy, read by other components, in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * Carries the current status name so receivers can tell which step failed; the filename and id
     * extras are added only when given.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.evvelia.diamond.yope.Audioplayer_1587016827_7b5f78900a.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvelia.diamond.yope.PlaylistManager.extra.STATUS", status.name());
        if (playlistFileName != null) {
            intent.putExtra("com.evvelia.diamond.yope.PlaylistManager.extra.FILENAME", playlistFileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.evvelia.diamond.yope.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null list, a null or empty name, or a write failure all end as ERROR_SAVING with an error
     * broadcast; success ends as SAVED with PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist list, String saveFileName) {
        if (list != null && saveFileName != null && !"".equals(saveFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader with a writing one while status is SAVING keeps onDestroy from
            // cancelling it.
            loader = new Playlist.PlaylistLoader(list);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, saveFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(saveFileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveFileName, null);
    }

    private void broadcastPlaylistSaved(String playlistFileName) {
        Intent intent = new Intent();
        intent.setAction("com.evvelia.diamond.yope.Audioplayer_1587016827_7b5f78900a.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvelia.diamond.yope.PlaylistManager.extra.FILENAME", playlistFileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the built playlist only when reading succeeds and the age check passes; otherwise
     * null, with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader reports
     * cancelled or failed.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
        Playlist list = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before reading, so the time spent reading does not add to the playlist's
                // age.
                long now = System.currentTimeMillis();
                loader.readFrom(this, playlistFileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // A positive max age rejects playlists older than it, or dated in the future.
                    long difference = now - loader.lastModified;
                    // Example: with a max age of 86400000 and a file modified two hours earlier,
                    // difference is 7200000 and the playlist is built; a file modified thirty
                    // hours earlier gives STALE.
                    if (maxAgeMillis <= 0L || (difference >= 0L && difference <= maxAgeMillis)) {
                        list = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(list);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Reached only for a missing file, since this catch comes before the broader
                // IOException one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return list;
    }

    /**
     * Runs on the worker thread, one intent at a time, in the order the intents arrived.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.evvelia.diamond.yope.Audioplayer_1587016827_7b5f78900a.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra("com.evvelia.diamond.yope.PlaylistManager.extra.FILENAME");
                // Without the extra, the max age falls back to 86400000 ms, that is 24 hours;
                // createLoadIntent always passes 0.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.evvelia.diamond.yope.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    Playlist loaded = loadPlaylist(playlistFileName, maxAgeMillis);
                    // Any of the three cancel signals, set from the main thread, turns the result
                    // into CANCELLED_LOADING even when loading succeeded.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // Broadcast either that the playlist has been loaded or it failed to load.
                        Intent broadcastIntent = null;
                        if (loaded != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.evvelia.diamond.yope.Audioplayer_1587016827_7b5f78900a.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successfully loaded playlist replaces the current one.
                            currentPlaylist = loaded;
                            broadcastIntent.putExtra("com.evvelia.diamond.yope.PlaylistManager.extra.FILENAME", playlistFileName);
                            broadcastIntent.putExtra("com.evvelia.diamond.yope.PlaylistManager.extra.PLAYLIST_ID", loaded.playlistId);
                        } else {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.evvelia.diamond.yope.Audioplayer_1587016827_7b5f78900a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded, for example
                            // NOT_FOUND or STALE.
                            broadcastIntent.putExtra("com.evvelia.diamond.yope.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.evvelia.diamond.yope.PlaylistManager.extra.FILENAME", playlistFileName);
                        }
                        if (broadcastIntent != null) {
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                } else {
                    // A null or empty filename is rejected before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if ("com.evvelia.diamond.yope.Audioplayer_1587016827_7b5f78900a.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever playlist was last loaded, expanded or set; with
                // none, it fails at once with ERROR_EXPANDING and no id.
                Playlist template = currentPlaylist;
                if (template != null) {
                    Playlist list = null;
                    String templateId = template.playlistId; // Might be needed for error message.
                    // Missing resource ids default to 0, which getStringArray does not resolve, so
                    // it throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.evvelia.diamond.yope.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.evvelia.diamond.yope.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("com.evvelia.diamond.yope.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.evvelia.diamond.yope.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFileName = intent.getStringExtra("com.evvelia.diamond.yope.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check, so saving then depends on the
                    // boolean extra alone and savePlaylist reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra(
                            "com.evvelia.diamond.yope.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL handled earlier in this instance ends the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.playlistId);
                        return;
                    } else {
                        Resources res = this.getResources();
                        if (res != null) {
                            this.expander = new Playlist.PlaylistBuilder(template.playlistId, template.assetFolder);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descsResId);
                                String[] types = res.getStringArray(typesResId);
                                // Header fields are copied from the template, while the tracks
                                // come from the four parallel resource arrays.
                                expander.imageUrl = template.imageUrl;
                                expander.author = template.author;
                                expander.description = template.description;
                                expander.link = template.link;
                                list = expander.addTracks(files, titles, descs, types).build();
                            }
                        }
                    }
                    // A cancel that arrives while building wins over a built list.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templateId);
                    } else if (list != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(template);
                        if (list != null) {
                            // Broadcast that the expanded playlist is ready.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.evvelia.diamond.yope.Audioplayer_1587016827_7b5f78900a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded list becomes the current one, so a later SAVE writes
                            // it.
                            currentPlaylist = list;
                            broadcastIntent.putExtra("com.evvelia.diamond.yope.PlaylistManager.extra.PLAYLIST_ID", list.playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs in this same worker call, right after the PLAYLIST_EXPANDED
                        // broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(list, saveFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templateId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.evvelia.diamond.yope.Audioplayer_1587016827_7b5f78900a.PlaylistManager.action.SAVE".equals(intent.getAction())) {
                // SAVE writes whatever playlist is current at the moment this intent is handled.
                setStatus(PlaylistStatus.SAVING);
                Playlist list = currentPlaylist;
                String saveFileName = intent.getStringExtra("com.evvelia.diamond.yope.PlaylistManager.extra.FILENAME");
                savePlaylist(list, saveFileName);
            } else if ("com.evvelia.diamond.yope.Audioplayer_1587016827_7b5f78900a.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }
}
