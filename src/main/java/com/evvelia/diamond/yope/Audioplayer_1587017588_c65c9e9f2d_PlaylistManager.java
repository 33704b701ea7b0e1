/*
 * Runs playlist work one intent at a time on the IntentService worker thread. A LOAD intent reads
 * a playlist file and, if it is recent enough, builds it and hands it to AudioService. An EXPAND
 * intent rebuilds the current playlist with tracks from four resource string arrays and may then
 * save it. A SAVE intent writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a field and in a private preferences file, and each result goes out as a local
 * broadcast. The static currentPlaylist is shared by all instances and the static helpers, while
 * CANCEL is acted on in onStartCommand on the main thread.
 */
package com.evvelia.diamond.yope;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService for managing playlists. Loading, expanding and saving playlists is done in the background.
 */
public class Audioplayer_1587017588_c65c9e9f2d_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix, and getIntentPrefix exposes it so
     * receivers can match the broadcasts.
     */
    private static final String INTENT_PREFIX = "com.evvelia.diamond.yope.Audioplayer_1587017588_c65c9e9f2d.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.evvelia.diamond.yope.PlaylistManager.extra.";
    private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
    private static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = INTENT_PREFIX + "broadcast.ERROR";
    /**
     * Name of the private preferences file; only the "STATUS" key is written to it, through
     * setStatus.
     */
    private static final String PREFS_NAME = "com.evvelia.diamond.yope.Audioplayer_1587017588_c65c9e9f2d.PlaylistManager";

    //Extra keys for the intents, so the data can be accessed
    private static final String FILES_RESID_KEY = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RESID_KEY = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RESID_KEY = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RESID_KEY = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String FILENAME_KEY = EXTRA_PREFIX + "FILENAME";
    private static final String SAVE_KEY = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String STATUS_KEY = EXTRA_PREFIX + "STATUS";
    private static final String PLAYLIST_ID_KEY = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Used only when a LOAD intent has no max-age extra; newLoadIntent always puts 0, which turns
     * the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    private static final String MAX_AGE_KEY = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Static, so it outlives a single service instance; the broadcast methods and
     * setCurrentPlaylist replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * touch them while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1587017588_c65c9e9f2d_PlaylistManager() {
        super("Audioplayer_1587017588_c65c9e9f2d_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness test, so any readable file is built,
     * whatever its age.
     */
    static Intent newLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587017588_c65c9e9f2d_PlaylistManager.class);
        intent.putExtra(FILENAME_KEY, playlistFileName);
        intent.putExtra(MAX_AGE_KEY, 0L);
        return intent;
    }

    /**
     * Returns null unless the file is read, not cancelled or failed, and fresh enough. Example:
     * with a max age of 86,400,000 ms and a file modified 25 hours ago, elapsed is 90,000,000 ms,
     * so the status becomes STALE and null is returned. If the read ends cancelled or failed
     * without an exception, the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSeconds) {
        Playlist retval = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before reading, so the file's age is measured from the start
                // of the request.
                long maxWriteTime = System.currentTimeMillis();
                playlistStore.readFrom(this, filename);
                if(!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    //Only load the playlist if the data isn't too old
                    long elapsedTime = (maxWriteTime - playlistStore.lastModified);
                    // A negative elapsed time means the file's modified time is later than the
                    // request time; it also counts as STALE when an age limit is set.
                    if (maxAgeInMilliSeconds > 0 && (elapsedTime < 0 || elapsedTime > maxAgeInMilliSeconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        retval = playlistStore.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        //Hand the new playlist to the audio service
                        AudioService.playlistLoaded(retval);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass and would otherwise be reported as
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return retval;
    }

    /**
     * Reads the status from the shared preference file.
     * @param context   The context used to open the preferences
     * @return          The persisted current status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status was ever stored. Enum.valueOf throws
        // IllegalArgumentException if the stored string matches no PlaylistStatus name.
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return retval;
    }

    public static String getIntentPrefix() {
        return INTENT_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last status written by any
     * instance of the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so none of them can run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so even bad input passes
                // through LOADING before ending at ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_KEY);
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_KEY, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist returnPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes priority over any result. The expander check can also see
                    // a builder left over from an earlier EXPAND in this instance, because the
                    // field is never reset.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename);
                    } else {
                        if (returnPlaylist != null) {
                            broadcastPlaylistLoaded(returnPlaylist, filename);
                        } else {
                            // A null result sends NOT_LOADED carrying the status: STALE,
                            // NOT_FOUND, ERROR_LOADING, or LOADING when the read failed without an
                            // exception.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works only on a currentPlaylist already set by a load broadcast or by
                // setCurrentPlaylist; otherwise it falls to the else branch that sends
                // ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.playlistId;
                    final int filesResId = intent.getIntExtra(FILES_RESID_KEY, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RESID_KEY, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RESID_KEY, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RESID_KEY, 0);
                    final String filename = intent.getStringExtra(FILENAME_KEY);
                    final boolean saveAfterExpand;
                    // An empty filename turns saving off. A null filename leaves the SAVE extra in
                    // charge, and savePlaylist then rejects it with ERROR_SAVING.
                    if ("".equals(filename)) {
                        saveAfterExpand = false;
                    } else {
                        saveAfterExpand = intent.getBooleanExtra(SAVE_KEY, false);
                    }
                    Playlist returnPlaylist = null;

                    // The cancelled flag is checked once, before building starts; a cancel that
                    // arrives later is seen through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.playlistId);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder gets the current playlist's id and asset folder, and
                                // the next lines copy its metadata, so only the tracks come from
                                // the resource arrays.
                                expander = new Playlist.PlaylistBuilder(currentPlaylist.playlistId, currentPlaylist.assetFolder);
                                if (expander != null) {
                                    final String[] filesStringArray = resources.getStringArray(filesResId);
                                    final String[] titlesStringArray = resources.getStringArray(titlesResId);
                                    final String[] descriptionsStringArray = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypesStringArray = resources.getStringArray(trackTypesResId);
                                    expander.description = currentPlaylist.description;
                                    expander.imageUrl = currentPlaylist.imageUrl;
                                    expander.author = currentPlaylist.author;
                                    expander.link = currentPlaylist.link;
                                    returnPlaylist = expander.addTracks(filesStringArray, titlesStringArray, descriptionsStringArray, trackTypesStringArray).build();
                                }
                            }
                        }
                    }

                    // Cancellation is tested before the result, so a cancelled build is reported
                    // as CANCELLED_EXPANDING even if it returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (returnPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // broadcastPlaylistExpanded below is the call that replaces
                        // currentPlaylist with the expanded playlist, so the order of these two
                        // calls decides which object AudioService receives.
                        AudioService.playlistExpanded(currentPlaylist);
                        if (returnPlaylist != null) {
                            broadcastPlaylistExpanded(returnPlaylist);
                        }

                        // The save runs after the expanded broadcast, so the status moves
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if(saveAfterExpand) {
                            savePlaylist(returnPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist exists, so the error carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError();
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME_KEY);
                // This saves the static currentPlaylist; a null playlist or a missing filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //Do nothing. This is handled in onStartCommand()
            }
        }
    }

    /**
     * success becomes true only when write returns normally. Invalid arguments and an IOException
     * both fall through to ERROR_SAVING and an error broadcast; a null filename is left out of
     * that broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistStore = new Playlist.PlaylistLoader(playlist);
            if(playlistStore == null) {
                return;
            }
            try {
                playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            }
        }
        if(!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename);
        }
    }

    /**
     * Sets the field for this instance's broadcasts and onDestroy, and the preference for the
     * static readers.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus("STATUS", s);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(CATEGORY_DEFAULT);
        // currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist
        // already gets this playlist.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(FILENAME_KEY, filename);
        broadcastIntent.putExtra(PLAYLIST_ID_KEY, playlist.playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory(CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        broadcastIntent.putExtra(PLAYLIST_ID_KEY, playlist.playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded.
        broadcastIntent.putExtra(STATUS_KEY, status.name());
        broadcastIntent.putExtra(FILENAME_KEY, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_KEY, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    private void broadcastError() {
        broadcastError(null, null);
    }

    private void broadcastError(String filename) {
        broadcastError(filename, null);
    }

    /**
     * Status is always included; the filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_KEY, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(FILENAME_KEY, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_KEY, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only while the status is not SAVING, so a save in
        // progress is not flagged by this code.
        if(status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                if(expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Helper function to write status into a shared preferences file. The preference file is
     * persistent, so we can share data between instances.
     * @param key The key (field name) to save to
     * @param status The status to save
     */
    private void saveStatus(String key, PlaylistStatus status) {
        // commit writes synchronously, so the status is stored before the broadcast that follows
        // it is sent.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
