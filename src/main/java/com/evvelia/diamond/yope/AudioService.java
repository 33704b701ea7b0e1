/*
 * Control enters through onStartCommand actions or the static hooks, which post to the main-thread
 * handler. startTrack makes a new MediaPlayer and prepares it asynchronously. onPrepared starts
 * it, and onCompletion asks the playlist for the next track. Every state change goes through
 * setState, which copies it to the playlist, broadcasts it and adds or drops the foreground
 * notification. release records the position for auto-resume before freeing the player.
 */
package com.evvelia.diamond.yope;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the current playlist with MediaPlayer: asset tracks from the playlist's asset folder,
 * remote files and live streams. Players bind to it and send it start intents with the actions
 * of the get*Action getters; it reports through local broadcasts, and stays in the foreground
 * with a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION = "com.evvelia.diamond.yope.audio.action.";
    private static final String BROADCAST = "com.evvelia.diamond.yope.broadcast.";
    private static final String EXTRA = "com.evvelia.diamond.yope.extra.";
    private static final String CHANNEL = "audio_playback";
    /**
     * Two restarts means three attempts in all before a stream failure stops playback, counted
     * while retryCount isn't reset.
     */
    private static final int MAX_RETRIES = 2;

    /**
     * Set in onCreate and cleared in onDestroy only if it still points here; the static hooks do
     * nothing while it is null.
     */
    private static AudioService instance;

    /** Times the current live stream was started again after an error; players reset it. */
    public int retryCount;

    /**
     * Main-looper handler, so hook work runs on the same thread as start commands and, as a rule,
     * MediaPlayer callbacks, and needs no locks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private boolean autoResume;
    /**
     * The uri and position of the last released prepared track; only one track is remembered.
     */
    private String resumeUri;
    private int resumePosition;
    /**
     * Set when a PLAY must wait for its playlist to load; a newer PLAY overwrites it, so only the
     * latest request is played.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    /**
     * A playlist manager loaded a playlist; one that a PLAY intent waits for is played.
     */
    static void playlistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // equals on a null pending id is false, so a load nobody waits for plays
                    // nothing.
                    if (loaded.playlistId.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    /**
     * A playlist manager expanded the seed playlist into a new one: a stopped service drops the
     * seed, and the player hands it the expanded list.
     */
    static void playlistExpanded(final Playlist seed) {
        final AudioService service = instance;
        if (service != null && seed != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Compared by identity, and only while stopped, so a seed that is still
                    // playing is kept.
                    if (service.playlist == seed && service.isStopped()) {
                        service.playlist = null;
                    }
                }
            });
        }
    }

    /**
     * These getters return the exact action strings that onStartCommand matches.
     */
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * With auto-resume, a track played again starts where it was paused or stopped.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing, or about to play, a live stream. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.trackType.isLiveStream() && (isPlaying() || state == PlaybackState.Preparing);
    }

    /** A track is loaded and can report its position. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** In ms; -1 while nothing is prepared. */
    public int getCurrentPosition() {
        // player is non-null whenever the state is Playing or Paused, because every release is
        // followed by a state change.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 while nothing is prepared, and for a live stream. */
    public int getDuration() {
        return isPrepared() && !currentItem.trackType.isLiveStream() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Android O and later need the channel before startForeground can show the notice; LOW
        // importance keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        release();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder built on this service.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, and the call only returns START_NOT_STICKY.
        String action = intent == null ? null : intent.getAction();
        if ((ACTION + "PLAY").equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // A load happens only with both an id and a load intent when that playlist isn't
            // already set. Example: with playlist "A" set, PLAY "A" plays at once; PLAY "B" sends
            // the load intent and waits for playlistLoaded.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent clears the wait, so nothing plays.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if ((ACTION + "PAUSE").equals(action)) {
            pause();
        } else if ((ACTION + "STOP").equals(action)) {
            stop();
        } else if ((ACTION + "NEXT").equals(action)) {
            // When the playlist offers no next track for a manual skip, playback stops.
            if (playlist != null && playlist.selectNext(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            } else {
                stop();
            }
        } else if ((ACTION + "PREVIOUS").equals(action)) {
            if (playlist != null) {
                // The result of selectPrevious is ignored; the then-current track is always
                // started from the top.
                playlist.selectPrevious();
                startTrack();
            }
        }
        // If the system kills the service, it isn't recreated just to redeliver nothing.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at the index (the current one for -1); the paused current track resumes.
     */
    private void play(int index) {
        // Without tracks nothing changes, not even the state.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example with 5 tracks and current index -1: play(-1) and play(7) both fall back to
            // index 0; with current index 3 they fall back to 3.
            index = Math.max(0, playlist.getCurrentIndex());
        }
        // Resumes only when paused on that same index and the playlist's current item is still the
        // track loaded; otherwise a new player is prepared.
        if (state == PlaybackState.Paused && playlist.isCurrentIndex(index) && AudioItem.sameTrack(currentItem, playlist.getCurrentItem())) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    private void startTrack() {
        // The old player is released first so its position is saved for auto-resume.
        release();
        currentItem = playlist.getCurrentItem();
        // A null item leaves no player and sends no broadcasts.
        if (currentItem == null) {
            return;
        }
        // Track and title broadcasts go out before preparing, so players can show the new track
        // while it loads.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an empty folder
                // opens "a.mp3".
                String path = playlist.assetFolder.length() > 0 ? playlist.assetFolder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource lets the caller close the descriptor as soon as it returns.
                fd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparing asynchronously keeps the main thread free; onPrepared continues from here.
            player.prepareAsync();
        } catch (Exception e) {
            // A null exception message makes fail use the generic error text.
            fail(e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player already replaced or released are ignored.
        if (mp != player) {
            return;
        }
        if (autoResume && currentItem.uri.equals(resumeUri)) {
            // Example: X was paused at 42000 ms and then stopped; playing X again with auto-resume
            // seeks to 42000 before starting.
            mp.seekTo(resumePosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // COMPLETED tells the playlist this is a natural end, not a skip.
        if (playlist != null && playlist.selectNext(Playlist.AdvanceReason.COMPLETED)) {
            startTrack();
        } else {
            stop();
        }
    }

    /**
     * A live stream is started again up to MAX_RETRIES times; any other failure stops with ERROR.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            if (currentItem.trackType.isLiveStream() && retryCount < MAX_RETRIES) {
                // Example: retryCount 0 and 1 restart the stream, and at 2 the failure stops
                // playback with ERROR.
                retryCount++;
                startTrack();
            } else {
                fail(getString(R.string.error_playing_track, getNowPlayingText()));
            }
        }
        // Returning true marks the error handled, so MediaPlayer doesn't call onCompletion as
        // well.
        return true;
    }

    private void fail(String message) {
        // Releases the player, stops, and sends the ERROR broadcast with the given message or the
        // generic one.
        release();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                message != null ? message : getString(R.string.error_playing_track, getNowPlayingText())));
    }

    private void pause() {
        // Only a playing track pauses; a PAUSE while preparing is ignored.
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    /** Remembers where the track was, for auto-resume. */
    private void release() {
        if (player != null) {
            if (isPrepared() && currentItem != null) {
                resumeUri = currentItem.uri;
                resumePosition = player.getCurrentPosition();
            }
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps the last state too, so users of the playlist can read it without
            // the service.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", 0));
        if (newState == PlaybackState.Playing || newState == PlaybackState.Preparing) {
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else {
            // A pause keeps the notification but leaves the foreground; a stop removes the
            // notification.
            stopForeground(newState == PlaybackState.Stopped);
        }
    }

    /**
     * Shows what plays; a tap opens the player that owns the playlist, whose class name is the
     * playlist's id.
     */
    private android.app.Notification buildNotification() {
        // Only Playing and Preparing build this notice, and both come through startTrack, so
        // playlist is set here.
        Intent open = new Intent().setClassName(this, playlist.playlistId).putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    private void broadcast(Intent intent) {
        // Receivers' filters must list CATEGORY_DEFAULT to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
