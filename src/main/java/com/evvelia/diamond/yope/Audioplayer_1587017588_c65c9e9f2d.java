/*
 * Shows one audio playlist in a RecyclerView and drives a bound AudioService through start
 * intents, keeping the seek bar, time labels, title and shuffle and repeat indicators in step with
 * its local broadcasts. The playlist is built from resource arrays or, when expandable, loaded or
 * expanded by the playlist manager service and delivered through PlaylistManagerReceiver. Each
 * onStart binds the audio and cache services and registers three receivers; onStop may save the
 * playlist, then cancels the cache task, unbinds and unregisters. Track info runs from a context
 * menu item through a progress dialog and a background task to the info dialog.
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
import android.media.RingtoneManager;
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

/**
 * The activity is its own click listener for the control buttons and is passed to AudioListAdapter
 * in two roles, so row taps arrive in onItemClick and row context menus are built by
 * onCreateContextMenu.
 */
public class Audioplayer_1587017588_c65c9e9f2d extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator
{
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings.
     * onActivityResult matches this value to resume a pending ringtone, notification or alarm
     * request.
     */
    private static final int REQUEST_MODIFY_SYSTEM_SETTINGS = 50;


    private static boolean defaultsEnabled = true;


    /**
     * Static, so every instance of this activity shares one helper; isAdEnabled asks it with the
     * key "none".
     */
    private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();

    /**
     * Set by applyCategoryColors when a category color other than -1 arrives, and painted onto the
     * music controls bar.
     */
    private int backgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is saved as
     * "StatusText" and restored in onCreate, and comparing it with the no_track string decides
     * whether service updates may overwrite the title.
     */
    private String statusText;
    /**
     * Taken from the LocalBinder in onServiceConnected and cleared in onDestroy; it is null before
     * the first connection, so nearly every use checks for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the return value of bindService in onStart, so it is already true while the
     * connection is still pending. onStop therefore unbinds even a cache bind that never
     * connected.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null while a reconcile task exists. startCacheTask creates one only when this is null,
     * and onStop cancels and clears it, so each start runs at most one task.
     */
    private PlaylistCacheTask playlistCacheTask;
    /**
     * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills its fields, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. showTrackInfo fills them and onSaveInstanceState writes
     * them to the bundle, so a recreated activity can show the same dialog without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), which reads it in
     * onPrepareDialog, and it is parcelled under "GettingTrackInfo". It is cleared when the fetch
     * is shown, cancelled or fails.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption allowed.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by hasNewHtml to decide whether a stream's info is worth fetching. Because the
     * field is volatile, a write from any thread is visible to the next read.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the playlist manager rather than straight from resources.
     * It chooses load or build in onCreate, enables saving in onStop and reloading in onRestart,
     * and survives recreation in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh creation that was not opened from a notification. It is cleared once
     * auto play has been handled with a bound service, so a later rebind does not start playback
     * again.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh action only when needsRefreshAction was set as the menu was built. When it
     * is null, the refresh animation calls only update progressVisible.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was asked for before the options menu existed.
     * onCreateOptionsMenu replays it, and the flag is saved across recreation.
     */
    private boolean progressVisible;
    /**
     * Keeps the refresh action in the options menu. It is set only for expandable playlists and
     * survives recreation.
     */
    private boolean needsRefreshAction;
    /**
     * True while the track info dialog is up. It is cleared by the dialog's OK and cancel handlers
     * and saved so that the dialog contents can be restored.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to StationNames.getStationName when share text has nothing better; nothing in this
     * class changes it from -1.
     */
    int stationIndex = -1;
    /**
     * Together with pendingTrackIndex, this holds a sound request (1 ringtone, 2 notification, 3
     * alarm) while a permission dialog or the settings screen is pending. -1 in both means nothing
     * is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so quick repeated mode changes replace the shown text instead
     * of queueing several toasts.
     */
    private Toast toast = null;


    /**
     * Start values that stay in place when the theme has no toolbar_theme attribute; otherwise
     * applyThemeColors, which onCreate calls, replaces both.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBound is set on connection, and bindingPending is set before each bindService call
     * and cleared only in onStop. Together they keep onStart from binding twice while a connection
     * is outstanding, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * These flags gate the context menu entries and their handlers; all start true and nothing
     * here changes them.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each blink tick, so consecutive ticks alternately show and hide the current time
     * label.
     */
    private boolean titleVisible = false;
    /**
     * Created together with the activity on the main thread, so posted runnables run on the main
     * thread's looper; it is used to reach dialogs from callbacks.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It takes
     * precedence over autoPlayOnStart and is reset to -1 once used with a bound service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService. On connect it shares playlists with the service and performs
     * any pending auto play; on disconnect it only clears serviceBound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service instance from the binder
            LocalBinder binder = (LocalBinder) service;
            // The binder's reference may yield null, and every later step here checks audioService
            // before use.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Update the UI if appropriate
            updateControls();

            // A service already paused on our playlist makes the time label blink at once, as the
            // Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();

                if (state == AudioService.PlaybackState.Paused) {
                    if (titleBlinkTimer != null) {
                        titleBlinkTimer.start();
                    }
                }
            }

            // While the playlist manager is still loading, playlist is null and nothing is handed
            // over; PLAYLIST_LOADED later does that.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    // An empty service takes our playlist with retries reset and auto resume off.
                    // A service holding another, non-empty playlist is left alone.
                    if (svcPlaylist == null || svcPlaylist.size() == 0) {
                        // Service does not have a playlist yet, give it ours
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                    }
                    else {
                        // When the service already plays an equal playlist, the activity adopts
                        // the service's instance so that list rows and service state refer to the
                        // same object.
                        if (playlist.isSamePlaylist(svcPlaylist)) {
                            // Take over the playlist the service is using
                            playlist = svcPlaylist;
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(svcPlaylist);
                            }
                        }
                    }

                    // autoPlayTrack takes precedence over autoPlayOnStart. Both are cleared so
                    // that the rebind done by onStart after onStop unbinds does not start playback
                    // again. As in refreshPlaylistView, current playback is not interrupted.
                    boolean idle = audioService.isStopped()
                            || audioService.isPaused() && ! playlist.isSamePlaylist(audioService.getPlaylist());
                    // The idle test reads: stopped, or paused on another playlist. For example,
                    // paused on our own playlist is not idle, so the pause is kept; paused on
                    // another station's playlist is idle, so the requested track starts.
                    if (autoPlayTrack >= 0) {
                        // We're supposed to play an initial track
                        if (idle) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                    }
                    else if (autoPlayOnStart) {
                        if (idle) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }

            // Indicators are redrawn here because getShuffleMode and getRepeatMode can fall back
            // to the service once it is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Service is dead
            serviceBound = false;
        }
    };


    /**
     * Connection for AudioCacheService. On connect it joins the shared cache file and starts the
     * reconcile task; on disconnect it clears the bound flag.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service instance from the binder
            LocalBinder binder = (LocalBinder) service;
            // The shared file is selected first, so the merge of this activity's own cache file
            // lands in it. The reconcile task then starts, provided a playlist already exists.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // Switch to the shared cache file and merge our own file into it.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audioplayer_1587017588_c65c9e9f2d_cache.dat");
            startCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Service is dead
            cacheServiceBound = false;
            cacheListener = null;
        }
    };


    private AudioCacheListener cacheListener;


    /**
     * Each tick either shows or hides the current time label and then flips titleVisible, so two
     * ticks make one blink. resetTitleBlink stops the timer and leaves the label visible.
     */
    private BlinkTimer titleBlinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time once, then reposts itself every 1000 ms while the
     * service reports playing. The chain ends by itself when playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    // Update the progress bar
                    int currentSeconds = audioService.getCurrentPosition();
                    // A position of -1 shows "0:00" instead of a formatted time.
                    if (currentSeconds != -1) {
                        seekBar.setProgress(currentSeconds);
                        String currentText = TimeFormatter.format(currentSeconds);
                        setCurrentTimeText(currentText);
                    }
                    else {
                        seekBar.setProgress(currentSeconds);
                        String currentText = "0:00";
                        setCurrentTimeText(currentText);
                    }

