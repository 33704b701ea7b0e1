/*
 * Runs an audio playlist screen. It gets a playlist either by building it from track resource
 * arrays or through the Audioplayer_1587016827_7b5f78900a_PlaylistManager service, shows it in a
 * RecyclerView, and binds to AudioService for playback and to AudioCacheService for cached files.
 * Player and manager results come back as local broadcasts to the inner receivers; player
 * broadcasts are ignored unless isPlayingThisPlaylist holds, so another screen's playback never
 * shows here. onStart creates the bindings and receivers and onStop releases them, while the seek
 * bar, time labels, title and play/pause buttons are resynced on connect and on each state
 * broadcast. Shuffle and repeat modes live in shared preferences and are pushed into both the
 * local playlist and the service's copy. A row's context menu offers track info, sharing, and
 * setting the track as a ringtone, notification or alarm sound after the needed permissions are
 * granted.
 */
package com.evvelia.diamond.yope;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1587016827_7b5f78900a
        extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {
    /**
     * Intent extra with a playlist index to play once both the playlist and the service are
     * available. An absent extra reads as NO_AUTOPLAY.
     */
    private static final String AUTOPLAY_TRACK_EXTRA = "AutoPlayTrack";
    /**
     * Intent extra that, when true, clears playOnStart in onCreate, so opening the screen from a
     * notification does not start the first track.
     */
    private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";

    private static boolean initialized = true;

    /**
     * Static, so every instance shares one helper; isAdEnabled asks it with the placement name
     * "none".
     */
    private static AndromoActivity.AdHelper adGate = new AndromoActivity.AdHelper();


    /**
     * Name given to every playlist built here: the one built from resources in onCreate and the
     * one handed to the expand request.
     */
    private static final String PLAYLIST_STORAGE_KEY = "Audioplayer_1587016827_7b5f78900a/playlist_2";

    /**
     * File the manager loads from, saves to and expands into. The download action also uses it in
     * its reload intent, so all of these must keep the same name.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1587016827_7b5f78900a_playlist.json";

    /**
     * Cache file of this screen. Once the cache service connects, its entries are merged through
     * mergeAndDeleteFile after switching to the shared file.
     */
    private static final String CACHE_FILENAME = "Audioplayer_1587016827_7b5f78900a_cache.dat";

    /**
     * getEventPrefix lowercases this and appends "_event", so "Audio" becomes "audio_event".
     */
    private static final String GA_EVENT_PREFIX = "Audio";

    /**
     * Preferences file for the shuffle and repeat modes. The list position goes through
     * getPreferences instead, which uses the activity's own file, so those keys never mix with
     * these.
     */
    private static final String PREFS_NAME = "com.evvelia.diamond.yope.AudioActivity";

    /**
     * Key for the first fully visible row, written by saveListPosition and read by
     * restoreListPosition.
     */
    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * Key for the playlist's player state name, written next to the row index in saveListPosition.
     */
    private static final String PLAYER_STATE_KEY = "playerState";

    /**
     * Key for the playlist's current index, written in saveListPosition.
     */
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Holds a ShuffleMode constant name. loadSavedShuffleMode parses it with valueOf, so renaming
     * a constant makes an old saved value throw.
     */
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Holds a RepeatMode constant name, parsed back with valueOf in loadSavedRepeatMode.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Bundle keys from here on are written in onSaveInstanceState and read in onCreate. This one
     * holds nowPlayingText, which onCreate puts back into the title view.
     */
    private static final String NOW_PLAYING_TEXT_TAG = "StatusText";

    /**
     * Bundle key for refreshSpinning, so a spinner shown before recreation starts again when
     * onCreateOptionsMenu runs.
     */
    private static final String REFRESH_MODE_KEY = "StartProgressWhenActionReady";

    /**
     * Bundle key for refreshNeeded, which decides whether the refresh action stays in the menu.
     */
    private static final String REFRESH_NEEDED_KEY = "NeedRefreshAction";

    /**
     * Bundle key for playlistExpandable. A recreated activity keeps it when the manager is busy,
     * because onCreate recomputes it only on a fresh start.
     */
    private static final String IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Bundle key for trackInfoShowing, the open or closed state of the info dialog.
     */
    private static final String IS_SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

    /**
     * Bundle key holding pendingTrack as a Parcelable. Its presence alone makes onCreate treat
     * track info as requested.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

    /**
     * Bundle key for lastBadHtml.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";

    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";

    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";

    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";

    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";

    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";

    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    /**
     * Bundle key for the info dialog's scroll offset, stored only while that dialog is showing.
     */
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    /**
     * Delay between seek bar refreshes in progressRunnable: 1000 ms, so position and time update
     * once per second while playing.
     */
    private static final long TIMER_INTERVAL = 1000L;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. Sent as the MAX_AGE_MILLISECS extra of a load request,
     * while 0 is sent when track info state is being restored.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    /**
     * NO_SOUND_TYPE and NO_POSITION also mean "no pending permission request" in
     * pendingPermissionType and pendingPermissionTrack.
     */
    private static final int NO_SOUND_TYPE = -1;

    /**
     * Value the service's getCurrentPosition and getDuration report when there is no position. It
     * is also the idle value of pendingPermissionTrack, and an item id with this value is passed
     * to the superclass in onContextItemSelected.
     */
    private static final int NO_POSITION = -1;

    /**
     * autoPlayTrack value meaning nothing to auto-play; any value of 0 or more is a playlist
     * index.
     */
    private static final int NO_AUTOPLAY = -1;

    /**
     * Managed dialog id for the track details. onCreateDialog builds its view once and
     * onPrepareDialog fills it from the trackInfo* fields each time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * Managed dialog id for the indeterminate progress dialog. Preparing it is what starts the
     * metadata fetch for pendingTrack.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * pending set-as-sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Sound type codes 1, 2 and 4 go to SetRingtoneService and soundTypeName. They differ from the
     * menu group ids 1, 2 and 3 used as permission request codes, so alarm needs the mapping in
     * handleStoragePermission and onRequestPermissionsResult.
     */
    private static final int SOUND_TYPE_RINGTONE = 1;

    private static final int SOUND_TYPE_NOTIFICATION = 2;

    private static final int SOUND_TYPE_ALARM = 4;


    /**
     * Menu group id of a set-as-sound request waiting for a permission, and also its request code.
     * Each path that finishes or declines the request resets it to NO_SOUND_TYPE.
     */
    private int pendingPermissionType = NO_SOUND_TYPE;

    /**
     * Playlist row of that waiting request; onRequestPermissionsResult and onActivityResult read
     * it back.
     */
    private int pendingPermissionTrack = NO_POSITION;


    /**
     * Tint for active controls and text. applyThemeColors replaces this default from the toolbar
     * theme or from the category's foreground color.
     */
    private int activeTint = 0xDFFFFFFF;

    /**
     * Tint for shuffle and repeat when off. It is the theme's secondary color computed against
     * activeTint, or activeTint itself when no toolbar theme is set.
     */
    private int inactiveTint = 0xDFFFFFFF;


    /**
     * True from onServiceConnected until onServiceDisconnected or onStop for playbackConnection.
     */
    private boolean serviceBound = false;

    /**
     * Set whenever bindService is called for playback and cleared only in onStop. It keeps onStart
     * from binding a second time after playTrack has already bound, and keeps playTrack from doing
     * so while a bind is on its way.
     */
    private boolean bindPending = false;


    /**
     * Feature switches for the context menu. Each gates both the menu entry and its handling in
     * onContextItemSelected, and the ringtone entry also needs telephony.
     */
    private boolean ringtoneAllowed = true;

    private boolean notificationAllowed = true;

    private boolean alarmAllowed = true;

    private boolean shareAllowed = true;

    /**
     * When false, onCreateOptionsMenu removes the toolbar share action instead of pinning it as an
     * always-shown action.
     */
    private boolean shareActionAllowed = true;

    /**
     * True when Playlist.isExpandable reports the track resources as expandable. The playlist then
     * comes from the manager's load and expand broadcasts instead of being built in onCreate, and
     * onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;

    /**
     * Passed to StationNames.getStationName for the fallback share text; it is not assigned in
     * this class, so it stays -1 here.
     */
    int sourceId = -1;

    /**
     * Flipped by every blinkTimer tick: the tick shows the time label when this is true and hides
     * it when false.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, so showTrackInfo and the fetch error
     * runnables posted to it run there and can touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Set from the launching intent in onCreate. It is consumed once a playlist and the service
     * are both present, whether or not the track actually starts.
     */
    private int autoPlayTrack = NO_AUTOPLAY;

    /**
     * True only for a fresh launch that is not from a notification. The first track then plays if
     * the service is idle, and the flag is cleared after that check.
     */
    private boolean playOnStart;

    /**
     * Set when the activity is retained across a configuration change and cleared on every
     * onPause.
     */
    private boolean configChanging;

    /**
     * Taken from the LocalBinder in playbackConnection. onStop unbinds without clearing it, and
     * only onDestroy sets it to null.
     */
    private AudioService audioService;

    private int controlsBackgroundColor;

    private int displayRotation = -1;


    /**
     * Holds bindService's return value, so it is true as soon as a bind is accepted, before the
     * connection callback. A failed bind leaves it false, and onStart tries again.
     */
    private boolean cacheServiceBound;

    /**
     * The three receivers are registered with broadcastManager in onStart, then unregistered and
     * set to null in onStop; null means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcasts stay inside the app process, so these receivers only hear the app's own
     * services.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * At most one cache reconciliation pass runs. startCacheTask only starts one while this is
     * null, and onStop cancels and clears it so the next start reconciles again.
     */
    private PlaylistCacheTask metadataLoadTask;

    /**
     * True while the info dialog is open. Its OK button and cancel clear it, and it is saved so a
     * recreated activity knows the dialog was up.
     */
    boolean trackInfoShowing;



    /**
     * Inflated once in onCreateDialog; onPrepareDialog looks up its sections, and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoDialogView;

    /**
     * Both are set in onCreate. Later handlers call playlistView.getAdapter() directly, so they
     * rely on onCreate having run first.
     */
    protected RecyclerView playlistView;

    protected LinearLayoutManager layoutManager;

    /**
     * Vertical scroll of the info dialog. It is captured in onSaveInstanceState and applied after
     * layout in onPrepareDialog, and showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;

    /**
     * Each trackInfo* string feeds one dialog section; a null or empty value hides that section's
     * heading, line and text.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Row whose info is requested. It is set before the progress dialog opens, read when that
     * dialog is prepared, cleared when the fetch ends or is cancelled, and saved as a Parcelable
     * so a recreated activity repeats the fetch.
     */
    AudioItem pendingTrack;

    /**
     * Running metadata fetch, kept so cancelling the progress dialog or destroying the activity
     * can cancel it; showTrackInfo and clearTrackInfo drop it once it finishes.
     */
    TrackInfoTask metadataTask;

    /**
     * Restored and saved with the instance state. A live stream whose URL equals it skips the
     * listener stats fetch and opens the dialog with empty stats.
     */
    volatile String lastBadHtml;

    /**
     * Refresh action, non-null only while the menu keeps it. The spinner is this item's expanded
     * action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when a spinner was asked for before the menu existed, and saved across recreation;
     * onCreateOptionsMenu acts on it.
     */
    private boolean refreshSpinning;

    /**
     * Whether the refresh action stays in the menu; set together with playlistExpandable.
     */
    private boolean refreshNeeded;


    /**
     * Playlist shown in the list. On connect it may be replaced by the service's own instance when
     * both are the same list, after which mode and index changes made here reach the player
     * through the shared object.
     */
    private Playlist playlist;

    private AudioCacheListener playerStateHolder;

    /**
     * Looked up again on each refreshPlaybackUi and cleared in onStop, so broadcasts that arrive
     * before the lookup leave the bar untouched.
     */
    private SeekBar seekBar;

    private PlayerType playerType = PlayerType.STREAM;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    /**
     * Last text passed to setTrackTitle. It is compared with the no_track string to tell whether a
     * real title is on screen.
     */
    private String nowPlayingText;

    /**
     * Both buttons are looked up lazily and cached; updatePlayPauseButtons shows exactly one of
     * them.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    // Without a menu item yet, remembers to start the spinner once the menu is created.
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            // The spinner is the item's expanded action view; the request has now been met, so the
            // flag is cleared.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }


    /**
     * Collapses the spinner if the menu exists and always drops a pending start, so a later
     * onCreateOptionsMenu does not show it.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }


    /**
     * Re-reads the seek bar and syncs every playback widget with the service. When the service
     * plays this playlist it sets range, position and both times, restarts progressRunnable while
     * playing and installs the seek listener. In any other case, including when the service is not
     * connected, it resets all widgets to the no_track state. It does nothing when the layout has
     * no seek bar.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is used only when no real title is on screen, so a title
                    // already set by a broadcast or restored from the bundle is not overwritten.
                    if (trackTitleView == null || nowPlayingText == null || nowPlayingText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int pos = audioService.getCurrentPosition();
                    // NO_POSITION means the position is unknown; the bar and label then show zero
                    // instead of a negative value.
                    if (pos != NO_POSITION) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // pos is reused for the duration, which is checked for NO_POSITION the same
                    // way.
                    pos = audioService.getDuration();
                    if (pos != NO_POSITION)
                        setTotalTimeText(TimeFormatter.format(pos));
                    else
                        setTotalTimeText("0:00");
                    // Starts the once-per-second ticker; progressRunnable keeps reposting itself
                    // only while the service reports playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, TIMER_INTERVAL);
                    }
                } else {
                    // Not prepared yet, so the range is unknown and only the position is reset.
                    seekBar.setProgress(0);
                }
                // Replaced on every refresh. The listener reads audioService through the activity,
                // so it always sees the current reference.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {

                        // setProgress calls from the ticker and broadcasts also trigger this
                        // callback, with fromUser false; only drags by the user seek.
                        if (fromUser && audioService != null) {
                            // The seek is sent only while the service still plays this list, but
                            // the label follows the thumb in any case.
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }


                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Another playlist or no service owns the player, so this screen shows itself
                // idle: bar disabled, play button shown, zero times, no_track title, no blinking,
                // and all rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Puts playlist into the manager's static current-playlist slot and then sends the SAVE action
     * with PLAYLIST_FILENAME. The slot is filled before startService, so the request is sent with
     * the list already in place.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.evvelia.diamond.yope.Audioplayer_1587016827_7b5f78900a.PlaylistManager.action.SAVE", null, this, Audioplayer_1587016827_7b5f78900a_PlaylistManager.class);
        intent.putExtra("com.evvelia.diamond.yope.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);


        Audioplayer_1587016827_7b5f78900a_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Stopping also forces the label visible, because a tick may have left it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Builds share text "title (artist, album, year)", skipping empty parts, appends the URI for
     * remote items, and wraps it all in listening_to. Example: title "Song", no artist, album
     * "LP", year "1999" gives "Song (LP, 1999)". With no title only the URI is used, and a null
     * item wraps an empty string.
     */
    private String describeTrack(AudioItem item) {
        StringBuilder sb = new StringBuilder();

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                sb.append(title);

                // Brackets are added only when at least one of artist, album or year is non-empty,
                // so a title alone stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    sb.append(" (");

                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum)
                            sb.append(", ").append(album);
                        if (hasYear)
                            sb.append(", ").append(year);
                    } else {
                        if (hasAlbum) {
                            sb.append(album);

                            if (hasYear)
                                sb.append(", ").append(year);
                        } else if (hasYear) {
                            sb.append(year);
                        }
                    }

                    sb.append(")");
                }

                // Remote items also carry their address after a space, so the shared text points
                // to the stream.
                if (item.isRemote()) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }

                    sb.append(item.uri);
                }
            } else {
                // Untitled items fall back to their URI; an empty URI leaves the builder empty.
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    sb.append(item.uri);
                }
            }
        }

        return getString(R.string.listening_to, sb.toString());
    }


    /**
     * Asks the manager service to load PLAYLIST_FILENAME, passing saveThreshold as the
     * MAX_AGE_MILLISECS extra; onCreate passes ONE_DAY_MILLIS or 0 and onRestart passes
     * ONE_DAY_MILLIS. PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * replies.
     */
    private void loadPlaylist(long saveThreshold) {
        Intent intent = new Intent("com.evvelia.diamond.yope.Audioplayer_1587016827_7b5f78900a.PlaylistManager.action.LOAD", null, this, Audioplayer_1587016827_7b5f78900a_PlaylistManager.class);
        intent.putExtra("com.evvelia.diamond.yope.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);


        intent.putExtra("com.evvelia.diamond.yope.PlaylistManager.extra.MAX_AGE_MILLISECS", saveThreshold);
        startService(intent);
    }

    /**
     * Background pass that brings cache records in line with the playlist and the player. Pinned
     * entries whose file is gone are unpinned. Downloaded entries become pinned if their file
     * exists, or are reset to NONE. Queued downloadable, non-live entries are resubmitted when
     * downloads are allowed, and PLAYING or STREAMING marks on rows the service is not on become
     * STOPPED. The service's current row gets its live state. The result says whether anything
     * changed.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Assigned right after construction and before execute. doInBackground reads the
         * activity's fields directly from the worker thread through it.
         */
        Audioplayer_1587016827_7b5f78900a owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (owner.playlist != null && owner.cacheService != null) {
                // Read once per pass: whether cached files may be kept, and whether queued
                // downloads may start.
                boolean keepFile = CachePolicy.isFileCacheAllowed();
                boolean queue = CachePolicy.isDownloadAllowed();

                if (owner.audioService != null) {
                    // The service's current item is only relevant when it plays this same list;
                    // otherwise every row is compared with AudioItem.empty().
                    boolean sameAsPlayer = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem inPlayer = sameAsPlayer ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = owner.playlist.size();

                    // isCancelled is checked for each row, so the cancel in onStop ends a long
                    // pass early.
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        boolean isSameAsPlayerCurrent = item.isSameTrack(inPlayer);

                        // Rows with no cache record are skipped here but can still get a live
                        // state below.
                        if (owner.cacheService.isTracked(url)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(url);

                            if (cacheItem.pinned) {
                                // A pin is kept only while keeping files is allowed and a named
                                // file exists in the cache directory; otherwise it is cleared.
                                boolean exists = keepFile && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(owner.cacheService.getCacheDirectory(), cacheItem.fileName)).exists();

                                if (!exists) {
                                    owner.cacheService.setItemPinned(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = keepFile && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(owner.cacheService.getCacheDirectory(), cacheItem.fileName)).exists();

                                if (exists) {
                                    owner.cacheService.setItemPinned(url, true);
                                } else {
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued rows are resubmitted only when downloads are allowed and the
                            // track is downloadable and not a live stream.
                            if (queue && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.trackType.isLiveStream())
                                    owner.cacheService.downloadFile(item.uri);
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!sameAsPlayer || !isSameAsPlayerCurrent) {
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The service's current row gets STREAMING, PLAYING or PAUSED. A service
                        // that is neither playing nor paused leaves the record as it is and skips
                        // the change flag.
                        if (sameAsPlayer && isSameAsPlayerCurrent) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }

                            changed = true;
                        }
                    }
                } else {
                    // No player bound, so only the pin and download steps run; playing marks stay
                    // as they are.
                    int playlistSize = owner.playlist.size();

                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;

                        if (owner.cacheService.isTracked(url)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(url);

                            // Pinned rows are done after this check: they keep the pin if the file
                            // is there, or lose it and count as a change.
                            if (cacheItem.pinned) {
                                boolean savePinned = keepFile && owner.cacheService != null && cacheItem.fileName != null && !cacheItem.fileName.isEmpty();

                                if (savePinned)
                                    savePinned = (new File(owner.cacheService.getCacheDirectory(), cacheItem.fileName)).exists();
                                if (savePinned)
                                    continue;

                                owner.cacheService.setItemPinned(url, false);
                                changed = true;
                                continue;
                            }

                            // Only finished downloads go on to the pin-or-reset step below.
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;

                            boolean savePinned = keepFile && owner.cacheService != null && cacheItem.fileName != null && !cacheItem.fileName.isEmpty();

                            if (savePinned) {
                                savePinned = (new File(owner.cacheService.getCacheDirectory(), cacheItem.fileName)).exists();
                            }

                            if (savePinned) {
                                owner.cacheService.setItemPinned(url, true);
                            } else {
                                owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }
                    }
                }
            }

            // Boxed into a Boolean through the raw AsyncTask type; onPostExecute casts it back.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object changed) {
            // Runs on the main thread and redraws the list only when an uncancelled pass changed
            // something.
            if (!isCancelled() && (Boolean) changed && owner.playlistView != null) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }


    /**
     * Fills the trackInfo* fields from the track and its listener stats and opens the info dialog.
     * metadataTask and pendingTrack are cleared at once, marking the fetch as finished. The dialog
     * work is posted to handler, so it runs on the handler's thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem track, final ListenerStats stats) {
        metadataTask = null;
        pendingTrack = null;

        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed, not just dismissed, so the next request gets a
                // new one.
                removeDialog(DIALOG_GET_TRACK_INFO);
                String lineSeparator = System.getProperty("line.separator");
                String shoutCastText;

                // No stats, or the very object ListenerStats.empty() returns (compared by
                // reference): only the track title is shown and the listener section stays hidden.
                if (stats == null || stats == ListenerStats.empty()) {
                    shoutCastText = "";
                    trackInfoTitle = track.title;
                } else {
                    String serverTitle = stats.getServerTitle();

                    // A non-empty server title goes under the track title after a blank line.
                    trackInfoTitle = serverTitle.length() > 0 ? track.title + lineSeparator + lineSeparator + stats.getServerTitle() : track.title;

                    // Any non-zero serverStatus counts as online.
                    String status = getString(stats.serverStatus != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);

                    // Builds the listener section one fact per line: status, current and unique
                    // listeners, peak, maximum and bitrate, using the platform line separator.
                    shoutCastText = status +
                            lineSeparator +
                            getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
                            lineSeparator +
                            getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                            lineSeparator +
                            getString(R.string.metadata_max_listeners, stats.maxListeners) +
                            lineSeparator +
                            getString(R.string.metadata_bitrate, stats.bitrate);
                }

                trackInfoShoutcast = shoutCastText;
                // Artist, album and year are cleared on purpose, which hides those sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = track.description;
                trackInfoScrollY = 0;
                trackInfoShowing = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewErrorHtml(track.uri);
            }
        });
    }


    /**
     * Drops the finished track info fetch.
     */
    void clearTrackInfo() {
        metadataTask = null;
    }


    /**
     * Forgets the track whose info was asked for.
     */
    void resetTrackInfoState() {
        pendingTrack = null;
    }


    /**
     * A new info dialog opens scrolled to the top.
     */
    void prepareTrackInfoViews() {
        trackInfoScrollY = 0;
    }


    /**
     * Reconciles the cache once per start, when both the playlist and the cache service are there.
     */
    private void startCacheTask() {
        // Called from refreshPlaylistView and from the cache connection. The first call that finds
        // both the playlist and the cache service starts the single pass; later calls see
        // metadataLoadTask set and do nothing.
        if (playlist != null && cacheService != null && metadataLoadTask == null) {
            metadataLoadTask = new PlaylistCacheTask();
            metadataLoadTask.owner = this;
            metadataLoadTask.execute();
        }
    }


    /**
     * SEQUENTIAL and any other mode set the shuffle icon with the inactive tint. SHUFFLE keeps the
     * current drawable and only switches it to the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Applies the mode to the local playlist and the service's copy, saves it, refreshes the icon
     * and shows the toast if one is given. When the two playlists are one object, the first
     * shuffle already ordered it, hasSameOrder is then expected to be true, and it is not shuffled
     * twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;

            // Turning shuffle on reshuffles at once; turning it off only changes the mode field
            // here.
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceCopy = null;

        if (audioService != null)
            serviceCopy = audioService.getPlaylist();

        // The service copy is changed whether or not this screen's list is the one playing.
        if (serviceCopy != null) {
            serviceCopy.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean equal = false;

                if (playlist != null)
                    equal = serviceCopy.hasSameOrder(playlist);

                if (!equal)
                    serviceCopy.shuffle();
            }
        }

        updateShuffleIcon(newMode);

        SharedPreferences appPrefs = getAppPrefs();

        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();

            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, newMode.name());
                // commit writes synchronously, so the mode is on disk before the toast shows.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }


    /**
     * OFF uses the plain icon with the inactive tint, ONE_TRACK the repeat-one icon with the
     * active tint, and ALL_TRACKS the plain icon with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Unlike shuffle, the service gets the repeat mode through its own setter, and the local
     * playlist gets it through its field.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);

        SharedPreferences appPrefs = getAppPrefs();

        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, newMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }


    /**
     * One listener serves both buttons, so callers switch on which. Dismissing with back or a tap
     * outside calls cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }


    /**
     * Shows exactly one of play and pause. The isPlaying argument counts only when the service
     * plays this playlist, so playback of another list shows the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }


    /**
     * True for a non-null URL different from lastBadHtml. For live streams it decides whether
     * listener stats are fetched.
     */
    private boolean isNewErrorHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }


    /**
     * Records the request, then runs it at once if write-external-storage is granted, or asks for
     * the permission with the menu group id as the request code. onRequestPermissionsResult maps
     * that code back to a sound type and takes the row from pendingPermissionTrack. When a
     * rationale is due, a confirm dialog comes first, and declining or cancelling it clears the
     * pending request.
     */
    private void handleStoragePermission(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionTrack = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // pendingPermissionType is read when OK is pressed, not when the
                                // dialog opens.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audioplayer_1587016827_7b5f78900a.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = NO_SOUND_TYPE;
                                        pendingPermissionTrack = NO_POSITION;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = NO_SOUND_TYPE;
                                pendingPermissionTrack = NO_POSITION;
                            }
                        });
            } else {
                // No rationale needed: the system prompt appears directly, and the answer arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Already granted: menu ids 1, 2 and 3 map to sound types 1, 2 and 4; any other id
            // does nothing.
            switch (type) {
                case ContextMenuIds.RINGTONE_MENU_INFO:
                    setAsSound(position, SOUND_TYPE_RINGTONE);
                    break;

                case ContextMenuIds.NOTIFICATION_MENU_INFO:
                    setAsSound(position, SOUND_TYPE_NOTIFICATION);
                    break;

                case ContextMenuIds.ALARM_MENU_INFO:
                    setAsSound(position, SOUND_TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared after the direct path as well, so no stale request survives.
            pendingPermissionType = NO_SOUND_TYPE;
            pendingPermissionTrack = NO_POSITION;
        }
    }


    /**
     * Asks the user to open the system write-settings screen for this app. The request waits in
     * the pending fields; onActivityResult picks it up on REQUEST_WRITE_SETTINGS and goes on to
     * the storage permission step. Declining or cancelling clears it.
     */
    private void handleWriteSettingsPermission(final int type, final int position) {
        pendingPermissionType = type;
        pendingPermissionTrack = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI picks this app's entry on the write-settings screen, and
                        // startActivityForResult brings control back to onActivityResult.
                        intent.setData(Uri.parse("package:com.evvelia.diamond.yope"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = NO_SOUND_TYPE;
                        pendingPermissionTrack = NO_POSITION;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = NO_SOUND_TYPE;
                pendingPermissionTrack = NO_POSITION;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }


    /**
     * Looks up the total-time label once and caches it; a layout without it makes this do nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }


    // A color of -1 means the theme's color is used.
    @Override
    protected final void applyCategoryColors(int categoryColor, int foregroundColor) {
        if (categoryColor != -1) {
            controlsBackgroundColor = categoryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)
                musicControls.setBackgroundColor(controlsBackgroundColor);
        }

        // The foreground color is applied even when no category color is given.
        applyThemeColors(foregroundColor);
    }

    /**
     * Sets activeTint from the argument or, for -1, from the toolbar theme's foreground.
     * inactiveTint is the theme's secondary color against activeTint, or activeTint itself without
     * a toolbar theme. Playback buttons and texts get activeTint; shuffle and repeat start with
     * inactiveTint until their update methods run.
     */
    private void applyThemeColors(int foregroundColorPref) {
        if (foregroundColorPref == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeTint = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeTint = foregroundColorPref;
        }

        // Default used when no toolbar theme is set.
        inactiveTint = activeTint;

        // The theme is looked up again, so an explicit foreground color also gets a theme-derived
        // secondary tint.
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeTint);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeTint);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeTint);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeTint);
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Playback service connection; its connect callback reconciles this screen's playlist with the
     * service's and handles pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The service is reached through the binder's serviceReference, and later steps check
            // audioService for null.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            // Widgets are synced before any playlist work, so they match the service even when no
            // playlist is loaded yet.
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                // A paused service makes the time label blink as soon as the screen connects.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service takes this playlist, with retries reset and auto-resume off,
                // and playback is not started here.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track index from the launching intent wins over playOnStart. Both are cleared
                // after use, so a later rebind does not start playback again. As in
                // refreshPlaylistView, current playback is not interrupted.
                boolean idle = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (idle)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = NO_AUTOPLAY;
                    playOnStart = false;
                } else if (playOnStart) {
                    if (idle)
                        playTrack(0);
                    playOnStart = false;
                }
            }

            // Icons follow the stored modes even when no playlist is set yet.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag drops; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The cache service is reached through the binder's serviceReference.
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // switchToFile is called before CACHE_FILENAME is merged and deleted. Only then does
            // the reconciliation pass start, since it needs the cache service.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile(CACHE_FILENAME);
            startCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The held state is dropped with the cache connection.
            playerStateHolder = null;
        }
    };

    /**
     * Guard used by the receivers, the controls and the seek listener. It is true only when a
     * service and a playlist exist and isSamePlaylist matches them, so another list's playback
     * never drives this UI.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * One reused Toast, so quick messages replace each other instead of queuing.
     */
    private Toast toast = null;


    /**
     * Null and empty messages are ignored; the Toast is created on first use with an empty text
     * and then retexted.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Each tick flips the current-time label, making it blink while paused. stopBlinking ends the
     * ticks and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Handles the manager's replies. A loaded or expanded playlist replaces the local one, takes
     * the stored modes, and is synced into the service. "Not loaded" starts an expansion from
     * resources. A failed expansion stops the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evvelia.diamond.yope.Audioplayer_1587016827_7b5f78900a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {


                // Decided before the playlist field is replaced: the service gets the new list
                // only if it had none or was on the old one, so another screen's list is left in
                // the player.
                boolean autoPlayAfterLoading = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes come from preferences, not from the loaded file, so the user's latest
                // choice wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1587016827_7b5f78900a_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already hand the list to the service, keeping its
                    // current track; the autoplay branch below then sets it again.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Loaded lists are saved again at once. Expanded lists are not, because the
                    // expand request already asks the manager for SAVE_AFTER_EXPANDING.
                    savePlaylistState();
                    if (autoPlayAfterLoading) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("com.evvelia.diamond.yope.Audioplayer_1587016827_7b5f78900a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays through
                // the manager's expand action.
                expandPlaylist();
            } else if ("com.evvelia.diamond.yope.Audioplayer_1587016827_7b5f78900a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, minus the save and the playback UI refresh. The spinner
                // stops afterwards even if no playlist came back.
                boolean autoPlayAfterLoading = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1587016827_7b5f78900a_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (autoPlayAfterLoading) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.evvelia.diamond.yope.Audioplayer_1587016827_7b5f78900a.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.evvelia.diamond.yope.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not have.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {

                        // Only a failed expansion needs handling: the spinner started by
                        // expandPlaylist must stop, or it would keep spinning.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Registered in onStart for SetRingtoneService's result actions.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.evvelia.diamond.yope.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evvelia.diamond.yope.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Mirrors player broadcasts into the UI. Each broadcast is dropped unless the service plays
     * this screen's playlist.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.evvelia.diamond.yope.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as an enum name; a null or unknown name makes valueOf throw.
                String statusString = intent.getStringExtra("com.evvelia.diamond.yope.extra.STATE");
                intent.getIntExtra("com.evvelia.diamond.yope.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(statusString);

                switch (playbackState) {
                    // Preparing shows the pause button and resets position and time, but leaves
                    // the seek range alone, since the duration is not known yet.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Now prepared, so refreshPlaybackUi reads the duration, sets the range
                        // and restarts the ticker.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;

                    // Paused keeps the position and starts the blinking of the current time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                            blinkTimer.start();

                        break;

                    // Stopped looks the seek bar up if needed and resets it, the time and the
                    // buttons.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real title is blanked; the no_track text is left as it is.
                        if (nowPlayingText != null && !nowPlayingText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows, so row contents follow the player.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evvelia.diamond.yope.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored until refreshPlaybackUi has looked up the seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evvelia.diamond.yope.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.evvelia.diamond.yope.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.evvelia.diamond.yope.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. While the service is stopped, a real title on
                // screen is blanked rather than replaced, but a screen showing no_track takes the
                // new text.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (nowPlayingText != null && !nowPlayingText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                } else
                    text = getString(R.string.no_track);

                setTrackTitle(text);
            } else if ("com.evvelia.diamond.yope.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.evvelia.diamond.yope.extra.ERROR_MESSAGE");

                // An error message takes over the title line; a null message changes nothing.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }


    /**
     * Records the text before touching the view, so nowPlayingText stays current even before the
     * view exists. The view is cached, and onStop and playTrack clear the cache to force a fresh
     * lookup.
     */
    private void setTrackTitle(String text) {
        nowPlayingText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }


    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }


    /**
     * Self-reposting ticker: it copies the service position into the bar and label and reposts on
     * seekBar after TIMER_INTERVAL while playing. It stops simply by not reposting.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();


                    if (position != NO_POSITION) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, TIMER_INTERVAL);
                }
            }
        }
    };


    /**
     * Selects the row, hands the playlist to the service with retries reset and auto-resume off,
     * and sends the play action with the row index. When not yet bound it binds with the same
     * intent, and onServiceConnected refreshes the UI; otherwise it refreshes at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // Playback needs an adapter item at this position and a service reference; otherwise only
        // the selection changes.
        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();

        if (adapter != null) {
            AudioItem item = (AudioItem) adapter.getItem(position);

            if (item != null && audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.evvelia.diamond.yope.extra.TRACK_INDEX", position);
                startService(intent);
                // Drops the cached title view so the next setTrackTitle looks it up again.
                trackTitleView = null;

                // Binding with the play intent keeps the connection; bindPending stops onStart
                // from binding again.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }


    /**
     * Checks storage, playlist, index, live stream and telephony in that order, then hands the
     * item, the playlist's asset folder and the sound type to SetRingtoneService. Each failed
     * check shows a long toast instead.
     */
    private void setAsSound(final int position, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == SOUND_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.evvelia.diamond.yope.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.evvelia.diamond.yope.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.evvelia.diamond.yope.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Maps SOUND_TYPE_* to its display name. Any other value throws IllegalArgumentException,
     * including the alarm menu id 3, since the alarm sound type is 4.
     */
    private String soundTypeName(int soundType) {
        int id;

        switch (soundType) {
            case SOUND_TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case SOUND_TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case SOUND_TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(soundType));
        }

        return getString(id);
    }


    /**
     * Example: "Audio".toLowerCase() + "_" + "event" gives "audio_event".
     */
    private static String getEventPrefix() {
        return GA_EVENT_PREFIX.toLowerCase() + "_" + "event";
    }


    /**
     * Puts a playlist built with only name, source, modes and owner into the manager's slot, then
     * asks the manager to expand the four track resource arrays into it and save to
     * PLAYLIST_FILENAME. It starts the spinner, which PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status stops.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evvelia.diamond.yope.Audioplayer_1587016827_7b5f78900a.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1587016827_7b5f78900a_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        playlistBuilder.name = PLAYLIST_STORAGE_KEY;
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audioplayer_1587016827_7b5f78900a_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.evvelia.diamond.yope.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1587016827_7b5f78900a_track_files);
        intent.putExtra("com.evvelia.diamond.yope.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1587016827_7b5f78900a_track_titles);
        intent.putExtra("com.evvelia.diamond.yope.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1587016827_7b5f78900a_track_descriptions);
        intent.putExtra("com.evvelia.diamond.yope.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1587016827_7b5f78900a_track_types);
        intent.putExtra("com.evvelia.diamond.yope.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.evvelia.diamond.yope.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }


    /**
     * Creates or updates the adapter, restores the scroll position and starts cache
     * reconciliation. Once a playlist and the service both exist, it plays the autoplay index or
     * the first row, but only if the service is idle. autoPlayTrack is consumed and playOnStart
     * cleared in both branches.
     */
    private void refreshPlaylistView() {
        if (playlistView == null)
            return;


        if (playlistView.getAdapter() == null) {
            // The activity is the adapter's context, click listener and context-menu creator.
            playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1587016827_7b5f78900a));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }


        // Scroll and reconciliation run on every refresh; startCacheTask itself makes sure only
        // one pass runs per start.
        restoreListPosition();
        startCacheTask();

        if (playlist != null && audioService != null) {


            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||. Autoplay therefore runs while the service is stopped,
                // or when it is paused on a different list.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !same) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = NO_AUTOPLAY;
            } else if (playOnStart) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        audioService.isPaused() && !same) {
                    playTrack(0);
                }
            } else {
                return;
            }

            playOnStart = false;
        }
    }


    // Hands a newly loaded playlist to the service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Called before the playlists are compared.
                Playlist.refreshSharedState();

                // At both call sites playlist and newPlaylist are the same object, so this asks
                // whether the service already holds that list; if so, no index repair is needed.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A different list in the service returns early, and the service keeps its own
                    // list untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service list's own cursor is trusted only while it points at the track
                    // the service is actually on. Otherwise the track is looked up in the new
                    // list, first as an item and then by URL. Example: the service cursor says 4,
                    // but its current item sits at index 2 of the new list, so currentIndex
                    // becomes 2.
                    if (currentIndex == -1 ||
                            !AudioItem.sameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // A failed lookup leaves currentIndex at -1, and the new list keeps its own
                    // cursor.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                // The new list takes the service's playback state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // Reached when the service had no list, already held this one, or after the index
            // repair.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }


    /**
     * MODE_PRIVATE file named PREFS_NAME; every activity that opens this name shares the same mode
     * values.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }


    /**
     * Stored mode first. The playlist, service and OFF fallbacks apply only when getAppPrefs
     * returns null, because loadSavedRepeatMode passes OFF as the default string.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadSavedRepeatMode();


        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }


    /**
     * Same order as getRepeatMode: stored mode, then playlist, service, and SEQUENTIAL only
     * without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadSavedShuffleMode();


        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }


    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences preferences = getAppPrefs();

        if (preferences != null) {
            // An absent key yields OFF; a stored name RepeatMode does not know makes valueOf throw
            // IllegalArgumentException.
            String mode = preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());

            result = Playlist.RepeatMode.valueOf(mode);
        }

        return result;
    }


    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences preferences = getAppPrefs();

        if (preferences != null) {
            String mode = preferences.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());

            result = Playlist.ShuffleMode.valueOf(mode);
        }

        return result;
    }


    /**
     * Scrolls to the row saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            int position = preferences.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }


    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's state and index. Nothing is saved before layoutManager exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, position);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }


    /**
     * Before API 23 no runtime grant is needed to write system settings.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }


    /**
     * An absent TelephonyManager counts as telephony present; only PHONE_TYPE_NONE rules it out.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Negative indexes are ignored; other rows start playing at once.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0)
            return;

        playTrack(index);

        getEventPrefix();
        getString(R.string.Audioplayer_1587016827_7b5f78900a_activity_title);
    }


    /**
     * Builds a row's long-press menu. Each entry uses a ContextMenuIds value as its group and the
     * row position as its item id, and onContextItemSelected reads both back. Invalid positions
     * get no entries, and the ringtone entry appears only with telephony.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(ContextMenuIds.CONTENT_MENU_INFO, position, ContextMenuIds.CONTENT_MENU_ORDER, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed) {
                    if (hasTelephony())
                        menu.add(ContextMenuIds.RINGTONE_MENU_INFO, position, ContextMenuIds.RINGTONE_MENU_ORDER, R.string.audio_context_menu_ringtone);
                }

                if (notificationAllowed) {
                    menu.add(ContextMenuIds.NOTIFICATION_MENU_INFO, position, ContextMenuIds.NOTIFICATION_MENU_ORDER, R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    menu.add(ContextMenuIds.ALARM_MENU_INFO, position, ContextMenuIds.ALARM_MENU_ORDER, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(ContextMenuIds.SHARE_MENU_INFO, position, ContextMenuIds.SHARE_MENU_ORDER, R.string.audio_context_menu_share);
                }
            }
        }
    }


    // Group ids of the track context menu; the ringtone, notification and alarm ids double as permission request codes.
    private static final class ContextMenuIds {
        private ContextMenuIds() {
        }


        /**
         * 6 stays outside 1 to 3, the range that also serves as permission request codes.
         */
        static final int CONTENT_MENU_INFO = 6;

        static final int RINGTONE_MENU_INFO = 1;

        static final int NOTIFICATION_MENU_INFO = 2;

        static final int ALARM_MENU_INFO = 3;

        static final int SHARE_MENU_INFO = 4;


        /**
         * All orders are 0, so entries appear in the order onCreateContextMenu adds them.
         */
        static final int CONTENT_MENU_ORDER = 0;

        static final int RINGTONE_MENU_ORDER = 0;

        static final int NOTIFICATION_MENU_ORDER = 0;

        static final int ALARM_MENU_ORDER = 0;

        static final int SHARE_MENU_ORDER = 0;


        /**
         * Groups 11 to 19 cover cache and playback actions, each handled in onContextItemSelected.
         */
        static final int DOWNLOAD_INFO = 11;

        static final int ENQUEUE_INFO = 12;

        static final int CANCEL_DOWNLOAD_INFO = 13;

        static final int PLAY_INFO = 14;

        static final int PLAY_ALTERNATE_INFO = 15;

        static final int PAUSE_PLAYBACK_INFO = 16;

        static final int STOP_PLAYBACK_INFO = 17;

        static final int REMOVE_CACHED_FILE_INFO = 18;

        static final int DELETE_CACHED_FILE_INFO = 19;
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position travels as the item id; NO_POSITION goes to the superclass.
        int position = item.getItemId();
        Intent intent;

        if (position == NO_POSITION)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Opening the progress dialog triggers onPrepareDialog, which starts the fetch for
            // pendingTrack.
            case ContextMenuIds.CONTENT_MENU_INFO:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(position);
                    if (playItem != null) {
                        pendingTrack = playItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            case ContextMenuIds.RINGTONE_MENU_INFO:
                if (ringtoneAllowed) {
                    // Without the write-settings grant, that step comes first and the storage step
                    // follows from onActivityResult; the other two sound types follow the same
                    // flow.
                    if (canWriteSettings()) {
                        handleStoragePermission(ContextMenuIds.RINGTONE_MENU_INFO, position);
                    } else {
                        handleWriteSettingsPermission(ContextMenuIds.RINGTONE_MENU_INFO, position);
                    }
                }
                break;

            case ContextMenuIds.NOTIFICATION_MENU_INFO:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(ContextMenuIds.NOTIFICATION_MENU_INFO, position);
                    } else {
                        handleWriteSettingsPermission(ContextMenuIds.NOTIFICATION_MENU_INFO, position);
                    }
                }
                break;

            case ContextMenuIds.ALARM_MENU_INFO:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(ContextMenuIds.ALARM_MENU_INFO, position);
                    } else {
                        handleWriteSettingsPermission(ContextMenuIds.ALARM_MENU_INFO, position);
                    }
                }
                break;

            case ContextMenuIds.SHARE_MENU_INFO:
                intent = null;

                if (shareAllowed) {
                    if (playlist != null) {
                        int messageId;
                        AudioItem shareItem = playlist.getItem(position);

                        if (shareItem != null) {
                            String shareText = describeTrack(shareItem);

                            // The station name is used as a fallback when the description comes
                            // out empty.
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, StationNames.getStationName(this, sourceId));

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(Audioplayer_1587016827_7b5f78900a.this, messageId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int messageId = R.string.error_no_playlist;

                        Toast.makeText(Audioplayer_1587016827_7b5f78900a.this, messageId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case ContextMenuIds.STOP_PLAYBACK_INFO:
                if (audioService != null && playlist != null) {
                    // Stop, pause and remove act specially only on the service's current row of
                    // this same list.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case ContextMenuIds.DOWNLOAD_INFO:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isDownloadable()) {
                        if (!downloadItem.trackType.isLiveStream()) {
                            // Builds a PendingIntent that plays this row after downloading. It
                            // carries the playlist id, the manager prefix, an optional title, and
                            // a second PendingIntent that reloads PLAYLIST_FILENAME. Fresh
                            // IdGenerator ids keep the PendingIntents from being merged with
                            // earlier ones.
                            int pendingIntentId = IdGenerator.nextId();
                            String title = downloadItem.title;
                            Intent startIntent = new Intent("com.evvelia.diamond.yope.audio.action.PLAY", null, this, AudioService.class);
                            startIntent.putExtra("com.evvelia.diamond.yope.extra.TRACK_INDEX", position);
                            startIntent.putExtra("com.evvelia.diamond.yope.extra.PLAYER_TYPE", 0);
                            startIntent.putExtra("com.evvelia.diamond.yope.extra.PLAYLIST_ID", playlist.playlistId);
                            startIntent.putExtra("com.evvelia.diamond.yope.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1587016827_7b5f78900a_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                startIntent.putExtra("com.evvelia.diamond.yope.extra.TITLE", title);
                            }
                            Intent loadIntent = Audioplayer_1587016827_7b5f78900a_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                            startIntent.putExtra("com.evvelia.diamond.yope.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pi = PendingIntent.getService(this, pendingIntentId, startIntent, 0);
                            if (pi != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download is sent to AudioCacheService as an intent with AUTOPLAY
                                // and the play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(downloadItem.uri, false, true, pi);
                                } else {
                                    intent = new Intent("com.evvelia.diamond.yope.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.evvelia.diamond.yope.extra.FROM_URI", downloadItem.uri);
                                    intent.putExtra("com.evvelia.diamond.yope.extra.AUTOPLAY", true);
                                    intent.putExtra("com.evvelia.diamond.yope.extra.AUTOPLAY_INTENT", pi);
                                    startService(intent);
                                }
                                getEventPrefix();
                                getString(R.string.Audioplayer_1587016827_7b5f78900a_activity_title);
                            } else {
                                int messageId = R.string.error_unable_to_start_audio_service;
                                Toast.makeText(Audioplayer_1587016827_7b5f78900a.this, messageId, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case ContextMenuIds.ENQUEUE_INFO:
                if (playlist != null) {
                    AudioItem enqueueItem = playlist.getItem(position);

                    // Enqueuing uses the same checks as downloading but starts no playback
                    // afterwards.
                    if (enqueueItem != null && enqueueItem.isDownloadable()) {
                        if (!enqueueItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(enqueueItem.uri);
                            } else {
                                intent = new Intent("com.evvelia.diamond.yope.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evvelia.diamond.yope.extra.FROM_URI", enqueueItem.uri);
                                intent.putExtra("com.evvelia.diamond.yope.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            case ContextMenuIds.CANCEL_DOWNLOAD_INFO:
                if (playlist != null && cacheService != null) {
                    AudioItem cancelItem = playlist.getItem(position);

                    if (cancelItem != null)
                        cacheService.cancelDownload(cancelItem.uri);
                }
                break;

            case ContextMenuIds.REMOVE_CACHED_FILE_INFO:
                if (audioService != null && playlist != null) {
                    boolean changed;

                    // For the playing row the player first seeks to 0; in both cases the file size
                    // for that URI is set to 0 when the cache service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setFileSize(playlist.getUri(position), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setFileSize(playlist.getUri(position), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case ContextMenuIds.PAUSE_PLAYBACK_INFO:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case ContextMenuIds.DELETE_CACHED_FILE_INFO:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(position);

                    if (deleteItem != null) {
                        if (cacheService != null) {
                            // Deletes directly, or through a DELETE intent to AudioCacheService
                            // when not bound.
                            cacheService.deleteCachedFile(deleteItem.uri);
                        } else {
                            intent = new Intent("com.evvelia.diamond.yope.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evvelia.diamond.yope.extra.FROM_URI", deleteItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case ContextMenuIds.PLAY_INFO:
            // Both play entries start the row, the same way a tap does.
            case ContextMenuIds.PLAY_ALTERNATE_INFO:
                playTrack(position);

                getEventPrefix();
                getString(R.string.Audioplayer_1587016827_7b5f78900a_activity_title);
                break;

            // Unknown groups go to the superclass; every handled group returns true.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }


    /**
     * Request codes are the ContextMenuIds groups set by handleStoragePermission. On a grant the
     * pending row gets the mapped sound type, with alarm code 3 mapped to type 4. The pending
     * fields are cleared whatever the outcome, even for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ContextMenuIds.RINGTONE_MENU_INFO:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, SOUND_TYPE_RINGTONE);
                }
                break;

            case ContextMenuIds.NOTIFICATION_MENU_INFO:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, SOUND_TYPE_NOTIFICATION);
                }
                break;

            case ContextMenuIds.ALARM_MENU_INFO:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, SOUND_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = NO_SOUND_TYPE;
        pendingPermissionTrack = NO_POSITION;
    }


    @Override
    public final String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected final String getActivityType() {
        return "Audio";
    }


    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audioplayer_1587016827_7b5f78900a_activity_title);
    }


    @Override
    protected final boolean isAdEnabled() {
        return adGate.isEnabled(this, "none");
    }


    @Override
    protected final void setActivityContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    public final void loadAds() {
        super.loadAds();

        // After the base class loads its ads, content ads load into contentAdLayout.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.load(this, adLayout, AdSettings.Position.CONTENT);
    }


    /**
     * Routes the control buttons. Play hands this playlist to the service and plays its current
     * index, or 0 without a playlist. Pause and stop only send actions. Prev and next drive the
     * service while it plays this list, and otherwise only move the local selection and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService == null)
                    return;

                // The service switches to this screen's playlist even if it was playing another
                // one.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.evvelia.diamond.yope.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.evvelia.diamond.yope.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventPrefix();
                getString(R.string.Audioplayer_1587016827_7b5f78900a_activity_title);
            } else if (viewId == R.id.pause) {
                if (audioService == null)
                    return;

                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
            } else if (viewId == R.id.stop) {
                if (audioService == null)
                    return;

                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.selectPrevious();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.selectNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two modes; any mode other than SEQUENTIAL turns shuffle off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Back from the write-settings screen: go on to the storage step if the grant now exists
        // and a request is still pending, or drop the request if it does not.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != NO_SOUND_TYPE && pendingPermissionTrack != NO_POSITION)
                    handleStoragePermission(pendingPermissionType, pendingPermissionTrack);
            } else {
                pendingPermissionType = NO_SOUND_TYPE;
                pendingPermissionTrack = NO_POSITION;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }


    /**
     * Wires controls and the list, restores dialog and title state, and reads the launch extras.
     * It then gets the playlist: through a manager load when it is expandable, directly from
     * resources when not, or from the manager's pending broadcast when the manager is already
     * working. Finally it sets the volume stream, loads ads and applies theme tints.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1587016827_7b5f78900a_activity_title);

        // The stub inflates music_controls; with NO_ID set, the inflated view keeps its own layout
        // id.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its rows, so row changes skip a full relayout.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        boolean trackInfoRequested;

        if (savedInstanceState != null) {
            // The dialog fields come back here, so onPrepareDialog can refill an info dialog the
            // framework reopens.
            trackInfoRequested = savedInstanceState.getBoolean(IS_SHOWING_TRACK_INFO_KEY);
            trackInfoShowing = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            // A pending fetch counts as requested track info, which makes the load below use a max
            // age of 0.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrack != null)
                trackInfoRequested = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            nowPlayingText = savedInstanceState.getString(NOW_PLAYING_TEXT_TAG);
            if (nowPlayingText != null)
                setTrackTitle(nowPlayingText);
            // The spinner flag is restored here and acted on in onCreateOptionsMenu.
            refreshSpinning = savedInstanceState.getBoolean(REFRESH_MODE_KEY);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED_KEY);
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE_KEY);
        } else {
            trackInfoRequested = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;

        if (intent != null) {
            // Extras are read on every creation, so a recreated activity sees the same autoplay
            // index again, although playOnStart stays false then.
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_EXTRA, NO_AUTOPLAY);
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        } else {
            fromNotification = false;
        }

        // Only a fresh start not from a notification plays on start.
        playOnStart = savedInstanceState == null && !fromNotification;

        // No request is sent while the manager is working; the list then has to arrive through
        // PlaylistManagerReceiver.
        if (!Audioplayer_1587016827_7b5f78900a_PlaylistManager.isWorking(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1587016827_7b5f78900a_track_types,
                    R.array.Audioplayer_1587016827_7b5f78900a_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // Reload the saved playlist at once while track info is being restored.
                loadPlaylist(!trackInfoShowing && !trackInfoRequested ? ONE_DAY_MILLIS : 0L);
            } else {
                // Non-expandable lists are built synchronously from the four track resource
                // arrays, with the stored modes.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

                playlistBuilder.name = PLAYLIST_STORAGE_KEY;
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.loadFromResources(this,
                        R.array.Audioplayer_1587016827_7b5f78900a_track_files,
                        R.array.Audioplayer_1587016827_7b5f78900a_track_titles,
                        R.array.Audioplayer_1587016827_7b5f78900a_track_descriptions,
                        R.array.Audioplayer_1587016827_7b5f78900a_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // A fresh start recomputes expandability; a recreated one keeps the restored
                // flags.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1587016827_7b5f78900a_track_types,
                        R.array.Audioplayer_1587016827_7b5f78900a_track_files);
            }

            if (Audioplayer_1587016827_7b5f78900a_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Hardware volume keys change the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Position.CONTENT);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Tints come from the toolbar theme first; applyCategoryColors may replace them later.
        applyThemeColors(-1);
    }


    /**
     * Inflates the options menu. Share is pinned as an always-shown action with its icon, and
     * refresh is kept only when refreshNeeded, starting a spinner that was asked for earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionAllowed) {
            MenuItem playlistShareItem = menu.findItem(R.id.share);

            if (playlistShareItem != null) {
                playlistShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (playlistShareItem != null) {
                playlistShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                playlistShareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {

            // Always just shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share: {
                String shareText = "";


                // A prepared service supplies the title, plus the URI for remote items. Otherwise
                // the local current item is described, and an empty result falls back to the
                // station name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    shareText = describeTrack(currentItem);
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, StationNames.getStationName(this, sourceId));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }

            // The shuffle entries set the mode but leave handled false, so the base class also
            // sees the selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // The repeat entries need a playlist; without one they go to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            // The scroll position is saved before expansion rebuilds the list.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventPrefix();
                getString(R.string.Audioplayer_1587016827_7b5f78900a_activity_title);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items and the shuffle entries go on to the base class.
        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * For the info dialog, fills each section from its trackInfo* field and hides heading, line
     * and text when the field is empty. For the progress dialog, starts the fetch for
     * pendingTrack: listener stats for live streams, asset metadata for asset files, remote
     * metadata otherwise. A failed asset open or an absent track posts an error runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View heading;
        View separatorLine;
        View view;

        if (id == DIALOG_TRACK_INFO) {
            // Both the open flag and the inflated view are needed; otherwise the stale contents
            // stay.
            if (trackInfoShowing && trackInfoDialogView != null) {
                textView = (TextView) trackInfoDialogView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to track_has_no_title.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                heading = trackInfoDialogView.findViewById(R.id.artist_heading);
                separatorLine = trackInfoDialogView.findViewById(R.id.artist_line);
                view = trackInfoDialogView.findViewById(R.id.artist_text);
                textView = (TextView) view;
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (separatorLine != null)
                        separatorLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (separatorLine != null)
                        separatorLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoDialogView.findViewById(R.id.album_heading);
                separatorLine = trackInfoDialogView.findViewById(R.id.album_line);
                view = trackInfoDialogView.findViewById(R.id.album_text);
                textView = (TextView) view;
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (separatorLine != null)
                        separatorLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (separatorLine != null)
                        separatorLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoDialogView.findViewById(R.id.year_heading);
                separatorLine = trackInfoDialogView.findViewById(R.id.year_line);
                view = trackInfoDialogView.findViewById(R.id.year_text);
                textView = (TextView) view;
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (separatorLine != null)
                        separatorLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (separatorLine != null)
                        separatorLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoDialogView.findViewById(R.id.shoutcast_heading);
                separatorLine = trackInfoDialogView.findViewById(R.id.shoutcast_line);
                view = trackInfoDialogView.findViewById(R.id.shoutcast_text);
                textView = (TextView) view;
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (separatorLine != null)
                        separatorLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (separatorLine != null)
                        separatorLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoDialogView.findViewById(R.id.description_heading);
                separatorLine = trackInfoDialogView.findViewById(R.id.description_line);
                view = trackInfoDialogView.findViewById(R.id.description_text);
                textView = (TextView) view;
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (separatorLine != null)
                        separatorLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll is applied after layout through post, and only when
                            // a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (separatorLine != null)
                        separatorLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem track = pendingTrack;

            if (track != null) {
                if (track.trackType.isLiveStream()) {
                    // A stream URL equal to lastBadHtml skips the stats fetch and opens the dialog
                    // with empty stats.
                    if (isNewErrorHtml(track.uri)) {
                        pendingTrack = track;


                        AudioItemListener shoutCastListener = new AudioItemListener(this, track);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(shoutCastListener);
                        metadataTask = task;
                        task.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, ListenerStats.empty());
                    }
                } else {
                    pendingTrack = track;

                    TrackInfoCallback infoCallback = new TrackInfoCallback(this, track);

                    // Assets are read through a file descriptor; other files go through the remote
                    // task with their URI.
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);

                        metadataTask = assetTask;

                        try {
                            String fileName = track.uri;

                            // Asset paths are relative to the playlist's folder when it has one.
                            // A dialog restored before the playlist has loaded has no folder.
                            if (playlist != null && playlist.assetFolder != null && !playlist.assetFolder.equals("")) {
                                fileName = playlist.assetFolder + "/" + fileName;
                            }
                            // openFd throws IOException for an absent or compressed asset, which
                            // ends the fetch below.
                            AssetFileDescriptor fd = getAssets().openFd(fileName);

                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {

                            // The fetch state is cleared and ResetTrackRunnable is posted with the
                            // track.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new ResetTrackRunnable(this, track));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);

                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{track.uri});
                    }
                }
            } else {
                // Without a pending track, TrackInfoErrorRunnable is posted instead of starting a
                // fetch.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }


    /**
     * Builds the managed dialogs. The info dialog's view is kept for onPrepareDialog, and both OK
     * and cancel mark it closed. The progress dialog's cancel stops the fetch and discards the
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);

                trackInfoDialogView = layoutInflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        trackInfoShowing = false;
                    }
                }).create();

                break;

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel acts only on a running fetch; without one the dialog just closes.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }


    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        // Every pause saves the scroll position and clears configChanging, which only a retained
        // configuration change sets again.
        configChanging = false;
    }


    /**
     * Back from stopped, an expandable list is refreshed from the manager's state: expanded again
     * if its status is EXPANDED, or loaded with ONE_DAY_MILLIS if it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audioplayer_1587016827_7b5f78900a_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLIS);
            }
        }
    }


    /**
     * Marks a configuration change in progress; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Stores dialog, title, refresh and expandability state under the keys onCreate reads. An open
     * info dialog's scroll offset is taken from its ScrollView at this moment.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Written only while a fetch is pending, so onCreate's getParcelable returns null
        // otherwise.
        if (pendingTrack != null)
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrack);

        savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(IS_SHOWING_TRACK_INFO_KEY, trackInfoShowing);

        if (trackInfoShowing && trackInfoDialogView != null) {
            View scrollView = trackInfoDialogView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(REFRESH_MODE_KEY, refreshSpinning);

        savedInstanceState.putBoolean(REFRESH_NEEDED_KEY, refreshNeeded);
        savedInstanceState.putBoolean(IS_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(NOW_PLAYING_TEXT_TAG, nowPlayingText);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubMenu != null) {
                // Checks the submenu item that matches the stored shuffle mode; the other item is
                // unchecked as part of the same group.
                MenuItem item = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

            if (repeatSubMenu != null) {
                // Checks the repeat submenu entry for the stored mode, with OFF as the default.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;

                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = repeatSubMenu.findItem(id);

                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Binds both services, registers the three local receivers and syncs the UI. The play binding
     * is skipped while one is pending, so playTrack's earlier bind is not repeated.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);


        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The bind intent carries the START action and player type 0.
            Intent intent = new Intent("com.evvelia.diamond.yope.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evvelia.diamond.yope.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // cacheServiceBound takes bindService's result, so a failed bind is retried on the
            // next start.
            cacheServiceBound = bindService(new Intent("com.evvelia.diamond.yope.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.evvelia.diamond.yope.broadcast.STATE_CHANGED");


            audioServiceIntentFilter.addAction("com.evvelia.diamond.yope.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.evvelia.diamond.yope.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.evvelia.diamond.yope.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.evvelia.diamond.yope.broadcast.ERROR");
            // Local broadcasts still go through intent filter matching, and these filters also
            // require the default category.
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();


            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.evvelia.diamond.yope.SetRingtoneService.RINGTONE_SET");

            ringtoneIntentFilter.addAction("com.evvelia.diamond.yope.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();


            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.evvelia.diamond.yope.Audioplayer_1587016827_7b5f78900a.PlaylistManager.broadcast.PLAYLIST_LOADED");


            playlistIntentFilter.addAction("com.evvelia.diamond.yope.Audioplayer_1587016827_7b5f78900a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.evvelia.diamond.yope.Audioplayer_1587016827_7b5f78900a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.evvelia.diamond.yope.Audioplayer_1587016827_7b5f78900a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.evvelia.diamond.yope.Audioplayer_1587016827_7b5f78900a.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();


            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }

        // Syncs widgets with whatever service reference is held now; the connection callback syncs
        // them again.
        refreshPlaybackUi();
    }


    /**
     * Saves an expandable list unless a save is already running, cancels reconciliation, releases
     * both bindings and all receivers, and drops cached views and the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving, so two saves do not overlap.
        if (playlistExpandable) {
            if (!Audioplayer_1587016827_7b5f78900a_PlaylistManager.isSaving(this))
                savePlaylistState();
        }

        // Cancelled with interruption and cleared, so the next start can run a new pass.
        if (metadataLoadTask != null) {
            metadataLoadTask.cancel(true);
            metadataLoadTask = null;
        }


        // bindPending is reset together with the binding, so onStart binds again. A bind still
        // waiting for its connection, or one whose service disconnected, is released too.
        if (serviceBound || bindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blinking stops with the screen; a paused service starts it again on connect.
        stopBlinking();
        // Views are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }


    /**
     * Cancels any running metadata fetch and drops the track and service references before the
     * base teardown.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrack = null;
        // The playback service reference is cleared here, not in onStop.
        audioService = null;

        super.onDestroy();
    }
}