                    // Set the delay for the next update
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar keeps the next run on the UI thread together
                        // with that view.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    /**
     * The flag stays true only when the refresh item does not exist yet. If the item exists, the
     * action view expands at once and the flag is cleared again.
     */
    private void startRefreshAnimation()
    {
        progressVisible = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressVisible = false;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressVisible = false;
    }


    /**
     * Rebuilds the player controls from the service. They are enabled and filled only when the
     * service holds our playlist; otherwise everything is reset to "no track". The seek bar is
     * looked up again on each call because onStop drops the cached view.
     */
    private void updateControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {


                seekBar.setEnabled(true);

                // Before the service is prepared there is no duration, so the bar is enabled but
                // stays at 0.
                boolean started = audioService.isPrepared();
                if (started) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The service title is used only when no title view is cached, no status
                    // exists, or the status is still no_track. playTrack clears trackTitleView to
                    // force this, while an error or now-playing text set by a broadcast is
                    // otherwise kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    String currentTime = "0:00";
                    int currentPos = audioService.getCurrentPosition();
                    // Seek bar progress and max use the units the service reports, which
                    // TimeFormatter also formats; -1 shows as 0 and "0:00".
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        currentTime = TimeFormatter.format(currentPos);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTime);

                    String totalTime = "0:00";
                    int totalMsecs = audioService.getDuration();
                    if (totalMsecs != -1) {
                        totalTime = TimeFormatter.format(totalMsecs);
                    }
                    setTotalTimeText(totalTime);



                    // Keep the progress bar updated
                    if (audioService.isPlaying()) {
                        // (Re)start the progress updater
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on every call. A user drag seeks only while the
                // service plays our playlist, but the time label follows the thumb in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                String currentText = TimeFormatter.format(progress);
                                setCurrentTimeText(currentText);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Our playlist is not the one playing, so the controls go idle, blinking stops,
                // and the list is redrawn to drop any Buffering status shown in a row.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Refresh the list to clear the Buffering status
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Save current playlist to a local file.
     */
    private void savePlaylist()
    {
        // Save the playlist asynchronously in a background service
        Intent saveIntent = new Intent("com.evvelia.diamond.yope.Audioplayer_1587017588_c65c9e9f2d.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1587017588_c65c9e9f2d_PlaylistManager.class);
        // The intent carries only the file name; the playlist itself goes through the manager's
        // static setter before the service starts.
        saveIntent.putExtra("com.evvelia.diamond.yope.PlaylistManager.extra.FILENAME", DATA_FILENAME);

        // Pass the current playlist to the service
        Audioplayer_1587017588_c65c9e9f2d_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Reset blinking time field and set its visibility on.
     */
    private void resetTitleBlink()
    {
        if (titleBlinkTimer != null && currentTimeView != null) {
            titleBlinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Get a description of the specified track.
     */
    private String describeTrack(AudioItem audioItem)
    {
        // Builds "title (album, artist, year)" with only the fields present, adds the uri for
        // remote items, and wraps the result in the listening_to string. For example, title
        // "Song", album "A", no artist and year "1999" gives "Song (A, 1999)". An item without a
        // title is described by its uri alone.
        String desc = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                desc = itemTitle;
                boolean hasAlbum = (audioItem.album != null && audioItem.album.length() > 0);
                boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
                boolean hasYear = (audioItem.year != null && audioItem.year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    desc += " (";
                    if (hasAlbum) {
                        desc += audioItem.album;
                        if (hasArtist) {
                            desc += ", " + audioItem.artist;
                        }
                        if (hasYear) {
                            desc += ", " + audioItem.year;
                        }
                    }
                    else if (hasArtist) {
                        desc += audioItem.artist;
                        if (hasYear) {
                            desc += ", " + audioItem.year;
                        }
                    }
                    else if (hasYear) {
                        desc += audioItem.year;
                    }

                    desc += ")";
                }
                // The uri is appended only in the titled branch; an untitled item already uses its
                // uri as the whole description.
                if (audioItem.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += audioItem.uri;
                }
            }
            else {
                String itemSource = audioItem.uri;
                if (itemSource != null && itemSource.length() > 0) {
                    desc = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, desc);
    }

    /**
     * Request a load of the current playlist in
     * a background service.
     * @param maxAgeMillis          Pass 0 if a fresh copy needs to be loaded,
     *                              pass an age restriction if a cached version
     *                              may be used.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver handles. A max age of 0 asks for a fresh copy.
        Intent loadIntent = new Intent("com.evvelia.diamond.yope.Audioplayer_1587017588_c65c9e9f2d.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1587017588_c65c9e9f2d_PlaylistManager.class);
        loadIntent.putExtra("com.evvelia.diamond.yope.PlaylistManager.extra.FILENAME", DATA_FILENAME);
        loadIntent.putExtra("com.evvelia.diamond.yope.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Show current track info.
     * @param item              The audio item
     * @param stats             ListenerStats if available
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats)
    {
        // The fetch state is cleared first so that a saved instance does not restart a finished
        // fetch. The dialog work is posted to the main-thread handler whichever thread called this
        // method.
        infoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed, so a later
                    // showDialog(3) creates it anew and onPrepareDialog starts a new fetch.
                    removeDialog(3);

                    // The empty stats object is compared by reference; only real stats fill the
                    // listener block.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String crlf = System.getProperty("line.separator");

                        String streamTitle = "";
                        // With a server title, the dialog title becomes the item title, a blank
                        // line, then the server title; for example "Radio" and "Rock hits" give
                        // "Radio", an empty line, then "Rock hits".
                        if (stats.getServerTitle().length() > 0) {
                            streamTitle = item.title + crlf + crlf + stats.getServerTitle();
                        }
                        else {
                            streamTitle = item.title;
                        }
                        trackInfoTitle = streamTitle;

                        // A server status of 0 shows offline and any other value shows online,
                        // followed by lines for listeners, peak, maximum and bitrate.
                        String shoutcastInfo = getString(stats.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + crlf;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, stats.peakListeners) + crlf;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, stats.maxListeners) + crlf;

                        shoutcastInfo += getString(R.string.metadata_bitrate, stats.bitrate);
                        trackInfoShoutcast = shoutcastInfo;

                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                    }
                    // The description is taken from the item in both branches, and the scroll
                    // position is reset so the new dialog opens at its top.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static entry points let code that holds a player reference reach the private members without
     * changing their visibility.
     */
    static void showTrackInfo(Audioplayer_1587017588_c65c9e9f2d player, AudioItem item, ListenerStats stats)
    {
        player.showTrackInfo(item, stats);
    }

    /**
     * Drops the finished fetch and its item.
     */
    static void clearTrackInfo(Audioplayer_1587017588_c65c9e9f2d player)
    {
        player.infoTask = null;
        player.pendingTrackInfoItem = null;
    }

    static void updatePlaybackControls(Audioplayer_1587017588_c65c9e9f2d player)
    {
        player.updateControls();
    }

    /**
     * A new info dialog opens scrolled to the top; onPrepareDialog fills its views.
     */
    static void updateTrackInfoViews(Audioplayer_1587017588_c65c9e9f2d player)
    {
        player.trackInfoScrollY = 0;
    }

    /**
     * Reconciles the cache once per start, when both the playlist and the cache service are there.
     */
    private void startCacheTask()
    {
        // Called both when the playlist view is refreshed and when the cache service connects;
        // whichever call finds both the playlist and the cache service present starts the single
        // task for this start.
        if (playlist != null && cacheService != null && playlistCacheTask == null) {
            playlistCacheTask = new PlaylistCacheTask();
            playlistCacheTask.activity = this;
            playlistCacheTask.execute();
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // Play
                if (audioService != null) {
                    // Play always hands our playlist to the service, replacing whatever it held,
                    // and resumes at the playlist's current index, or 0 with no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    // The intent uses the service's own action string and class, so it reaches the
                    // instance that is already bound.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Determine which track to play
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.evvelia.diamond.yope.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.evvelia.diamond.yope.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getString(R.string.Audioplayer_1587017588_c65c9e9f2d_activity_title);
                }
            }
            else if (id == R.id.pause) {
                // Pause
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                // Stop
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Previous track
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Select the previous track in our list
                    playlist.selectPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Next track
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Select the next track in our list
                    playlist.selectNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.indicator_shuffle) {
                // Only SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // RepeatMode has three values: OFF, ONE_TRACK and ALL_TRACKS.
                // They cycle in a loop, from OFF back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Initialize the app.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1587017588_c65c9e9f2d_activity_title);

        // The controls layout is inflated into the stub. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout. If inflation yields nothing, the stub is
        // hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // All music control buttons are offered in a ViewStub,
            // so we can inflate the entire thing as a group.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // All views next up are optional, they may not be present on certain layouts.

        if (playButton == null) {
            // The buttons are looked up only if not already cached; every view from here on may be
            // absent, so each use is guarded.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);


        // Tell RecyclerView that its size will not change with data updates:
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the dialog was showing or a fetch was pending. It then forces a fresh playlist
        // load below instead of accepting a cached one.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // We're restoring a previously saved state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            // Bundle keys must match those written in onSaveInstanceState exactly, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pending item lets the recreated progress dialog fetch the same track's
            // info again in onPrepareDialog.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Determine which track will start playing after the service has connected:
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is read on every creation, recreations included, since getIntent returns
            // the same launch intent; onServiceConnected and refreshPlaylistView clear it after
            // use.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = false;
        // Auto play from the start is armed only on a first creation that was not opened from a
        // notification; after rotation or a notification tap, current playback is left alone.
        if (savedInstanceState == null) {
            if (! fromNotification) {
                autoPlayOnStart = true;
            }
        }

        // While the manager is already loading or expanding, no new request is sent;
        // PlaylistManagerReceiver delivers the result. Only a first creation recomputes the
        // expandable flag, since a recreation has it from the bundle.
        if (Audioplayer_1587017588_c65c9e9f2d_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1587017588_c65c9e9f2d_track_types,
                        R.array.Audioplayer_1587017588_c65c9e9f2d_track_files);
                needsRefreshAction = playlistExpandable;
            }

            // There is a fresh playlist being expanded
            if (Audioplayer_1587017588_c65c9e9f2d_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            // Determine if this playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1587017588_c65c9e9f2d_track_types,
                    R.array.Audioplayer_1587017588_c65c9e9f2d_track_files);

            if (playlistExpandable) {
                needsRefreshAction = true;

                // For expandable playlists, we're doing a load.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L;
                // A normal start accepts a cached playlist up to one day old (24*60*60*1000 =
                // 86,400,000 ms). When track info is being shown or restored, 0 is passed so a
                // fresh copy is loaded.
                requestPlaylistLoad(maxAge);
            }
            else {
                // A non-expandable playlist is built at once from four resource arrays, with the
                // same name and settings that startPlaylistExpand uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audioplayer_1587017588_c65c9e9f2d/playlist_3";
                Playlist.PlaylistBuilder loadedBuilder = builder.loadFromResources(this,
                        R.array.Audioplayer_1587017588_c65c9e9f2d_track_files,
                        R.array.Audioplayer_1587017588_c65c9e9f2d_track_titles,
                        R.array.Audioplayer_1587017588_c65c9e9f2d_track_descriptions,
                        R.array.Audioplayer_1587017588_c65c9e9f2d_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.ownerClassName = getClass().getName();

                playlist = loadedBuilder.build();
                // audioService is still null during onCreate because binding starts in onStart, so
                // this only sets up the list; auto play is left to onServiceConnected.
                refreshPlaylistView();
            }
        }

        // Make hardware volume buttons control the music stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add ads
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Position.CONTENT);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 requests the colors derived from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Ask the playlist manager to expand the playlist from the track resources.
     */
    private void startPlaylistExpand()
    {
        // The manager gets an empty playlist with the current name and modes through its static
        // setter, plus the four resource array ids. SAVE_AFTER_EXPANDING makes it write the result
        // to DATA_FILENAME, and PLAYLIST_EXPANDED or ERROR later ends the animation.
        Intent intent = new Intent("com.evvelia.diamond.yope.Audioplayer_1587017588_c65c9e9f2d.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1587017588_c65c9e9f2d_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audioplayer_1587017588_c65c9e9f2d/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1587017588_c65c9e9f2d_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.evvelia.diamond.yope.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1587017588_c65c9e9f2d_track_files);
        intent.putExtra("com.evvelia.diamond.yope.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1587017588_c65c9e9f2d_track_titles);
        intent.putExtra("com.evvelia.diamond.yope.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1587017588_c65c9e9f2d_track_descriptions);
        intent.putExtra("com.evvelia.diamond.yope.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1587017588_c65c9e9f2d_track_types);
        intent.putExtra("com.evvelia.diamond.yope.PlaylistManager.extra.FILENAME", DATA_FILENAME);
        intent.putExtra("com.evvelia.diamond.yope.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start a refresh animation
        startRefreshAnimation();
    }

    /**
     * Show the current playlist in the list view and
     * start auto play if requested.
     */
    private void refreshPlaylistView()
    {
        // Before onCreate has found the RecyclerView there is nothing to fill, and the method
        // returns without touching auto play.
        if (recyclerView == null) {
            // Our view is not yet available
            return;
        }

        // Set up the playlist view.
        // If we've already got an adapter, use it to update the playlist.
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity in all three roles; later calls only
            // swap its playlist.
            AudioListAdapter adapter = new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audioplayer_1587017588_c65c9e9f2d);
            recyclerView.setAdapter(adapter);
        }
        else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        // Restore previous scroll position
        restoreListIndex();
        // The scroll position is restored after the adapter is set, as restoreListIndex requires.
        // The cache task may start now if the cache service is already bound.
        startCacheTask();

        // Auto play runs only with a bound service and follows the same idle rule as
        // onServiceConnected. autoPlayOnStart is cleared only on this path, so a call made before
        // binding leaves it armed.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // We're supposed to play an initial track
                boolean servicePlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || audioService.isPaused() && ! servicePlaylistSame)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (! autoPlayOnStart) {
                    return;
                }
                boolean servicePlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || audioService.isPaused() && ! servicePlaylistSame)
                {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Set the playlist to the specified track number and play it.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            // The index is set even when no row exists at that position; playback is then skipped
            // below.
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        // A position outside the adapter yields no item, and nothing is sent to the service.
        if (item == null) {
            return;
        }

        // Start playing the selected track
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evvelia.diamond.yope.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes updateControls take the new track's title from
            // the service instead of keeping the old text.
            trackTitleView = null;
            // If not yet bound, the play intent also serves to bind, and bindingPending stops
            // onStart from binding a second time; the controls update when the connection arrives.
            if (! serviceBound) {
                bindingPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                // Defer updateControls() until we've got the service bound
            }
            else {
                updateControls();
            }
        }
    }

    /**
     * Set current track as ringtone, notification sound or alarm sound,
     * dependent on <code>type</code>.
     * @param type              one of RingtoneManager.TYPE_RINGTONE,
     *                          RingtoneManager.TYPE_NOTIFICATION or
     *                          RingtoneManager.TYPE_ALARM.
     */
    private void setAsSound(int position, final int type)
    {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and a phone for ringtones. Only then does SetRingtoneService receive the item, asset
        // folder and type; each failure shows a toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getDestinationName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evvelia.diamond.yope.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.evvelia.diamond.yope.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.evvelia.diamond.yope.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getDestinationName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set the text for the current track position.
     * @param text              New text to display
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Get destination string resource name corresponding to type.
     * @param type              one of RingtoneManager.TYPE_RINGTONE,
     *                          RingtoneManager.TYPE_NOTIFICATION or
     *                          RingtoneManager.TYPE_ALARM.
     */
    private String getDestinationName(final int type)
    {
        // Every caller here passes one of the three RingtoneManager types, so the exception branch
        // is not reached from this class.
        int resId;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Set the text for the track title display.
     * @param text              New text to display
     */
    private void setTrackTitle(String text)
    {
        // statusText is stored even when the view is missing, so the text is still saved and
        // restored.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Get lower-case event name for this activity type.
     */
    private static String getEventName()
    {
        // "Audio".toLowerCase() gives "audio", so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Restore previous scroll position. Must be called after the
     * recycler view has been populated.
     */
    private void restoreListIndex()
    {
        // Reads the activity-private preferences written by saveListState; 0 is used when nothing
        // was stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }
    }


    /**
     * Save position of first visible item.
     */
    private void saveListState()
    {
        // Save the following state in our preferences:
        // * The position of the first visible item in the list
        // * The state of the playlist
        // * The current track index

        if (layoutManager != null) {
            // Get the first completely visible index.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION is returned when no row is completely visible, such as with an empty
            // list; position 0 is stored then.
            if (firstItem == RecyclerView.NO_POSITION) {
                // Selected item not found, use first position
                firstItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        // The player state name and current index are stored next to the scroll
                        // position; commit writes synchronously before returning.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Get the settings preferences.
     */
    private SharedPreferences getPrefs()
    {
        // A named preferences file, separate from the activity-private preferences that hold the
        // list position, holds the shuffle and repeat modes.
        return getSharedPreferences("com.evvelia.diamond.yope.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Get current shuffle mode if available,
     * or use the default shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Determine current shuffle mode
        Playlist.ShuffleMode shuffleMode = loadShufflePref();

        // If not available in preferences,
        if (shuffleMode == null) {
            if (playlist != null) {
                // Use in-memory playlist
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                // Use in-memory service playlist
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                // Use hardcoded default
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Get current repeat mode if available,
     * or use the default repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // As with shuffle, loadRepeatPref returns OFF when nothing is stored, so the playlist and
        // service fallbacks apply only without preferences.
        Playlist.RepeatMode repeatMode = loadRepeatPref();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void startTitleBlink()
    {
        if (titleBlinkTimer != null) {
            titleBlinkTimer.start();
        }
    }

    /**
     * Attempt to read shuffle mode preference from within
     * this activity.
     * @return              Shuffle mode or null if not available.
     */
    private Playlist.ShuffleMode loadShufflePref()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
            // constant.
            String shuffleName = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }

        return shuffleMode;
    }

    /**
     * Attempt to read repeat mode preference from within
     * this activity.
     * @return              Repeat mode or null if not available.
     */
    private Playlist.RepeatMode loadRepeatPref()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            String repeatName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }

        return repeatMode;
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            // Reuse a single toast instance
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Update the shuffle mode indicator.
     * @param mode              New shuffle mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int filter;

            // SEQUENTIAL sets the shuffle icon with the secondary tint. SHUFFLE keeps the current
            // icon and uses the primary tint. Any other mode is drawn like SEQUENTIAL and returns
            // early.
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                filter = secondaryColor;
                break;
            case SHUFFLE:
                filter = primaryColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            button.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Apply given shuffle mode, and display the appropriate toast
     * if a message was supplied.
     * Also update indicator and save the shuffle mode preference
     * for the next app start.
     */
    private void applyShuffleMode(final Playlist.ShuffleMode mode, String message)
    {
        // Apply mode to our playlist
        if (playlist != null) {
            // Our playlist is reshuffled every time SHUFFLE is applied, including when it was
            // already on.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Apply mode to service playlist.
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service playlist unless it already
                // has the same order as our playlist.
                boolean shuffleService;
                // When the service holds the same instance as ours, it already has the new order,
                // so hasSameOrder stops a second shuffle; a different instance is shuffled on its
                // own.
                if (playlist != null) {
                    shuffleService = !svcPlaylist.hasSameOrder(playlist);
                }
                else {
                    shuffleService = true;
                }

                if (shuffleService) {
                    svcPlaylist.shuffle();
                }
            }
        }

        // Show the mode in the indicator
        updateShuffleIndicator(mode);

        // Save preference for the next app start
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The stored mode is what getShuffleMode returns first on the next start, ahead of
                // any in-memory playlist.
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Show toast
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update the repeat mode indicator.
     * @param mode              New repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int filter;

            // ONE_TRACK gets the repeat-one icon; ALL_TRACKS and ONE_TRACK are tinted primary,
            // while OFF and any other value are tinted secondary.
            switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                filter = secondaryColor;
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                filter = primaryColor;
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                filter = primaryColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            indicator.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Apply given repeat mode, and display the appropriate toast
     * if a message was supplied.
     * Also update indicator and save the repeat mode preference
     * for the next app start.
     */
    private void applyRepeatMode(final Playlist.RepeatMode mode, String message)
    {
        // Apply mode to the audio service
        if (audioService != null) {
            // The service gets the mode through its setter and our playlist through its field,
            // then the choice is saved for the next start.
            audioService.setRepeatMode(mode);
        }

        // Apply mode to our playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Show the mode in the indicator
        updateRepeatIndicator(mode);

        // Save preference for the next app start
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // Show toast
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Called when the activity will start interacting with the user.
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Show a message dialog and call callback's onClick on confirm.
     * @param message           The message to show
     * @param callback          Listener that receives button presses
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback,
            DialogInterface.OnCancelListener cancelCallback)
    {
        // Both buttons share one listener, which tells them apart by the which argument;
        // dismissing the dialog goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, callback).
                setNegativeButton(android.R.string.cancel, callback).
                setOnCancelListener(cancelCallback).
                create().
                show();
    }

    /**
     * Update the play/pause buttons.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Playing counts only while the service holds our playlist; exactly one of the play and
        // pause buttons is visible afterwards.
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Determine if the provided html is new or different
     * from the last bad html.
     */
    private boolean hasNewHtml(String html)
    {
        // Null html gives false; any other value differing from lastBadHtml gives true.
        return html != null && ! html.equals(lastBadHtml);
    }

    /**
     * Determine if a cached file with the given name exists.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        // Looks for the file by name inside the cache service's directory; an unbound service or
        // an empty name gives false.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Hand the given playlist to the service, keeping the current
     * track selected when the service plays the same tracks.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Callers assign playlist before calling, so the identity test compares the service's
        // playlist with the new one. An identical playlist needs no index fixing; a different,
        // unrelated one is left in the service and the method returns early.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.refreshSharedState();
                if (!svcPlaylist.isIdentical(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Try to preserve the current (playing) item's index.
                    int currentIndex = svcPlaylist.getCurrentIndex();
                    // The service's stored index is kept only if its item is the track the service
                    // is actually playing. Otherwise the track is looked up in the new list by
                    // item and then by uri. For example, a track at index 3 of the old list and
                    // index 5 of the new one leaves the new list at 5.
                    if (currentIndex == -1 || ! AudioItem.sameTrack(svcPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes over the service's playback state before replacing the
                // service's playlist.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Stores the parameters and requests WRITE_EXTERNAL_STORAGE permission
     * from the user if it has not been granted yet.
     * @param requestType       1 for ringtone, 2 for notification sound,
     *                          3 for alarm sound.
     */
    private void requestStoragePermission(final int requestType, int trackIndex)
    {
        // The request is stored first so that the rationale dialog and onRequestPermissionsResult
        // can resume it; requestType also serves as the permission request code, 1 to 3.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the permission is requested only
            // after the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Dialog to explain the user why the permission is useful to the app
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audioplayer_1587017588_c65c9e9f2d.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestType);
                            break;

                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // User has cancelled the dialog
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }

            // requestPermissions will eventually call onRequestPermissionsResult(...).
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            return;
        }

        // Permission granted
        switch (requestType) {
        case 1:
            setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returns true if it is possible to write system settings.
     * True below Android 6 M, or on Android 6 M and higher
     * while we have the WRITE_SETTINGS permission.
     */
    private boolean canWriteSettings()
    {
        // From Android 6 (API 23) writing system settings needs a separate grant that
        // Settings.System.canWrite reports; earlier versions need none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                return true;
            }

            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Asks for confirmation, then opens the system screen that grants write-settings for this
     * package. The result comes back in onActivityResult under REQUEST_MODIFY_SYSTEM_SETTINGS.
     */
    private void requestWriteSettings(final int requestType, int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.evvelia.diamond.yope"));
                    startActivityForResult(intent, REQUEST_MODIFY_SYSTEM_SETTINGS);
                    break;

                default:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                // User has cancelled the dialog
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Apply theme colors to the text displays.
     * @param primaryColor          Primary color selected by user
     *                              or -1 to use the default color.
     */
    private void applyThemeColors(int primaryColor)
    {
        // As an ARGB int, -1 is opaque white, so a requested pure white also takes this default
        // path. Without a toolbar theme, the previous primary color stays in place.
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = primaryColor;
            }
        }
        else {
            this.primaryColor = primaryColor;
        }

        // Secondary starts equal to primary and is derived from it when a toolbar theme exists.
        // Primary tints the play, pause, previous and next buttons, the title and both times;
        // secondary tints the shuffle and repeat indicators.
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.primaryColor);
        }

        ImageView img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Set the text for the total track time display.
     * @param text              New text to display
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Set up the context menu for a list item.
     * @param menu              The menu
     * @param position          Position of the list item that selected the menu
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // The group id selects the action and the item id carries the row position;
        // onContextItemSelected decodes both. The info entry appears only for a real item, and the
        // ringtone entry only on phones.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    // Add an option to get the track info
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (showRingtoneOption && hasPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationOption) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmOption) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareOption) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected final boolean isAdEnabled()
    {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setActivityContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();

        // The content ad is also loaded in onCreate; this reloads it whenever the base class asks
        // for ads.
        AdLoader.load(this,
                (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Position.CONTENT);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audioplayer_1587017588_c65c9e9f2d_activity_title);
    }

    @Override
    protected final void applyCategoryColors(int categoryColor, int foregroundColor) {
        // -1 leaves the background unchanged. foregroundColor becomes the primary text and icon
        // colour.
        if (categoryColor != -1) {
            backgroundColor = categoryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    public final String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * @param requestCode            The code passed to requestPermissions
     * @param permissions            Array of permissions that were requested
     * @param grantResults           Array with grant results,
     *                               PERMISSION_GRANTED or PERMISSION_DENIED
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from requestStoragePermission. An empty result array, as from an
        // interrupted request, does nothing. The pending request is cleared afterwards in every
        // case, including requests handed to the superclass.
        switch (requestCode) {
        case 1:
            // Check if the first permission was granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            // some other request, let the super class handle it
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Prevent pending action from being re-triggered
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
        case REQUEST_MODIFY_SYSTEM_SETTINGS:
            // The permission is checked again instead of reading resultCode. If it is now granted
            // and a request is pending, the flow continues to the storage permission step.
            if (canWriteSettings()) {
                if (pendingRequestType != -1
                        && pendingTrackIndex != -1) {
                    // Handle the pending request
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                // Erase the pending request
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }

            break;

        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when no bind is held or pending; the controls update once the connection
        // arrives.
        if (! serviceBound && ! bindingPending) {
            // Bind to AudioService
            bindingPending = true;
            Intent intent = new Intent("com.evvelia.diamond.yope.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evvelia.diamond.yope.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // Defer updateControls() until we've got the service bound
        }
        if (! cacheServiceBound) {
            // The cache service is bound for this start only; onStop releases it, so cacheService
            // is null between stop and the next connection.
            cacheServiceBound = bindService(new Intent("com.evvelia.diamond.yope.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if none is held; onStop unregisters it and clears the
        // field, so each start registers afresh.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evvelia.diamond.yope.broadcast.STATE_CHANGED");
            filter.addAction("com.evvelia.diamond.yope.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evvelia.diamond.yope.broadcast.POSITION_CHANGED");
            filter.addAction("com.evvelia.diamond.yope.broadcast.TRACK_CHANGED");
            filter.addAction("com.evvelia.diamond.yope.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evvelia.diamond.yope.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evvelia.diamond.yope.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evvelia.diamond.yope.Audioplayer_1587017588_c65c9e9f2d.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evvelia.diamond.yope.Audioplayer_1587017588_c65c9e9f2d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evvelia.diamond.yope.Audioplayer_1587017588_c65c9e9f2d.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evvelia.diamond.yope.Audioplayer_1587017588_c65c9e9f2d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evvelia.diamond.yope.Audioplayer_1587017588_c65c9e9f2d.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the UI if appropriate
        updateControls();
    }

    /**
     * Save the playlist file if no save or expand is in progress,
     * then clean up.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which would write the file itself.
        if (playlistExpandable) {
            if (! Audioplayer_1587017588_c65c9e9f2d_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling and clearing the task lets the next start reconcile the cache again.
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // A bind still waiting for its connection, or one whose service disconnected, is
        // released too, so the next start binds again.
        if (serviceBound || bindingPending) {
            // Don't leave the app bound to the AudioService.
            unbindService(audioServiceConnection);
            // Both flags are cleared, so the next onStart performs a new bind.
            serviceBound = false;
            bindingPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            // With cacheService null, the context menu actions fall back to sending intents to
            // AudioCacheService.
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blinking stops with the screen; a paused service starts it again on connect.
        resetTitleBlink();
        // Cached views are dropped so the next start looks them up again; the blink has already
        // been stopped above.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressVisible, so a refresh animation is not replayed when the menu is
        // rebuilt.
        stopRefreshAnimation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the action bar with its icon, or removed from the menu entirely.
        if (showShareAction) {
            MenuItem searchItem = menu.findItem(R.id.share);
            if (searchItem != null) {
                searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (searchItem != null) {
                    searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    searchItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; a refresh requested before the
        // menu existed is started now.
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy()
    {
        // A running info fetch is cancelled with interruption allowed. The service reference is
        // dropped here, while unbinding was already done in onStop.
        if (infoTask != null) {
            infoTask.cancel(true /* mayInterruptIfRunning */);
            infoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;
        switch (item.getItemId()) {

        // Share text prefers the service's now-playing text once it is prepared, followed by the
        // uri for a remote item. Otherwise it describes our current playlist item, and last of all
        // the station name. For example, a prepared remote track gives the listening_to text, a
        // space, then its uri.
        case R.id.share:
            String currentTrackName = "";
            if (audioService != null && audioService.isPrepared()) {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0
                        && !trackName.equals(getString(R.string.no_track))) {
                    currentTrackName += getString(R.string.listening_to, trackName);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (currentTrackName.length() > 0) {
                        currentTrackName += " ";
                    }
                    currentTrackName += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                currentTrackName += describeTrack(playlist.getCurrentItem());
            }

            if (currentTrackName.length() == 0) {
                // Offer generic message as shared text
                currentTrackName = getString(R.string.listening_to, StationNames.getStationName(this, stationIndex));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrackName);
            startActivity(shareIntent);

            return true;

        case R.id.shuffle_mode_on:
            // The shuffle choices apply without a toast and leave handled false, so the superclass
            // also sees the item.
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            applyShuffleMode(shuffleMode, null);
            break;
        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            applyShuffleMode(shuffleMode, null);
            break;

        case R.id.repeat_mode_single:
            // The repeat choices apply only when a playlist exists; without one they fall through
            // to the superclass.
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                applyRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                applyRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                applyRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        case R.id.refresh:
            // The list position is saved before the expand replaces the playlist, so
            // refreshPlaylistView can scroll back to it.
            saveListState();
            startPlaylistExpand();
            getEventName();
            getString(R.string.Audioplayer_1587017588_c65c9e9f2d_activity_title);
            handled = true;
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Marks the submenu entries that match the current modes each time the menu is shown.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it shows; otherwise the key
        // is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressVisible);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are checked again on restart. A manager status of EXPANDED
        // starts a new expand, SAVED asks for a load accepting a cache up to a day old, and any
        // other status does nothing.
        if (playlistExpandable) {
            AdLoader.refresh();

            // Start looking for a new playlist if criteria are met
            PlaylistStatus status = Audioplayer_1587017588_c65c9e9f2d_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Send a request to the playlist manager to load our playlist
                long expirationMillis = 1 * 24 * 60 * 60 * 1000L;		// 1 day
                requestPlaylistLoad(expirationMillis);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saving here, not only in onStop, keeps the scroll position and track index in the
        // preferences whenever the activity leaves the foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0) {
            return;
        }

        // Start playing the selected track
        playTrack(position);

        getEventName();
        getString(R.string.Audioplayer_1587017588_c65c9e9f2d_activity_title);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the row position, as set in onCreateContextMenu; -1 marks items without
        // one.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // Groups 1 to 4 and 6 match the entries added in onCreateContextMenu; the other group
        // numbers select playback and cache actions for the same row position.
        switch (menuItem.getGroupId()) {
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item is stored before showDialog(3), because onPrepareDialog reads
                        // it to start the fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                // Write-settings access is obtained first and storage permission second. For
                // example, on API 23 or later without write access: confirm dialog, settings
                // screen, onActivityResult, then requestStoragePermission and finally setAsSound.
                if (showRingtoneOption) {
                    if (! canWriteSettings()) {
                        requestWriteSettings(1, position);
                    }
                    else {
                        requestStoragePermission(1, position);
                    }
                }
                break;

            case 2:
                if (showNotificationOption) {
                    if (! canWriteSettings()) {
                        requestWriteSettings(2, position);
                    }
                    else {
                        requestStoragePermission(2, position);
                    }
                }
                break;

            case 3:
                if (showAlarmOption) {
                    if (! canWriteSettings()) {
                        requestWriteSettings(3, position);
                    }
                    else {
                        requestStoragePermission(3, position);
                    }
                }
                break;

            case 4:
                if (showShareOption) {
                    Intent shareIntent = null;
                    int text = -1;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String currentTrackName = describeTrack(item);
                            // describeTrack always wraps its text in listening_to, so the
                            // station-name fallback applies only if that wrapped text is empty.
                            if (currentTrackName.length() == 0) {
                                // Use the station name
                                currentTrackName = getString(R.string.listening_to, StationNames.getStationName(this, stationIndex));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", currentTrackName);
                        }
                        else {
                            text = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        text = R.string.error_no_playlist;
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    else if (text != -1) {
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 14:
            case 15:
                // Play the selected track
                playTrack(position);

                getEventName();
                getString(R.string.Audioplayer_1587017588_c65c9e9f2d_activity_title);
                break;

            case 16:
                // Pause and stop act only when the row is the current track of a service playing
                // our playlist; retries are reset and auto resume is turned off first.
                if (audioService != null && playlist != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    boolean servicePlaylistSame = playlist.isSamePlaylist(svcPlaylist);

                    if (servicePlaylistSame && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    boolean servicePlaylistSame = playlist.isSamePlaylist(svcPlaylist);

                    if (servicePlaylistSame && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    boolean servicePlaylistSame = playlist.isSamePlaylist(svcPlaylist);

                    boolean refresh = false;

                    // For the current track, playback restarts at position 0 and the cached size
                    // is reset. For any other row, only the cached size is reset, and only with a
                    // bound cache service. The list is redrawn when something changed.
                    if (servicePlaylistSame && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            String trackUri = playlist.getUri(position);
                            cacheService.setFileSize(trackUri, 0);
                        }

                        refresh = true;
                    }
                    else {
                        if (cacheService != null) {
                            String trackUri = playlist.getUri(position);
                            cacheService.setFileSize(trackUri, 0);
                            refresh = true;
                        }
                    }

                    if (refresh) {
                        // Refresh the list to clear the Buffering status
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 11:
                // Download and play the file as soon as it is available
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                        // Builds a PendingIntent that will start AudioService playing this
                        // position, and hands it to the cache download so playback begins once the
                        // file arrives. Fresh request codes from IdGenerator keep each
                        // PendingIntent distinct, because extras alone do not distinguish
                        // PendingIntents.
                        int activityId = IdGenerator.nextId();

                        Playlist currentPlaylist = playlist;
                        String itemTitle = item.title;

                        Intent startIntent = new Intent("com.evvelia.diamond.yope.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.evvelia.diamond.yope.extra.TRACK_INDEX", position);
                        startIntent.putExtra("com.evvelia.diamond.yope.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            startIntent.putExtra("com.evvelia.diamond.yope.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        }
                        startIntent.putExtra("com.evvelia.diamond.yope.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1587017588_c65c9e9f2d_PlaylistManager.getIntentPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            startIntent.putExtra("com.evvelia.diamond.yope.extra.TITLE", itemTitle);
                        }

                        Intent loadIntent = Audioplayer_1587017588_c65c9e9f2d_PlaylistManager.newLoadIntent(this, DATA_FILENAME);
                        // A nested PendingIntent lets the player reload this playlist from
                        // DATA_FILENAME through the manager.
                        startIntent.putExtra("com.evvelia.diamond.yope.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent startPendingIntent = PendingIntent.getService(this,
                                activityId, startIntent, 0);

                        if (startPendingIntent != null) {
                            if (cacheService != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download is requested by intent with the auto-play PendingIntent
                                // attached.
                                cacheService.download(item.uri, false /* augment */, true /* autoStart */, startPendingIntent);
                            }
                            else {
                                Intent intent = new Intent("com.evvelia.diamond.yope.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evvelia.diamond.yope.extra.FROM_URI", item.uri);
                                intent.putExtra("com.evvelia.diamond.yope.extra.AUTOPLAY", true);
                                intent.putExtra("com.evvelia.diamond.yope.extra.AUTOPLAY_INTENT", startPendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getString(R.string.Audioplayer_1587017588_c65c9e9f2d_activity_title);
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            case 12:
                // Download without playing
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                        // Downloads the file without playing it: by a direct call when bound,
                        // otherwise by intent.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.evvelia.diamond.yope.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evvelia.diamond.yope.extra.FROM_URI", item.uri);
                            intent.putExtra("com.evvelia.diamond.yope.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            cacheService.downloadFile(item.uri);
                        }
                    }
                }

                break;

            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // If cacheService is not active, start intent and let the service handle the deletion
                        if (cacheService == null) {
                            Intent intent = new Intent("com.evvelia.diamond.yope.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evvelia.diamond.yope.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                        else {
                            cacheService.deleteCachedFile(item.uri);
                        }
                    }
                }

                break;

            case 13:
                // Cancelling a download needs the bound service; without it this does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }

                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows track info and dialog 3 is the progress dialog shown while fetching.
        // Managed dialogs are created once and reused, so removeDialog(3) is needed for a fresh
        // one.
        Dialog dialog = null;
        switch (id) {
        case 2:
            // Inflated without a parent and kept in a field so onPrepareDialog and
            // onSaveInstanceState can reach its views.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // OK and cancel both clear the flag so a later save does not restore
                            // the dialog.
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
            break;

        case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the fetch, drops the pending item and removes the
                        // dialog so it is recreated next time; with no task running, cancel
                        // changes nothing.
                        if (infoTask != null) {
                            infoTask.cancel(true /* mayInterruptIfRunning */);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }


    /**
     * Fill the track info dialog, or start getting the track info.
     * @param dialog            The same dialog as the one returned by onCreateDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            // Each of the five sections (artist, album, year, listener block, description) shows
            // its heading, line and text only when its text is non-empty, and hides all three
            // otherwise. An empty title shows track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    titleText.setText(title);
                }

                TextView text;
                View heading;
                View line;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // After the layout has completed drawing set
                        // the scroll position to the saved value.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // trackInfoScrollY is read when the posted runnable runs,
                                    // after layout, so it reflects the value restored from the
                                    // bundle or reset by showTrackInfo.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }

            break;

        case 3:
            // Live streams fetch listener stats only when the uri differs from lastBadHtml;
            // otherwise the dialog opens with empty stats. Other items go through an asset task or
            // a remote task, and every path ends in showTrackInfo, the fallback or the error
            // runnable.
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;

                if (item.trackType.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        // The listener holds both this activity and the item, so the result can be
                        // shown against the right track.
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoListener(this, item));
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    final TrackInfoReadyCallback infoTaskCallback = new TrackInfoReadyCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoTaskCallback);
                        infoTask = assetTask;
                        try {
                            String uri = item.uri;
                            // Asset uris are relative to the playlist's asset folder when one is
                            // set. A dialog restored before the playlist has loaded has none.
                            String assetDirectory = playlist != null ? playlist.assetFolder : null;
                            // Asset uris are relative to the playlist's asset folder when one is
                            // set; for example, folder "sounds" and uri "a.mp3" open
                            // "sounds/a.mp3".
                            if (assetDirectory != null && ! "".equals(assetDirectory)) {
                                uri = assetDirectory + "/" + uri;
                            }
                            // openFd throws an IOException when the asset cannot be opened as a
                            // descriptor, such as when it is missing.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // Opening the asset failed: clear the fetch state and show the info the
                            // item itself has.
                            infoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                // The fallback is posted rather than run directly so it runs after
                                // the current dialog preparation has finished.
                                handler.post(new TrackInfoFallback(this, item));
                            }
                        }
                    }
                    else {
                        // Any item that is neither a live stream nor an asset is treated as remote
                        // and fetched by its uri.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(infoTaskCallback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // No item to fetch: close the progress dialog and say so.
                if (handler != null) {
                    // Posting lets onPrepareDialog return before the error handling closes the
                    // progress dialog.
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Handles broadcasts from AudioService, but ignores all of them, errors included, unless the
     * service holds our playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String stateStr;
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.evvelia.diamond.yope.broadcast.STATE_CHANGED".equals(action)) {
                stateStr = intent.getStringExtra("com.evvelia.diamond.yope.extra.STATE");
                intent.getIntExtra("com.evvelia.diamond.yope.extra.PLAYER_TYPE", 0);

                // A missing or unknown state string makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                case Stopped:
                    // On stop, progress and time reset, the pause button goes, and the title is
                    // cleared unless it already reads no_track.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons(false);

                    resetTitleBlink();
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                // While preparing, the pause button already shows, so a second tap pauses instead
                // of starting the track again.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    resetTitleBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                // Pausing makes the time label blink until the next state change resets it.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (titleBlinkTimer != null) {
                        titleBlinkTimer.start();
                    }
                    break;

                // updateControls restarts the progress updater, which then keeps itself going
                // while playback lasts.
                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    resetTitleBlink();
                    break;

                default:
                    break;
                }

                // The list is redrawn after every state change so that rows show the right
                // Buffering status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Refresh the list to show Buffering indicator
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evvelia.diamond.yope.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions from the service move the bar and the label together; nothing happens
                // before a seek bar has been found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evvelia.diamond.yope.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String currentText = TimeFormatter.format(position);
                    setCurrentTimeText(currentText);
                }
            }
            else if ("com.evvelia.diamond.yope.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.evvelia.diamond.yope.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. With the service stopped and a title other than
                // no_track displayed, the text is blanked instead; for example, a late title after
                // a stop shows as "".
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("com.evvelia.diamond.yope.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("com.evvelia.diamond.yope.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.evvelia.diamond.yope.extra.ERROR_MESSAGE");
                // A message without text leaves the current title in place.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.evvelia.diamond.yope.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.evvelia.diamond.yope.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Broadcast receiver for receiving status updates from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.evvelia.diamond.yope.Audioplayer_1587017588_c65c9e9f2d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Is the service playing our playlist or has none?
                boolean servicePlaylistSame = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Keep the current repeat/shuffle settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audioplayer_1587017588_c65c9e9f2d_PlaylistManager.getCurrentPlaylist();

                // Got a playlist back
                if (managerPlaylist != null) {

                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before the view refresh, so refreshPlaylistView's idle
                    // check sees the service's updated playlist.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back to DATA_FILENAME at once.
                    savePlaylist();

                    // A true result implies audioService is non-null, so the service takes our
                    // playlist even when syncServicePlaylist left it unchanged.
                    if (servicePlaylistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();

                        if (state == AudioService.PlaybackState.Paused) {
                            if (titleBlinkTimer != null) {
                                titleBlinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.evvelia.diamond.yope.Audioplayer_1587017588_c65c9e9f2d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist needs to be expanded
                startPlaylistExpand();
            }
            else if ("com.evvelia.diamond.yope.Audioplayer_1587017588_c65c9e9f2d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, but without saving, since the expand intent asked
                // the manager to save, and without updating the controls.
                boolean servicePlaylistSame = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audioplayer_1587017588_c65c9e9f2d_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (servicePlaylistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The animation stops whether or not a playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.evvelia.diamond.yope.Audioplayer_1587017588_c65c9e9f2d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.evvelia.diamond.yope.Audioplayer_1587017588_c65c9e9f2d.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.evvelia.diamond.yope.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Of the error statuses, only ERROR_EXPANDING stops the refresh animation;
                    // valueOf throws on a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }


    /**
     * One file name serves load, save, expand and the nested load intent used for auto play after
     * a download.
     */
    private static final String DATA_FILENAME = "Audioplayer_1587017588_c65c9e9f2d_playlist.json";

    /** The key used to store the repeat mode preference inside this activity. */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /** The key used to store the shuffle mode preference inside this activity. */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";


    /**
     * Determine if service currently has our playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // All three conditions must hold: a service, a playlist, and the service's playlist
        // counting as the same as ours.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Determine if the current device is a phone
     * where setting a ringtone makes sense.
     */
    private boolean hasPhone()
    {
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules ringtones out.
        TelephonyManager telephony = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * @return true if external storage is present and writeable
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * Runs on a background thread and reconciles the cache service's per-item records with the
     * current playlist and playback. It returns a Boolean that tells onPostExecute whether to
     * redraw the list.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Set by startCacheTask before execute; every field access below goes through it.
         */
        Audioplayer_1587017588_c65c9e9f2d activity;

        @Override
        protected final Object doInBackground(Object[] data)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean anyChange = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // Both policies are read once per run and apply to every item.
                boolean fileCacheAllowed = CachePolicy.isFileCacheAllowed();
                boolean fileDownloadAllowed = CachePolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() serves as the current item when the service plays another
                    // playlist, so no row matches it.
                    AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int index = 0; index < count && ! isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean matchesCurrentItem = item.isSameTrack(currentItem);

                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            // A pinned entry stays pinned only while caching is allowed and its
                            // file exists; otherwise it is unpinned.
                            if (cacheItem.pinned) {
                                if (! (fileCacheAllowed && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.cacheService.setItemPinned(uri, false);
                                    anyChange = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (fileCacheAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setItemPinned(uri, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                anyChange = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries start downloading only when downloads are allowed and
                            // the item is a downloadable file rather than a live stream.
                            if (fileDownloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && ! item.trackType.isLiveStream()) {
                                    // Remote file, start a download
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (! isPlayingCurrentPlaylist || ! matchesCurrentItem)) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                anyChange = true;
                            }
                        }

                        // The current track gets its live state: STREAMING or PLAYING while
                        // playing, PAUSED when paused. In any other state the row is skipped.
                        if (isPlayingCurrentPlaylist && matchesCurrentItem) {
                            CacheItem.CacheState cacheState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                if (! activity.audioService.isPaused()) {
                                    continue;
                                }
                                cacheState = CacheItem.CacheState.PAUSED;
                            }

                            activity.cacheService.setItemStatus(uri, cacheState);
                            anyChange = true;
                        }
                    }
                }
                else {
                    // No audio service, only check the cached files
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && ! isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            if (cacheItem.pinned) {
                                if (fileCacheAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemPinned(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (fileCacheAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setItemPinned(uri, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            anyChange = true;
                        }
                    }
                }
            }

            return anyChange;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the UI thread with the Boolean from doInBackground; the list is redrawn only
            // if the task finished uncancelled and changed something.
            Boolean anyChange = (Boolean) result;

            if (! isCancelled() && anyChange && activity.recyclerView != null) {
                // Refresh the list
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
