/*
 * Shows one fixed playlist of audio tracks with play, pause, previous, next, seek, shuffle and
 * repeat controls, and drives playback through a bound AudioService. The playlist comes either
 * straight from resource arrays or, when it is expandable, from a playlist manager service that
 * loads, expands and saves a JSON file and reports back by local broadcast to
 * PlaylistManagerReceiver. That receiver installs the new list, hands it to the audio service and
 * refreshes the RecyclerView, while AudioServiceReceiver keeps the controls in step with playback
 * state. A bound cache service and CacheSyncTask reconcile per-track cache entries with the list
 * and the current track. onStart binds both services and registers the three receivers, and onStop
 * releases them, so service fields and receivers are only live between those two calls. Long-press
 * menus add a track info dialog and a permission-gated "set as ringtone, notification or alarm"
 * flow.
 */
package com.evvelia.diamond.yope;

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
import android.support.v4.view.MenuItemCompat;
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

public class Audioplayer_1587016471_6fae660a5d extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {

	/**
	 * Only read as the fallback argument to StationNames.getStationName when share text would
	 * otherwise be empty; nothing in this class assigns it after construction.
	 */
	int stationId = -1;

	/**
	 * Set only when applyCategoryColors receives a category color other than -1, and then painted
	 * onto the music controls container.
	 */
	private int musicControlsColor;

	/**
	 * These four flags gate both sides of the long-press menu: onCreateContextMenu only adds an
	 * entry when its flag is set, and onContextItemSelected checks the same flag again before
	 * acting; the ringtone entry also needs telephony.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Read in onCreateOptionsMenu: when set, the share item is always shown in the toolbar with
	 * the share icon; when clear, the item is removed from the menu.
	 */
	private boolean shareActionEnabled = true;

	private static boolean autoResumeEnabled = true;
	/**
	 * Static, so every instance of this activity shares one helper; isAdEnabled asks it with the
	 * key "none".
	 */
	private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();

	// The various controls that we need to keep track of on screen
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView; // displays station and/or song info

	/**
	 * Both pending values go back to -1 together whenever a "set as..." request finishes, is
	 * declined or is cancelled; -1 in either means nothing is pending.
	 */
	private int pendingType = -1; // request code of the pending "set as..."
	private int pendingTrackIndex = -1; // track for pending "set as..."

	private Toast toast = null;

	/**
	 * Replaced wholesale rather than edited: by the builder in onCreate, by the manager's loaded
	 * or expanded broadcasts, and by the service's own copy on connect; most methods null-check it
	 * because it stays null until a load completes.
	 */
	private Playlist playlist; // holds the list of tracks, and other attributes

	/**
	 * Both colors start equal and are recomputed by applyThemeColors; primary tints play, pause,
	 * prev, next and the text views, secondary tints the shuffle and repeat indicators when those
	 * modes are off.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	private AudioService audioService;
	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop; audioService may
	 * still be non-null when this is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is issued and cleared only in onStop, so onStart and playTrack do not
	 * issue a second bind while a connection is still on its way.
	 */
	private boolean serviceBindPending = false;

	private PlayerType playerType = PlayerType.STREAM;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Flips on every blinker tick; it is the visibility applied on the next tick, not the current
	 * one.
	 */
	private boolean blinkVisible = false;

	// Blinks the current time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Each tick applies the stored visibility and then flips it, so the time alternates
		// between shown and hidden; stopBlinking forces it back to visible so it never stays
		// hidden after a pause ends.
		@Override
		public void run() {
			if ( currentTimeView != null ) {
				if ( blinkVisible )
					currentTimeView.setVisibility( View.VISIBLE );
				else
					currentTimeView.setVisibility( View.INVISIBLE );
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created with the activity's thread, so callbacks from the info tasks post their dialog work
	 * here to run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Self-rescheduling: each run copies the service position into the seek bar and time label and
	 * posts itself again one second later only while the service is playing, so pausing or
	 * stopping ends the loop on its own; updatePlaybackViews restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ( audioService != null ) {
				if ( seekBar != null ) {
					int seconds = audioService.getCurrentPosition();
					// A position of -1 from the service is shown as 0:00 while still being passed
					// to the seek bar as is.
					if ( seconds != -1 ) {
						seekBar.setProgress( seconds );
						setCurrentTimeText( TimeFormatter.format( seconds ) );
					} else {
						seekBar.setProgress( seconds );
						setCurrentTimeText( "0:00" );
					}
					if ( audioService.isPlaying() )
						seekBar.postDelayed( progressUpdater, 1000 );
				}
			}
		}
	};

	/**
	 * At most one sync per start: startCacheSync only creates a task while this is null, and
	 * onStop cancels it and sets it back to null.
	 */
	private CacheSyncTask cacheSyncTask;

	// Connect to the audio playback service
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Runs in a fixed order: store the service, refresh the controls, resume blinking if our
		// playlist is paused, then reconcile playlists, then consume any one-shot auto-play
		// request, and finally repaint the mode icons. If the service already holds a non-empty
		// list that is the same playlist, we adopt its object; if it holds nothing, ours is pushed
		// to it; a different playlist is left alone.
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			audioService = (AudioService) ((LocalBinder) serviceBinder).serviceReference.get();

			serviceBound = true;
			updatePlaybackViews();
			if ( audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
				startBlinking();
			}

			if ( playlist != null && audioService != null ) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
					if ( playlist.isSamePlaylist( servicePlaylist ) ) {
						// use the service's copy of our playlist
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume( false );
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if ( adapter != null )
							adapter.setPlaylist( servicePlaylist );
					}
				} else {
					// The audio service doesn't have a playlist loaded yet
					audioService.setPlaylist( playlist );
					audioService.retryCount = 0;
					audioService.setAutoResume( false );
				}

				// Auto-play requests from the launching intent are used once. A specific track
				// wins over starting at track 0, and both flags are cleared so a later connection
				// does not replay. As in refreshPlaylistView, current playback is not interrupted.
				boolean idle = audioService.isStopped() || ( audioService.isPaused() && !playlist.isSamePlaylist( audioService.getPlaylist() ) );
				// idle is true when the service is stopped, or paused on some other playlist; for
				// example a service paused on this same playlist is not idle, so its paused
				// position is kept and the request is simply dropped.
				if ( autoPlayTrack >= 0 ) {
					if ( idle )
						playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if ( autoPlayOnStart ) {
					if ( idle )
						playTrack( 0 );
					autoPlayOnStart = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private AudioCacheListener pendingTask;

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Points the cache service at the shared cache file, folds the file named after this class
		// into it, and only then starts the sync, so the sync reads entries after both calls have
		// run.
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			audioCacheService = (AudioCacheService) ((LocalBinder) serviceBinder).serviceReference.get();

			cacheServiceBound = true;
			audioCacheService.switchToFile( "audio_cache.dat" );
			audioCacheService.mergeAndDeleteFile( "Audioplayer_1587016471_6fae660a5d_cache.dat" );
			startCacheSync();
		}

		// Dropping pendingTask here means a cache job queued for this connection is forgotten;
		// audioCacheService itself is only cleared in onStop.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			pendingTask = null;
		}
	};

	/**
	 * Extra carrying the playlist position in play intents sent to the audio service, from
	 * playTrack, the play button and download-and-play.
	 */
	private static final String TRACK_INDEX_EXTRA = "com.evvelia.diamond.yope.extra.TRACK_INDEX";
	/**
	 * The one file name used for every manager request from this screen: load, save, expand and
	 * the reload intent attached to download-and-play.
	 */
	private static final String PLAYLIST_FILENAME = "Audioplayer_1587016471_6fae660a5d_playlist.json";

	// Request codes for the pending "set as..." operations
	private static final int SETTINGS_FOR_RINGTONE = 1;
	/**
	 * These request codes do double duty: they are the pendingType values and also the request
	 * codes given to requestPermissions, so onRequestPermissionsResult can switch on them
	 * directly.
	 */
	private static final int SETTINGS_FOR_NOTIFICATION = 2;
	private static final int SETTINGS_FOR_ALARM = 3;

	private static final int WRITE_SETTINGS_REQUEST = 50;

	// Context menu groups
	private static final int CONTEXT_MENU_GROUPID_RINGTONE = 1;
	/**
	 * A context menu item's group id selects the action and its item id carries the playlist
	 * position; onCreateContextMenu adds the track info, ringtone, notification, alarm and share
	 * groups, while onContextItemSelected handles every group listed here.
	 */
	private static final int CONTEXT_MENU_GROUPID_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUPID_ALARM = 3;
	private static final int CONTEXT_MENU_GROUPID_SHARE_TRACK = 4;
	private static final int CONTEXT_MENU_GROUPID_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUPID_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUPID_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUPID_CANCEL = 13;
	private static final int CONTEXT_MENU_GROUPID_PLAY = 14;
	private static final int CONTEXT_MENU_GROUPID_RESUME = 15;
	private static final int CONTEXT_MENU_GROUPID_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUPID_STOP = 17;
	private static final int CONTEXT_MENU_GROUPID_REWIND = 18;
	private static final int CONTEXT_MENU_GROUPID_DELETE = 19;

	// -------------------------------------------------------------------
	// state that we save to instance state so that we can survive
	// an orientation change
	// -------------------------------------------------------------------
	boolean showingTrackInfo;
	/**
	 * Volatile so a value written from the stream info task's error callback is seen by later
	 * UI-thread reads through isNewBadHtml; it is also carried across recreation under the
	 * "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * The track whose info is being fetched; saved in instance state, so a recreated activity that
	 * shows the progress dialog again starts a fresh fetch for it in onPrepareDialog.
	 */
	AudioItem pendingTrackInfoItem;

	// Track info dialog contents, remembered as they were when the dialog was shown
	private View trackInfoView; // the view for the track info dialog, so we can refresh the fields if needed
	/**
	 * These strings are filled by setTrackInfo and the info listeners, saved and restored with
	 * instance state, and read only by onPrepareDialog, so a rotated dialog shows the same text
	 * without refetching.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Reset to 0 for each newly shown dialog, captured from the scroll view in
	 * onSaveInstanceState, and reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Mirrors whatever setTrackTitleText last showed, even when the view is missing; several
	 * places compare it with the no_track string to decide whether to replace or blank the title.
	 */
	private String statusText; // The current status text displayed for the track

	/**
	 * Set when a refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu replays startRefreshProgress when it sees this flag.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it is only set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	// -------------------------------------------------------------------
	// end of state
	// -------------------------------------------------------------------

	protected RecyclerView recyclerView;
	/**
	 * Used by saveListState and restoreListScroll to save and restore the first fully visible row.
	 */
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;

	private boolean retainingInstance;

	// Dialogs
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Dialog ids for the managed-dialog calls: onCreateDialog builds each dialog once, and
	 * onPrepareDialog refills the info dialog or starts the fetch behind the progress dialog each
	 * time it is shown.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Whichever info task is running, so the progress dialog's cancel listener and onDestroy can
	 * stop it; set back to null as soon as a result arrives.
	 */
	TrackInfoTask trackInfoTask;

	private int lastRotation = -1;

	/**
	 * Read from the launching intent's "AutoPlayTrack" extra; both this and autoPlayOnStart are
	 * one-shot and are consumed by whichever of onServiceConnected or refreshPlaylistView first
	 * has both a playlist and the service.
	 */
	private int autoPlayTrack = -1; // track index the caller wants us to play
	private boolean autoPlayOnStart; // whether to start playback on start

	/**
	 * Background pass that brings the cache service's per-track entries in line with the playlist,
	 * the files on disk and the service's current track; it returns whether any entry was touched
	 * so onPostExecute can repaint the list. doInBackground reads the activity's fields from a
	 * worker thread.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audioplayer_1587016471_6fae660a5d activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			if ( activity.playlist != null && activity.audioCacheService != null ) {
				// The two policy switches are read once per run, so a policy change during the
				// loop applies from the next sync.
				boolean cachingEnabled = CachePolicy.isFileCacheAllowed();
				boolean preBufferEnabled = CachePolicy.isDownloadAllowed();

				if ( activity.audioService != null ) {
					// The service's current item is only used when it is playing our playlist;
					// otherwise an empty item is compared, and the current-track branches below
					// are skipped because isOurPlaylist is false.
					boolean isOurPlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
					AudioItem currentTrack;
					if ( isOurPlaylist )
						currentTrack = activity.audioService.getCurrentItem();
					else
						currentTrack = AudioItem.empty();

					int count = activity.playlist.size();
					for ( int j = 0; j < count && !isCancelled(); j++ ) {
						AudioItem item = activity.playlist.getItem( j );
						if ( item == null )
							continue;
						String key = item.uri;
						boolean isCurrentTrack = item.isSameTrack( currentTrack );

						// Only tracks the cache service already tracks are reconciled; untracked
						// tracks can still reach the current-track update further down.
						if ( activity.audioCacheService.isTracked( key ) ) {
							CacheItem cacheEntry = activity.audioCacheService.getCacheItem( key );
							// A pinned entry is unpinned when file caching is off or its file is
							// gone; an unpinned DOWNLOADED entry is pinned when its file exists
							// and reset to NONE otherwise. For example, a downloaded track whose
							// file was deleted from the cache directory ends up as NONE.
							if ( cacheEntry.pinned ) {
								// If caching is disabled, or the file is missing,
								// remove it from the cache
								if ( !( cachingEnabled && activity.isCachedFilePresent( cacheEntry.fileName ) ) ) {
									activity.audioCacheService.setItemPinned( key, false );
									changed = true;
								}
							} else if ( cacheEntry.state == CacheItem.CacheState.DOWNLOADED ) {
								// Update the file's entry in the cache map
								if ( cachingEnabled && activity.isCachedFilePresent( cacheEntry.fileName ) )
									activity.audioCacheService.setItemPinned( key, true );
								else
									activity.audioCacheService.setItemStatus( key, CacheItem.CacheState.NONE );
								// Set in both branches because either call alters the entry.
								changed = true;
							}

							// The state is read from cacheEntry as it was fetched before the
							// updates above.
							CacheItem.CacheState state = cacheEntry.state;
							// Queued entries start downloading only when pre-buffering is allowed,
							// and never for live streams or items that are not downloadable.
							if ( preBufferEnabled && state == CacheItem.CacheState.QUEUED ) {
								if ( item.isDownloadable() && !item.trackType.isLiveStream() )
									activity.audioCacheService.downloadFile( item.uri );
							} else if ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) {
								// Any entry still marked PLAYING or STREAMING that is not the
								// service's current track on our playlist is marked STOPPED, so
								// only one row can show as playing.
								if ( !isOurPlaylist || !isCurrentTrack ) {
									activity.audioCacheService.setItemStatus( key, CacheItem.CacheState.STOPPED );
									changed = true;
								}
							}
						}
						// The current track's entry follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused; in any other state continue leaves
						// the entry as it is.
						if ( isOurPlaylist && isCurrentTrack ) {
							CacheItem.CacheState cacheState;
							if ( activity.audioService.isPlaying() ) {
								if ( activity.audioService.isStreaming() )
									cacheState = CacheItem.CacheState.STREAMING;
								else
									cacheState = CacheItem.CacheState.PLAYING;
							} else if ( activity.audioService.isPaused() ) {
								cacheState = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}
							activity.audioCacheService.setItemStatus( key, cacheState );
							changed = true;
						}
					}
				} else {
					// Without an audio service only the pinned and downloaded reconciliation runs;
					// no playing states are changed.
					int count = activity.playlist.size();
					for ( int j = 0; j < count && !isCancelled(); j++ ) {
						AudioItem item = activity.playlist.getItem( j );
						if ( item == null )
							continue;
						String key = item.uri;

						if ( activity.audioCacheService.isTracked( key ) ) {
							CacheItem cacheEntry = activity.audioCacheService.getCacheItem( key );
							if ( cacheEntry.pinned ) {
								// If caching is disabled, or the file is missing,
								// remove it from the cache
								if ( cachingEnabled && activity.isCachedFilePresent( cacheEntry.fileName ) )
									continue;
								activity.audioCacheService.setItemPinned( key, false );
							} else {
								if ( cacheEntry.state != CacheItem.CacheState.DOWNLOADED )
									continue; // no change
								// Update the file's entry in the cache map
								if ( cachingEnabled && activity.isCachedFilePresent( cacheEntry.fileName ) )
									activity.audioCacheService.setItemPinned( key, true );
								else
									activity.audioCacheService.setItemStatus( key, CacheItem.CacheState.NONE );
							}
							changed = true;
						}
					}
				}
			}
			// Cancellation ends the loop early but still reports what changed so far; AsyncTask
			// then calls onCancelled instead of onPostExecute, so a cancelled run never repaints.
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The list is only repainted when something changed and the task was not cancelled.
			if ( !isCancelled() && result && activity.recyclerView != null ) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
		}

	}

	/**
	 * Reconciles the cache once per start, when both the playlist and the cache service are there.
	 */
	private void startCacheSync() {
		// Called from both the cache service connection and refreshPlaylistView, so the sync
		// starts as soon as the second of the playlist and the cache service becomes available.
		if ( playlist != null && audioCacheService != null && cacheSyncTask == null ) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it records the
	 * request so onCreateOptionsMenu can start it later.
	 */
	private void startRefreshProgress() {
		boolean needProgress = false;
		if ( refreshMenuItem != null )
			MenuItemCompat.expandActionView( refreshMenuItem );
		else
			needProgress = true;
		startProgressWhenReady = needProgress;
	}

	/**
	 * Clears the deferred request too, so a menu built after this call does not show a spinner.
	 */
	private void stopRefreshProgress() {
		if ( refreshMenuItem != null )
			MenuItemCompat.collapseActionView( refreshMenuItem );
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar again on each call because onStop drops it. When the service is not on
	 * our playlist, every control is reset to the empty state; otherwise the bar range, position,
	 * total time and title come from the service, and the one-second updater is restarted while
	 * playing.
	 */
	private void updatePlaybackViews() {
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar == null )
			return;
		// Also runs before the service connects, so the first onStart shows "no track" until the
		// connection arrives and calls this again.
		if ( audioService == null || ! isPlayingThisPlaylist() ) {
			seekBar.setEnabled( false );
			seekBar.setProgress( 0 );
			updatePlayPauseButtons( false );
			setCurrentTimeText( "0:00" );
			setTotalTimeText( "0:00" );
			setTrackTitleText( getString( R.string.no_track ) );
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if ( adapter != null )
				adapter.notifyDataSetChanged();
			return;
		}
		seekBar.setEnabled( true );
		// Duration and position are only asked for once the service reports the track prepared;
		// before that the bar just stays at 0.
		if ( audioService.isPrepared() ) {
			seekBar.setMax( audioService.getDuration() );
			// The service text only replaces the title when none is shown yet or the title is the
			// no_track placeholder, so an error message or a restored status stays visible.
			if ( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
				setTrackTitleText( audioService.getNowPlayingText() );
			int currentTime = audioService.getCurrentPosition();
			if ( currentTime != -1 ) {
				seekBar.setProgress( currentTime );
				setCurrentTimeText( TimeFormatter.format( currentTime ) );
			} else {
				seekBar.setProgress( 0 );
				setCurrentTimeText( "0:00" );
			}
			int totalTime = audioService.getDuration();
			if ( totalTime != -1 )
				setTotalTimeText( TimeFormatter.format( totalTime ) );
			else
				setTotalTimeText( "0:00" );

			if ( audioService.isPlaying() )
				seekBar.postDelayed( progressUpdater, 1000 );
		} else {
			seekBar.setProgress( 0 );
		}

		// A fresh listener replaces the old one on each call; a user drag seeks the service only
		// while it is on our playlist, but the time label follows the thumb either way.
		seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if ( fromUser ) {
					if ( audioService != null ) {
						if ( isPlayingThisPlaylist() )
							audioService.seekTo( progress );
						setCurrentTimeText( TimeFormatter.format( progress ) );
					}
				}
			}

		});

		// Reached only on the service path, so the buttons follow the service's own playing flag.
		updatePlayPauseButtons( audioService.isPlaying() );
	}

	/**
	 * The intent carries only the file name; the playlist itself is handed over through the
	 * manager's static current-playlist slot, which must be set before the service starts.
	 * Completion arrives as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.evvelia.diamond.yope.Audioplayer_1587016471_6fae660a5d.PlaylistManager.action.SAVE",
				null, this, Audioplayer_1587016471_6fae660a5d_PlaylistManager.class );
		intent.putExtra( "com.evvelia.diamond.yope.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		Audioplayer_1587016471_6fae660a5d_PlaylistManager.setCurrentPlaylist( this.playlist );
		startService( intent );
	}

	/**
	 * Exactly one of play and pause is visible: pause shows only when the passed state is true and
	 * the service is on our playlist. For example, with another playlist playing the play button
	 * stays visible.
	 */
	private void updatePlayPauseButtons(boolean state) {
		boolean enablePlay = ( ! state || ! isPlayingThisPlaylist() );
		if ( playButton == null ) playButton = (ImageButton) findViewById( R.id.play );
		if ( playButton != null ) {
			if ( enablePlay )
				playButton.setVisibility( View.VISIBLE );
			else
				playButton.setVisibility( View.GONE );
		}
		if ( pauseButton == null ) pauseButton = (ImageButton) findViewById( R.id.pause );
		if ( pauseButton != null ) {
			if ( enablePlay )
				pauseButton.setVisibility( View.GONE );
			else
				pauseButton.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Despite its name, this checks only that the service holds the same playlist as ours, not
	 * that it is actually playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
	}

	private void startBlinking() {
		if ( blinker != null )
			blinker.start();
	}

	/**
	 * Needs the time view; forcing it visible matters because the blinker may stop on a hidden
	 * tick.
	 */
	private void stopBlinking() {
		if ( blinker != null && currentTimeView != null ) {
			blinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon( getCurrentShuffleMode() );
		updateRepeatIcon( getCurrentRepeatMode() );
	}

	/**
	 * Caches the seek bar if it is not yet known; the label is set even when no seek bar exists.
	 */
	private void resetSeekBar() {
		if ( seekBar == null )
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar != null )
			seekBar.setProgress( 0 );
		setCurrentTimeText( "0:00" );
	}

	/**
	 * False for a null or empty name or when the cache service is not bound; otherwise the file is
	 * looked up in the cache service's directory.
	 */
	private boolean isCachedFilePresent(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File( audioCacheService.getCacheDirectory(), filename ).exists();
	}

	/**
	 * The same listener handles both buttons and tells them apart by the which argument;
	 * dismissing with back or outside the dialog goes to the cancel listener instead.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder( this )
				.setMessage( message )
				.setPositiveButton( android.R.string.ok, okListener )
				.setNegativeButton( android.R.string.cancel, okListener )
				.setOnCancelListener( cancelListener )
				.create()
				.show();
	}

	/**
	 * Reuses one Toast, so quick messages replace the text shown rather than queuing; null or
	 * empty messages are ignored.
	 */
	private void showToast(String message) {
		if ( message != null && message.length() > 0 ) {
			if ( toast == null )
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			if ( toast != null ) {
				toast.setText( message );
				toast.show();
			}
		}
	}

	/**
	 * Like the other text setters, it looks the view up lazily, caches it and skips silently when
	 * the layout lacks it.
	 */
	private void setCurrentTimeText(String text) {
		if ( currentTimeView == null )
			currentTimeView = (TextView) findViewById( R.id.time_current );
		if ( currentTimeView != null )
			currentTimeView.setText( text );
	}

	private void setTotalTimeText(String text) {
		if ( totalTimeView == null )
			totalTimeView = (TextView) findViewById( R.id.time_total );
		if ( totalTimeView != null )
			totalTimeView.setText( text );
	}

	/**
	 * statusText is recorded before the view lookup so it is kept even when the view is not there.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if ( trackTitleView == null )
			trackTitleView = (TextView) findViewById( R.id.track_title );
		if ( trackTitleView != null )
			trackTitleView.setText( text );
	}

	/**
	 * OFF uses the plain icon tinted with the secondary color, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both tinted with the primary color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById( R.id.indicator_repeat );
		if ( indicator == null )
			return;
		int filterColor;
		switch ( mode ) {
			case OFF:
				indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				filterColor = secondaryColor;
				break;
			case ONE_TRACK:
				indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
				filterColor = primaryColor;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				indicator.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
				filterColor = primaryColor;
				break;
			default:
				indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				indicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
				return;
		}
		// The tint set here after the switch is the one that stays for all three known modes.
		indicator.setColorFilter( filterColor, PorterDuff.Mode.SRC_IN );
	}

	/**
	 * SHUFFLE keeps whatever drawable is already set and only changes its tint to the primary
	 * color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( indicator == null )
			return;
		int filterColor;
		switch ( mode ) {
			case SEQUENTIAL:
				indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
				filterColor = secondaryColor;
				break;
			case SHUFFLE:
				filterColor = primaryColor;
				break;
			default:
				indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
				indicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
				return;
		}
		indicator.setColorFilter( filterColor, PorterDuff.Mode.SRC_IN );
	}

	/**
	 * With a title, the available fields follow it in parentheses; for example title "Song", no
	 * album, artist "Ann" and year "1999" give "Song (Ann, 1999)". Remote tracks also get a space
	 * and their uri. Without a title only the uri is used, and the result is always wrapped in the
	 * listening_to string.
	 */
	private String describeTrack(AudioItem track) {
		String description = "";
		if ( track != null ) {
			String title = track.title;
			if ( title != null && title.length() > 0 ) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;

				boolean validAlbum = ( album != null && album.length() > 0 );
				boolean validArtist = ( artist != null && artist.length() > 0 );
				boolean validYear = ( year != null && year.length() > 0 );

				if ( validAlbum || validArtist || validYear ) {
					description += title;
					description += " (";
					if ( validAlbum ) {
						description += album;
						if ( validArtist ) description += ", " + artist;
						if ( validYear ) description += ", " + year;
					} else if ( validArtist ) {
						description += artist;
						if ( validYear ) description += ", " + year;
					} else if ( validYear ) {
						description += year;
					}
					description += ')';
				} else {
					description = title;
				}
				// remote tracks also get their address
				if ( track.isRemote() ) {
					if ( description.length() > 0 ) description += " ";
					description += track.uri;
				}
			} else {
				if ( track.uri != null && track.uri.length() > 0 ) description = track.uri;
			}
		}
		return getString( R.string.listening_to, description );
	}

	/**
	 * Asynchronous: the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate
	 * passes 0 when a track info dialog is being restored and 86400000 ms (24 hours) otherwise.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.evvelia.diamond.yope.Audioplayer_1587016471_6fae660a5d.PlaylistManager.action.LOAD",
				null, this, Audioplayer_1587016471_6fae660a5d_PlaylistManager.class );
		intent.putExtra( "com.evvelia.diamond.yope.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		intent.putExtra( "com.evvelia.diamond.yope.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService( intent );
	}

	/**
	 * Clears the task and pending item at once so the progress dialog's cancel listener no longer
	 * has anything to cancel; the dialog swap is posted to the handler so it runs on the UI
	 * thread.
	 */
	private void fetchTrackInfo(final AudioItem item, final ListenerStats stats) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if ( handler != null ) {
			handler.post( new Runnable() {
				@Override
				public void run() {
					removeDialog( GETTING_TRACK_INFO_DIALOG );
					setTrackInfo( item, stats );
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( TRACK_INFO_DIALOG );

					isNewBadHtml( item.uri );
				}
			});
		}
	}

	/**
	 * With stats, the title gains the server title after two line separators, and a five-line
	 * status block is built; without stats that block is empty. Artist, album and year are always
	 * blanked here, so callers that have them must set them afterwards.
	 */
	private void setTrackInfo(AudioItem item, ListenerStats stats) {
		String source;
		if ( stats != null && stats != ListenerStats.empty() ) {
			String crlf = System.getProperty( "line.separator" );
			if ( stats.getServerTitle().length() > 0 )
				trackInfoTitle = item.title + crlf + crlf + stats.getServerTitle();
			else
				trackInfoTitle = item.title;
			// A non-zero server status is shown as online, zero as offline.
			source = getString( stats.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + crlf;
			source += getString( R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners ) + crlf;
			source += getString( R.string.metadata_peak_listeners, stats.peakListeners ) + crlf;
			source += getString( R.string.metadata_max_listeners, stats.maxListeners ) + crlf;
			source += getString( R.string.metadata_bitrate, stats.bitrate );
		} else {
			trackInfoTitle = item.title;
			source = "";
		}
		trackInfoShoutcast = source;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service while keeping the track the
	 * service is on. The callers assign the playlist field before calling, so the identity check
	 * compares the service's list with the new one; a different playlist in the service is left
	 * untouched, and a service holding no list simply receives the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ( audioService == null || newPlaylist == null )
			return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if ( servicePlaylist != null ) {
			Playlist.refreshSharedState();
			// When the service's own current index no longer points at its current item, the item
			// is searched for in the new list, first as an item and then by uri. For example, a
			// current track that moved from position 2 to 5 in the new list is found at 5.
			if ( !servicePlaylist.isIdentical( playlist ) ) {
				if ( !servicePlaylist.isSamePlaylist( newPlaylist ) )
					return;
				// keep the track the service is on
				int index = servicePlaylist.getCurrentIndex();
				if ( index == -1 || !AudioItem.sameTrack( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) ) {
					AudioItem current = audioService.getCurrentItem();
					if ( current != null ) {
						index = newPlaylist.indexOf( current );
						if ( index == -1 )
							index = newPlaylist.indexOfUri( current.uri );
					} else {
						index = -1;
					}
				}
				if ( newPlaylist.isValidIndex( index ) )
					newPlaylist.setCurrentIndex( index );
			}
			// The new list takes over the service's playback state so list rows show the right
			// state right after the swap.
			newPlaylist.playerState = audioService.getPlaybackState();
		}
		audioService.setPlaylist( newPlaylist );
		audioService.retryCount = 0;
	}

	/**
	 * Applies the mode to the service and our playlist, repaints the icon and commits it to the
	 * player preferences synchronously; since getCurrentRepeatMode reads the saved value first,
	 * the saved value is what later reads see.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if ( audioService != null )
			audioService.setRepeatMode( mode );
		if ( playlist != null )
			playlist.repeatMode = mode;

		updateRepeatIcon( mode );

		SharedPreferences prefs = getPlayerPreferences();
		if ( prefs != null ) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if ( prefEditor != null ) {
				prefEditor.putString( "REPEAT_MODE", mode.name() );
				prefEditor.commit();
			}
		}

		if ( message != null && message.length() > 0 )
			showToast( message );
	}

	/**
	 * Our list is shuffled first; the service's list is only reshuffled when there is no local
	 * list or its order differs from ours, so a service that already matches our new order is not
	 * scrambled again.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		Playlist playlist = null;
		if ( this.playlist != null ) {
			playlist = this.playlist;
			playlist.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE )
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if ( audioService != null ) {
			servicePlaylist = audioService.getPlaylist();
		}
		if ( servicePlaylist != null ) {
			servicePlaylist.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
				if ( playlist == null || !servicePlaylist.hasSameOrder( playlist ) ) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon( mode );

		SharedPreferences prefs = getPlayerPreferences();
		if ( prefs != null ) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if ( prefEditor != null ) {
				prefEditor.putString( "PLAYLIST_MODE", mode.name() );
				prefEditor.commit();
			}
		}

		if ( message != null && message.length() > 0 )
			showToast( message );
	}

	/**
	 * One preferences file shared by this player's shuffle and repeat modes; the list scroll
	 * position is kept separately through getPreferences.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences( "com.evvelia.diamond.yope.AudioActivity", 0 );
	}

	/**
	 * Stored names go through valueOf, so a value that is not a ShuffleMode name throws; an absent
	 * key gives SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getPlayerPreferences();
		if ( prefs != null )
			return Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
		else
			return null;
	}

	private Playlist.ShuffleMode getCurrentShuffleMode() {
		// The saved shuffle mode, falling back to the playlist's or the service's
		Playlist.ShuffleMode currentMode = loadSavedShuffleMode();
		if ( currentMode == null ) {
			if ( playlist != null )
				currentMode = playlist.shuffleMode;
			else if ( audioService != null )
				currentMode = audioService.getShuffleMode();
			else
				currentMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return currentMode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getPlayerPreferences();
		if ( prefs != null )
			return Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
		else
			return null;
	}

	private Playlist.RepeatMode getCurrentRepeatMode() {
		// The saved repeat mode, falling back to the playlist's or the service's
		Playlist.RepeatMode currentMode = loadSavedRepeatMode();
		if ( currentMode == null ) {
			if ( playlist != null )
				currentMode = playlist.repeatMode;
			else if ( audioService != null )
				currentMode = audioService.getRepeatMode();
			else
				currentMode = Playlist.RepeatMode.OFF;
		}
		return currentMode;
	}

	/**
	 * Writing system settings needs no runtime grant before API 23, so this is always true there.
	 */
	private boolean canWriteSettings() {
		boolean ok = true;
		if ( Build.VERSION.SDK_INT >= 23 )
			ok = Settings.System.canWrite( this );
		return ok;
	}

	/**
	 * Records the pending request, then asks for confirmation; OK opens the system write-settings
	 * screen for this package, and the result comes back to onActivityResult under
	 * WRITE_SETTINGS_REQUEST. Any other outcome clears the pending values.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingType = type;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
				getString( R.string.write_settings_permission_request ),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch ( which ) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
								intent.setData( Uri.parse( "package:com.evvelia.diamond.yope" ) );
								startActivityForResult( intent, WRITE_SETTINGS_REQUEST );
								break;
							default:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
	 * telephony for the ringtone type; each failure shows its own toast. The actual work is handed
	 * to SetRingtoneService with the item, the playlist's asset folder and the type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if ( isExternalStorageMounted() ) {
			AudioItem mediaItem = null;
			if ( playlist != null ) {
				if ( playlist.isValidIndex( trackIndex ) )
					mediaItem = playlist.getItem( trackIndex );
				if ( mediaItem != null ) {
					if ( mediaItem.trackType.isLiveStream() ) {
						Toast.makeText(
								Audioplayer_1587016471_6fae660a5d.this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName( ringtoneType )
								),
								Toast.LENGTH_LONG
						).show();
						return;
					} else if ( !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
						Toast.makeText(
								Audioplayer_1587016471_6fae660a5d.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
						).show();
						return;
					}

					Intent intent = new Intent( Audioplayer_1587016471_6fae660a5d.this, SetRingtoneService.class );
					intent.putExtra( "com.evvelia.diamond.yope.SetRingtoneService.AUDIO_ITEM", mediaItem );
					intent.putExtra( "com.evvelia.diamond.yope.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder );
					intent.putExtra( "com.evvelia.diamond.yope.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
					startService( intent );
				} else {
					Toast.makeText( Audioplayer_1587016471_6fae660a5d.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			} else {
				Toast.makeText( Audioplayer_1587016471_6fae660a5d.this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		} else {
			Toast.makeText(
					Audioplayer_1587016471_6fae660a5d.this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName( ringtoneType )
					),
					Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int nameRes;
		switch ( type ) {
			case RingtoneManager.TYPE_RINGTONE:
				nameRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameRes = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}
		return getString( nameRes );
	}

	/**
	 * False for null and for the value stored in lastBadHtml; true for anything else.
	 */
	private boolean isNewBadHtml(String item) {
		return item != null && !item.equals( lastBadHtml );
	}

	/**
	 * The parameter shadows the field, hence the explicit this. The pending values are stored
	 * first so the permission answer can finish the job in onRequestPermissionsResult, which
	 * receives the type as its request code.
	 */
	private void setRingtoneWithPermission(int type, int pendingTrackIndex) {
		// Assignments for retry if permission request is interrupted
		pendingType = type;
		this.pendingTrackIndex = pendingTrackIndex;

		// Without the storage permission this either shows a rationale dialog or requests it
		// directly, and always returns; the ringtone is set later from the permission callback.
		if ( ContextCompat.checkSelfPermission( this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE )
				!= PackageManager.PERMISSION_GRANTED ) {

			// Should we show an explanation?
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				showConfirmDialog(
						getString( R.string.file_save_permission_request ),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								switch ( i ) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingType = -1;
										Audioplayer_1587016471_6fae660a5d.this.pendingTrackIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions( Audioplayer_1587016471_6fae660a5d.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingType );
										break;
									default:
										pendingType = -1;
										Audioplayer_1587016471_6fae660a5d.this.pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								pendingType = -1;
								Audioplayer_1587016471_6fae660a5d.this.pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions( this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type );
			}
			return;
		}

		// Permission already held: the pending values are applied at once and then cleared.
		switch ( type ) {
			case SETTINGS_FOR_RINGTONE:
				setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
				break;
			case SETTINGS_FOR_NOTIFICATION:
				setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
				break;
			case SETTINGS_FOR_ALARM:
				setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
				break;
			default:
				break;
		}
		pendingType = -1;
		this.pendingTrackIndex = -1;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		// A missing TelephonyManager counts as telephony present; a phone type of 0
		// (PHONE_TYPE_NONE) means no phone radio.
		return ( telephonyManager == null || telephonyManager.getPhoneType() != 0 );
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if ( position < 0 )
			return;
		playTrack( position );
		getAudioEventName();
		getString( R.string.Audioplayer_1587016471_6fae660a5d_activity_title );
	}

	/**
	 * Moves our playlist to the position, takes the item from the adapter, and only with both an
	 * item and a service pushes the playlist and sends the play intent with that index. Clearing
	 * trackTitleView makes the next title update look the view up again. recyclerView must already
	 * exist.
	 */
	private void playTrack(int position) {
		if ( playlist != null )
			playlist.setCurrentIndex( position );
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem( position ) : null;
		if ( item != null && audioService != null ) {
			audioService.setPlaylist( playlist );
			audioService.retryCount = 0;
			audioService.setAutoResume( false );
			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( TRACK_INDEX_EXTRA, position );
			startService( intent );

			// something has changed, so force an update of the views
			trackTitleView = null;
			// Binding with the play intent makes sure a connection follows; when already bound the
			// controls are refreshed at once.
			if ( !serviceBound ) {
				serviceBindPending = true;
				bindService( intent, audioServiceConnection, BIND_AUTO_CREATE );
			} else {
				updatePlaybackViews();
			}
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps the list in, restores the saved scroll,
	 * starts the cache sync, then consumes any auto-play request. For example, with autoPlayTrack
	 * 3 and a stopped service, track 3 plays and both auto-play flags are cleared; when the
	 * service is playing, nothing plays but the flags are still cleared.
	 */
	private void refreshPlaylistView() {
		if ( recyclerView == null )
			return;

		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter( new AudioListAdapter( this, this, this, playlist, R.layout.audio_list_row_audioplayer_1587016471_6fae660a5d ) );
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if ( adapter != null )
				adapter.setPlaylist( playlist );
		}

		restoreListScroll();
		startCacheSync();

		if ( playlist == null || audioService == null )
			return;

		// Without a service the request waits, so onServiceConnected can still honour it.
		if ( autoPlayTrack >= 0 ) {
			boolean isOurPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
			if ( audioService.isStopped() || ( audioService.isPaused() && !isOurPlaylist ) )
				playTrack( autoPlayTrack );
			autoPlayTrack = -1;
		} else if ( autoPlayOnStart ) {
			boolean isOurPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
			if ( audioService.isStopped() || ( audioService.isPaused() && !isOurPlaylist ) )
				playTrack( 0 );
		} else {
			return;
		}
		autoPlayOnStart = false;
	}

	/**
	 * Builds a playlist carrying only the name, source, modes and owner and hands it over through
	 * the manager's static slot; the manager fills the tracks from the four resource arrays and
	 * saves the result. The answer arrives as PLAYLIST_EXPANDED or ERROR, and the spinner runs
	 * until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.evvelia.diamond.yope.Audioplayer_1587016471_6fae660a5d.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audioplayer_1587016471_6fae660a5d_PlaylistManager.class );
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
		builder.name = "Audioplayer_1587016471_6fae660a5d/playlist_1";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getCurrentShuffleMode();
		builder.repeatMode = getCurrentRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audioplayer_1587016471_6fae660a5d_PlaylistManager.setCurrentPlaylist( builder.build() );
		intent.putExtra( "com.evvelia.diamond.yope.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1587016471_6fae660a5d_track_files );
		intent.putExtra( "com.evvelia.diamond.yope.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1587016471_6fae660a5d_track_titles );
		intent.putExtra( "com.evvelia.diamond.yope.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1587016471_6fae660a5d_track_descriptions );
		intent.putExtra( "com.evvelia.diamond.yope.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1587016471_6fae660a5d_track_types );
		intent.putExtra( "com.evvelia.diamond.yope.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		intent.putExtra( "com.evvelia.diamond.yope.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );

		startRefreshProgress();
	}

	/**
	 * Uses this activity's own preferences file; with nothing saved it scrolls to row 0.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
		if ( prefs == null )
			return;
		int index = prefs.getInt( "listIndex", 0 );
		if ( layoutManager != null ) {
			layoutManager.scrollToPosition( index );
		}
	}

	/**
	 * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
	 * playlist's player state and current index; nothing is written until the layout manager
	 * exists.
	 */
	private void saveListState() {
		if ( layoutManager != null ) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( index == -1 )
				index = 0;
			SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
			if ( prefs == null )
				return;
			SharedPreferences.Editor prefEditor = prefs.edit();
			if ( prefEditor == null )
				return;
			prefEditor.putInt( "listIndex", index );
			if ( playlist != null ) {
				prefEditor.putString( "playerState", playlist.playerState.name() );
				prefEditor.putInt( "currentTrack", playlist.getCurrentIndex() );
			}
			prefEditor.commit();
		}
	}

	private static String getAudioEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected final boolean isAdEnabled() {
		return adHelper.isEnabled( this, "none" );
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * -1 means no category color, so the container keeps its layout color; the foreground color is
	 * then passed on to applyThemeColors.
	 */
	@Override
	protected final void applyCategoryColors(int categoryColor, int foregroundColor) {
		if ( categoryColor != -1 ) {
			musicControlsColor = categoryColor;
			LinearLayout container = (LinearLayout) findViewById( R.id.music_controls );
			if ( container != null )
				container.setBackgroundColor( musicControlsColor );
		}
		applyThemeColors( foregroundColor );
	}

	@Override
	protected final void setActivityContentView() {
		setContentView( R.layout.audio_main );
	}

	@Override
	protected final String getActivityTitle() {
		return getString( R.string.Audioplayer_1587016471_6fae660a5d_activity_title );
	}

	@Override
	public final String[] getActivityClassNames() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdLoader.load( this, (LinearLayout) findViewById( R.id.contentAdLayout ), AdSettings.Position.CONTENT );
	}

	/**
	 * List position is saved on every pause so a later start or refresh scrolls back to it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Set here when the activity is being kept across a configuration change, and cleared again in
	 * onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Binds the audio and cache services and registers the three local receivers;
	 * localBroadcastManager is created in onCreate, which always runs before the first onStart.
	 * Each registration is guarded by a null field, so a repeated start without a stop registers
	 * nothing twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );

		// Bind to the AudioService, so we can read its current state
		// and control playback.
		if ( !serviceBound && !serviceBindPending ) {
			// The START intent binds with player type 0; binding with BIND_AUTO_CREATE also
			// creates the service if it is not running.
			serviceBindPending = true;
			Intent intent = new Intent(
					"com.evvelia.diamond.yope.audio.action.START",
					null, this, AudioService.class );
			intent.putExtra( "com.evvelia.diamond.yope.extra.PLAYER_TYPE", 0 );
			bindService( intent, audioServiceConnection, BIND_AUTO_CREATE );
		}
		if ( !cacheServiceBound ) {
			// Holds bindService's return value, which is true once the bind request is accepted
			// even before the connection arrives; this keeps a second start from binding again.
			cacheServiceBound = bindService( new Intent( "com.evvelia.diamond.yope.AudioCache.action.START", null, this, AudioCacheService.class ),
					cacheServiceConnection, BIND_AUTO_CREATE );
		}

		if ( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.evvelia.diamond.yope.broadcast.STATE_CHANGED" );
			filter.addAction( "com.evvelia.diamond.yope.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.evvelia.diamond.yope.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.evvelia.diamond.yope.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.evvelia.diamond.yope.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
				localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
		}

		if ( setRingtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.evvelia.diamond.yope.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.evvelia.diamond.yope.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
				localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
		}

		if ( playlistManagerReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.evvelia.diamond.yope.Audioplayer_1587016471_6fae660a5d.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.evvelia.diamond.yope.Audioplayer_1587016471_6fae660a5d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.evvelia.diamond.yope.Audioplayer_1587016471_6fae660a5d.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.evvelia.diamond.yope.Audioplayer_1587016471_6fae660a5d.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.evvelia.diamond.yope.Audioplayer_1587016471_6fae660a5d.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
				localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
		}

		// Usually shows the empty state here, because the service connection arrives later and
		// refreshes the controls itself.
		updatePlaybackViews();
	}

	/**
	 * Undoes everything onStart set up: saves an expandable playlist unless the manager is already
	 * saving, cancels the cache sync, unbinds both services, unregisters the receivers and drops
	 * cached views so the next start looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if ( playlistExpandable && !Audioplayer_1587016471_6fae660a5d_PlaylistManager.isSaving( this ) ) {
			savePlaylist();
		}

		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		// A bind still waiting for its connection, or one whose service disconnected, is
		// released too, so the next start binds again.
		if ( serviceBound || serviceBindPending ) {
			unbindService( audioServiceConnection );
			serviceBound = false;
			serviceBindPending = false;
		}
		if ( cacheServiceBound ) {
			unbindService( cacheServiceConnection );
			cacheServiceBound = false;
			audioCacheService = null;
		}

		if ( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if ( setRingtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}
		if ( playlistManagerReceiver != null ) {
			localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		// The blinking stops with the screen; a paused service starts it again on connect.
		stopBlinking();
		// The title view and seek bar are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * The scroll position is only captured while the info dialog is showing; otherwise the last
	 * value remains in the field but is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState( outState );
		if ( pendingTrackInfoItem != null )
			outState.putParcelable( "GettingTrackInfo", pendingTrackInfoItem );
		// The key must match the one read in onCreate.
		outState.putString( "LastBad7Html", lastBadHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if ( showingTrackInfo && trackInfoView != null ) {
			// save current scroll position
			View view = trackInfoView.findViewById( R.id.scrollview );
			if ( view != null ) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Stops a running info fetch so its callback does not try to show a dialog for a destroyed
	 * activity, and drops the service reference.
	 */
	@Override
	public void onDestroy() {
		if ( trackInfoTask != null ) {
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Only for expandable playlists: re-runs the expansion when the manager last finished
	 * expanding, reloads a saved file with a 24-hour maximum age, and does nothing for other
	 * statuses.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if ( playlistExpandable ) {
			AdLoader.refresh();
			PlaylistStatus status = Audioplayer_1587016471_6fae660a5d_PlaylistManager.getStatus( this );
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			} else if ( status == PlaylistStatus.SAVED ) {
				loadPlaylist( 86400000L );
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( requestCode == WRITE_SETTINGS_REQUEST ) {
			// Coming back from the system screen, the ringtone is applied only when writing is now
			// allowed and a request is still pending; setRingtoneWithPermission may then still ask
			// for the storage permission.
			if ( canWriteSettings() ) {
				// we now have settings permissions
				// so apply the ringtone immediately
				if ( pendingType != -1 && pendingTrackIndex != -1 )
					setRingtoneWithPermission( pendingType, pendingTrackIndex );
			} else {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * For TRACK_INFO_DIALOG this refills the dialog from the stored trackInfo strings each time it
	 * is shown; each section's heading, separator and text appear only when its text is non-empty.
	 * For GETTING_TRACK_INFO_DIALOG it starts the fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog( id, dialog );

		switch ( id ) {
			case TRACK_INFO_DIALOG:
				if ( showingTrackInfo && trackInfoView != null ) {
					TextView textView;
					textView = (TextView) trackInfoView.findViewById( R.id.title_text );
					if ( textView != null ) {
						// An empty or missing title falls back to the track_has_no_title string.
						textView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ) );
					}

					View heading = trackInfoView.findViewById( R.id.artist_heading );
					View separatorLine = trackInfoView.findViewById( R.id.artist_line );
					textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
					if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
						if ( heading != null )
							heading.setVisibility( View.VISIBLE );
						if ( separatorLine != null )
							separatorLine.setVisibility( View.VISIBLE );
						if ( textView != null ) {
							textView.setText( trackInfoArtist );
							textView.setVisibility( View.VISIBLE );
						}
					} else {
						if ( heading != null )
							heading.setVisibility( View.GONE );
						if ( separatorLine != null )
							separatorLine.setVisibility( View.GONE );
						if ( textView != null )
							textView.setVisibility( View.GONE );
					}

					heading = trackInfoView.findViewById( R.id.album_heading );
					separatorLine = trackInfoView.findViewById( R.id.album_line );
					textView = (TextView) trackInfoView.findViewById( R.id.album_text );
					if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
						if ( heading != null )
							heading.setVisibility( View.VISIBLE );
						if ( separatorLine != null )
							separatorLine.setVisibility( View.VISIBLE );
						if ( textView != null ) {
							textView.setText( trackInfoAlbum );
							textView.setVisibility( View.VISIBLE );
						}
					} else {
						if ( heading != null )
							heading.setVisibility( View.GONE );
						if ( separatorLine != null )
							separatorLine.setVisibility( View.GONE );
						if ( textView != null )
							textView.setVisibility( View.GONE );
					}

					heading = trackInfoView.findViewById( R.id.year_heading );
					separatorLine = trackInfoView.findViewById( R.id.year_line );
					textView = (TextView) trackInfoView.findViewById( R.id.year_text );
					if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
						if ( heading != null )
							heading.setVisibility( View.VISIBLE );
						if ( separatorLine != null )
							separatorLine.setVisibility( View.VISIBLE );
						if ( textView != null ) {
							textView.setText( trackInfoYear );
							textView.setVisibility( View.VISIBLE );
						}
					} else {
						if ( heading != null )
							heading.setVisibility( View.GONE );
						if ( separatorLine != null )
							separatorLine.setVisibility( View.GONE );
						if ( textView != null )
							textView.setVisibility( View.GONE );
					}

					heading = trackInfoView.findViewById( R.id.shoutcast_heading );
					separatorLine = trackInfoView.findViewById( R.id.shoutcast_line );
					textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
					if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
						if ( heading != null )
							heading.setVisibility( View.VISIBLE );
						if ( separatorLine != null )
							separatorLine.setVisibility( View.VISIBLE );
						if ( textView != null ) {
							textView.setText( trackInfoShoutcast );
							textView.setVisibility( View.VISIBLE );
						}
					} else {
						if ( heading != null )
							heading.setVisibility( View.GONE );
						if ( separatorLine != null )
							separatorLine.setVisibility( View.GONE );
						if ( textView != null )
							textView.setVisibility( View.GONE );
					}

					heading = trackInfoView.findViewById( R.id.description_heading );
					separatorLine = trackInfoView.findViewById( R.id.description_line );
					textView = (TextView) trackInfoView.findViewById( R.id.description_text );
					if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
						if ( heading != null )
							heading.setVisibility( View.VISIBLE );
						if ( separatorLine != null )
							separatorLine.setVisibility( View.VISIBLE );
						if ( textView != null ) {
							textView.setText( trackInfoDescription );
							textView.setVisibility( View.VISIBLE );
							// The scroll is posted so it runs after layout, when the text's height
							// is known; it is only restored when there is a description.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
							if ( scrollView != null ) {
								scrollView.post( new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo( 0, trackInfoScrollY );
									}
								});
							}
						}
					} else {
						if ( heading != null )
							heading.setVisibility( View.GONE );
						if ( separatorLine != null )
							separatorLine.setVisibility( View.GONE );
						if ( textView != null )
							textView.setVisibility( View.GONE );
					}
				}
				break;
			// Fetching starts when the progress dialog is prepared, so each showing of that dialog
			// starts a fetch for pendingTrackInfoItem.
			case GETTING_TRACK_INFO_DIALOG: {
				// A null pending item, for example after the user cancelled, just removes the
				// progress dialog.
				final AudioItem item = pendingTrackInfoItem;
				if ( item != null ) {
					// Live streams fetch server statistics only when the stream uri is new to
					// isNewBadHtml; otherwise the dialog opens at once with empty stats. onError
					// stores the returned html only for the two listed error codes.
					if ( item.trackType.isLiveStream() ) {
						if ( isNewBadHtml( item.uri ) ) {
							pendingTrackInfoItem = item;
							ShoutcastInfoTask task = new ShoutcastInfoTask( new ShoutcastInfoTask.Callback() {
								@Override
								public void onLoaded(ListenerStats stats) {
									fetchTrackInfo( item, stats );
								}

								@Override
								public void onError(String html, int errorCode) {
									if ( errorCode == ShoutcastInfoTask.ERROR_NOT_STATISTICS || errorCode == ShoutcastInfoTask.ERROR_REQUEST )
										lastBadHtml = html;
								}
							});
							trackInfoTask = task;
							task.execute( new String[]{ item.uri } );
						} else {
							fetchTrackInfo( item, ListenerStats.empty() );
						}
						break;
					}

					pendingTrackInfoItem = item;
					// Shared by the asset and remote tasks: it clears the task state, then on the
					// UI thread fills the title and description from the item and album, artist
					// and year from the result, which may be null.
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo trackInfo) {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if ( handler != null ) {
								handler.post( new Runnable() {
									@Override
									public void run() {
										removeDialog( GETTING_TRACK_INFO_DIALOG );
										// Passing null stats leaves the status block empty, and
										// the album, artist and year set next replace the blanks
										// setTrackInfo wrote.
										setTrackInfo( item, null );
										if ( trackInfo != null ) {
											trackInfoAlbum = trackInfo.album;
											trackInfoArtist = trackInfo.artist;
											trackInfoYear = trackInfo.year;
										}
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog( TRACK_INFO_DIALOG );
									}
								});
							}
						}
					};
					// Local assets are read through an AssetFileDescriptor opened from the app's
					// assets.
					if ( item.isAsset() ) {
						AssetInfoTask task = new AssetInfoTask( listener );
						trackInfoTask = task;
						try {
							String path = item.uri;
							// Asset paths are relative to the playlist folder: uri "a.mp3" in
							// folder "tracks" opens "tracks/a.mp3". A dialog restored before the
							// playlist has loaded has no folder.
							String folder = playlist != null ? playlist.assetFolder : null;
							if ( folder != null && !"".equals( folder ) )
								path = folder + "/" + path;
							task.execute( new AssetFileDescriptor[]{ getAssets().openFd( path ) } );
						} catch (IOException e) {
							// When the asset cannot be opened, the dialog still opens, showing
							// only the title and description from the item.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if ( handler != null ) {
								handler.post( new Runnable() {
									@Override
									public void run() {
										removeDialog( GETTING_TRACK_INFO_DIALOG );
										setTrackInfo( item, null );
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog( TRACK_INFO_DIALOG );
									}
								});
							}
						}
						break;
					}
					// Every other track is fetched remotely by its uri.
					RemoteInfoTask task = new RemoteInfoTask( listener );
					trackInfoTask = task;
					task.execute( new String[]{ item.uri } );
				} else {
					// The removal is posted so it happens after this prepare call returns.
					if ( handler != null ) {
						handler.post( new Runnable() {
							@Override
							public void run() {
								removeDialog( GETTING_TRACK_INFO_DIALOG );
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Play pushes our playlist to the service and plays the current index, or 0 without a
	 * playlist; prev and next only move our own selection when the service is on another playlist;
	 * shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each with a
	 * toast.
	 */
	@Override
	public void onClick(View view) {
		if ( view == null )
			return;
		int viewId = view.getId();

		// The play button always sends our playlist, so pressing it while another playlist plays
		// switches the service to this one.
		if ( viewId == R.id.play ) {
			if ( audioService != null ) {
				audioService.setPlaylist( playlist );
				audioService.retryCount = 0;
				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				int index = 0;
				if ( playlist != null )
					index = playlist.getCurrentIndex();
				intent.putExtra( TRACK_INDEX_EXTRA, index );
				intent.putExtra( "com.evvelia.diamond.yope.extra.PLAYER_TYPE", 0 );
				startService( intent );
				getAudioEventName();
				getString( R.string.Audioplayer_1587016471_6fae660a5d_activity_title );
			}
		} else if ( viewId == R.id.pause ) {
			if ( audioService != null ) {
				Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
				startService( intent );
			}
		} else if ( viewId == R.id.stop ) {
			if ( audioService != null ) {
				Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( intent );
			}
		} else if ( viewId == R.id.prev ) {
			// With the service on another playlist only our highlighted row moves, and the list is
			// repainted to show it.
			if ( ! isPlayingThisPlaylist() ) {
				if ( playlist != null ) {
					playlist.selectPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			} else {
				Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
				startService( intent );
			}
		} else if ( viewId == R.id.next ) {
			if ( ! isPlayingThisPlaylist() ) {
				if ( playlist != null ) {
					playlist.selectNext( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			} else {
				Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
				startService( intent );
			}
		} else if ( viewId == R.id.indicator_shuffle ) {
			if ( getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
				setPlaylistMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString( R.string.audio_shuffle_is_on ) );
			} else {
				setPlaylistMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString( R.string.audio_shuffle_is_off ) );
			}
		} else if ( viewId == R.id.indicator_repeat ) {

			Playlist.RepeatMode mode = getCurrentRepeatMode();
			switch ( mode ) {
				case OFF:
					// switch to single
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString( R.string.repeating_current_song ) );
					break;
				case ONE_TRACK:
					// switch to all
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString( R.string.repeating_all_songs ) );
					break;
				case ALL_TRACKS:
					// switch to off
					setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString( R.string.repeat_is_off ) );
					break;
				default:
					break;
			}
		}
	}

	/**
	 * -1 means derive the primary color from the toolbar theme's foreground; with no toolbar theme
	 * the previous primary color stays. The secondary color starts equal to primary and, when a
	 * toolbar theme exists, is derived from it.
	 */
	private void applyThemeColors(int playlistTheme) {

		if ( playlistTheme == -1 ) {
			int toolbarTheme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
			if ( toolbarTheme != 0 ) {
				playlistTheme = ThemeUtils.getForegroundColor( ThemeUtils.getThemedContext( this, toolbarTheme ) );
				primaryColor = playlistTheme;
			}
		} else {
			primaryColor = playlistTheme;
		}
		// Secondary falls back to primary so the indicators are still tinted when no toolbar theme
		// is set.
		secondaryColor = primaryColor;

		int toolbarThemeId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
		if ( toolbarThemeId != 0 ) {
			secondaryColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext( this, toolbarThemeId ), primaryColor );
		}

		ImageView view = (ImageView) findViewById( R.id.play );
		if ( view != null )
			view.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );

		view = (ImageView) findViewById( R.id.pause );
		if ( view != null )
			view.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );

		TextView text = (TextView) findViewById( R.id.track_title );
		if ( text != null )
			text.setTextColor( primaryColor );

		text = (TextView) findViewById( R.id.time_current );
		if ( text != null )
			text.setTextColor( primaryColor );

		view = (ImageView) findViewById( R.id.prev );
		if ( view != null )
			view.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );

		view = (ImageView) findViewById( R.id.next );
		if ( view != null )
			view.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );

		view = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( view != null )
			view.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );

		view = (ImageView) findViewById( R.id.indicator_repeat );
		if ( view != null )
			view.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );

		text = (TextView) findViewById( R.id.time_total );
		if ( text != null )
			text.setTextColor( primaryColor );

	}

	/**
	 * Share is shown in the toolbar or removed depending on shareActionEnabled; the refresh item
	 * is kept only for expandable playlists and picks up a spinner that was requested before the
	 * menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		if ( shareActionEnabled ) {
			MenuItem item = menu.findItem( R.id.share );
			if ( item != null ) {
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( item != null ) {
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		} else {
			menu.removeItem( R.id.share );
		}

		if ( needRefreshAction ) {
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( startProgressWhenReady ) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.createOptionsMenu( inflater, menu );
	}

	/**
	 * The order matters: the broadcast manager is needed by onStart, the controls stub must be
	 * inflated before the buttons are looked up, and restored state is read before the playlist
	 * source is chosen, because the load age depends on whether a track info dialog is being
	 * restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );

		// Created here because onStart registers receivers with it right after this method
		// returns.
		localBroadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audioplayer_1587016471_6fae660a5d_activity_title );

		ViewStub viewStub = (ViewStub) findViewById( R.id.music_controls );
		if ( viewStub != null ) {
			viewStub.setLayoutResource( R.layout.music_controls );
			// With NO_ID the inflated view keeps the id from its own layout instead of taking the
			// stub's.
			viewStub.setInflatedId( ViewStub.NO_ID );
			View inflatedView = viewStub.inflate();
			if ( inflatedView == null )
				viewStub.setVisibility( View.GONE );
		}

		if ( playButton == null ) playButton = (ImageButton) findViewById( R.id.play );
		if ( playButton != null )
			playButton.setOnClickListener( this );
		if ( pauseButton == null ) pauseButton = (ImageButton) findViewById( R.id.pause );
		if ( pauseButton != null )
			pauseButton.setOnClickListener( this );

		ImageButton view = (ImageButton) findViewById( R.id.prev );
		if ( view != null )
			view.setOnClickListener( this );

		view = (ImageButton) findViewById( R.id.next );
		if ( view != null )
			view.setOnClickListener( this );

		view = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( view != null )
			view.setOnClickListener( this );

		view = (ImageButton) findViewById( R.id.indicator_repeat );
		if ( view != null )
			view.setOnClickListener( this );

		// use this to improve performance if changes in content do not change layout size
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		// The layout is expected to contain the recycler view; this line has no null check.
		recyclerView.setHasFixedSize( true );

		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		boolean restoringTrackInfo = false;

		// Restores the dialog contents and flags saved in onSaveInstanceState; restoringTrackInfo
		// is true when either the info dialog or its progress dialog was open.
		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( pendingTrackInfoItem != null ) restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null )
				setTrackTitleText( statusText );

			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if ( intent != null ) {
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			fromNotification = intent.getBooleanExtra( "fromNotification", false );
		}
		// Auto-play from track 0 only on a fresh launch, not on recreation such as a rotation and
		// not when opened from the playback notification.
		autoPlayOnStart = ( savedInstanceState == null ) && !fromNotification;

		// If the playlist manager is loading the list,
		// refreshPlaylistView will happen when we get the message
		// that the playlist has been loaded.
		if ( Audioplayer_1587016471_6fae660a5d_PlaylistManager.isLoading( this ) ) {
			// A load already running will answer with a broadcast, so no new request is made; a
			// fresh start works out whether the playlist is expandable, and the spinner is shown
			// while the manager is expanding.
			if ( savedInstanceState == null ) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable( this, R.array.Audioplayer_1587016471_6fae660a5d_track_types, R.array.Audioplayer_1587016471_6fae660a5d_track_files );
			}
			if ( Audioplayer_1587016471_6fae660a5d_PlaylistManager.isExpanding( this ) ) {
				startRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable( this, R.array.Audioplayer_1587016471_6fae660a5d_track_types, R.array.Audioplayer_1587016471_6fae660a5d_track_files );
			if ( playlistExpandable ) {
				needRefreshAction = true;
				// A maximum age of 0 is passed while a track info dialog is being restored, 24
				// hours otherwise.
				loadPlaylist( showingTrackInfo || restoringTrackInfo ?
						0L :
						86400000L );
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays with
				// the saved modes, and the list is shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
				builder.name = "Audioplayer_1587016471_6fae660a5d/playlist_1";
				builder = builder.loadFromResources( this, R.array.Audioplayer_1587016471_6fae660a5d_track_files,
						R.array.Audioplayer_1587016471_6fae660a5d_track_titles,
						R.array.Audioplayer_1587016471_6fae660a5d_track_descriptions,
						R.array.Audioplayer_1587016471_6fae660a5d_track_types );
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getCurrentShuffleMode();
				builder.repeatMode = getCurrentRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}

		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdLoader.load( this, (LinearLayout) findViewById( R.id.contentAdLayout ), AdSettings.Position.CONTENT );

		WindowManager wm = (WindowManager) getSystemService( WINDOW_SERVICE );
		Display display = wm.getDefaultDisplay();
		if ( display != null )
			lastRotation = display.getRotation();

		applyThemeColors( -1 );
	}

	/**
	 * Checks the submenu items that match the current modes; an unknown repeat mode falls back to
	 * the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem top = menu.findItem( R.id.shuffle_mode );
		if ( top != null ) {
			SubMenu submenu = top.getSubMenu();
			if ( submenu != null ) {
				Playlist.ShuffleMode mode = getCurrentShuffleMode();
				MenuItem item = submenu.findItem( mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
				if ( item != null )
					item.setChecked( true );
			}
		}

		top = menu.findItem( R.id.repeat_mode );
		if ( top != null ) {
			SubMenu submenu = top.getSubMenu();
			if ( submenu != null ) {
				Playlist.RepeatMode mode = getCurrentRepeatMode();
				MenuItem item = null;
				switch ( mode ) {
				case OFF:
				default:
					item = submenu.findItem( R.id.repeat_mode_off );
					break;
				case ONE_TRACK:
					item = submenu.findItem( R.id.repeat_mode_single );
					break;
				case ALL_TRACKS:
					item = submenu.findItem( R.id.repeat_mode_all );
					break;
				}
				if ( item != null )
					item.setChecked( true );
			}
		}
		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Repeat items need a playlist and otherwise pass on to the superclass; the shuffle items
	 * apply the mode but still report unhandled, so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = true;

		switch ( itemId ) {
			case R.id.repeat_mode_off:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.OFF, null );
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				} else {
					handled = false;
				}
				break;
			case R.id.stop: {
					if ( audioService != null ) {
						Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
						startService( intent );
					}
				}
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
				handled = false;
				break;
			// Share text comes first from the service's now-playing text plus a remote uri, then
			// from describing our current track, then from the station name.
			case R.id.share: {
					String shareText = "";
					if ( audioService != null && audioService.isPrepared() ) {
						String playing = audioService.getNowPlayingText();
						if ( playing != null && playing.length() > 0 && !playing.equals( getString( R.string.no_track ) ) )
							shareText = getString( R.string.listening_to, playing );
						AudioItem current = audioService.getCurrentItem();
						if ( current != null && current.isRemote() ) {
							if ( shareText.length() > 0 ) shareText += " ";
							shareText += current.uri;
						}
					} else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
						shareText = describeTrack( playlist.getCurrentItem() );
					}
					if ( shareText.length() == 0 )
						shareText = getString( R.string.listening_to, StationNames.getStationName( this, stationId ) );
					Intent sendIntent = new Intent( Intent.ACTION_SEND );
					sendIntent.setType( "text/plain" );
					sendIntent.putExtra( Intent.EXTRA_TEXT, shareText );
					startActivity( sendIntent );
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				break;
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getAudioEventName();
				getString( R.string.Audioplayer_1587016471_6fae660a5d_activity_title );
				break;
			default:
				handled = false;
		}
		if ( !handled )
			handled = super.onOptionsItemSelected( item );
		return handled;
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Accept menu if long-press was over an item
		if ( playlist != null && playlist.isValidIndex( position ) ) {
			// Long-pressing an item that exists gets its title as header and a track info entry; a
			// null item only gets the generic title.
			AudioItem item = playlist.getItem( position );
			if ( item != null ) {
				menu.setHeaderTitle( item.title );
				menu.add( CONTEXT_MENU_GROUPID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info );
			} else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}

			if ( ringtoneMenuEnabled && hasTelephony() ) {
				menu.add( CONTEXT_MENU_GROUPID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone );
			}
			if ( notificationMenuEnabled ) {
				menu.add( CONTEXT_MENU_GROUPID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound );
			}
			if ( alarmMenuEnabled ) {
				menu.add( CONTEXT_MENU_GROUPID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound );
			}
			if ( shareMenuEnabled ) {
				menu.add( CONTEXT_MENU_GROUPID_SHARE_TRACK, position, 0, R.string.audio_context_menu_share );
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// Item ids are playlist positions, so -1 marks an entry that did not come from
		// onCreateContextMenu and goes to the superclass.
		if ( position == -1 ) {
			return super.onContextItemSelected( item );
		}

		boolean handled = true;
		int groupId = item.getGroupId();

		switch ( groupId ) {
		case CONTEXT_MENU_GROUPID_TRACK_INFO: {
			// can only get track info if a playlist is set
			if ( playlist != null ) {
				AudioItem track = playlist.getItem( position );
				if ( track != null ) {
					// Showing the progress dialog is what starts the fetch, through
					// onPrepareDialog.
					pendingTrackInfoItem = track;
					showDialog( GETTING_TRACK_INFO_DIALOG );
				}
			}
			break;
		}
		// Each "set as..." entry needs the write-settings permission first, then the storage
		// permission, before setAsRingtone runs.
		case CONTEXT_MENU_GROUPID_RINGTONE:
			if ( ringtoneMenuEnabled ) {
				if ( canWriteSettings() )
					setRingtoneWithPermission( SETTINGS_FOR_RINGTONE, position );
				else
					requestWriteSettingsPermission( SETTINGS_FOR_RINGTONE, position );
			}
			break;
		case CONTEXT_MENU_GROUPID_NOTIFICATION:
			if ( notificationMenuEnabled ) {
				if ( canWriteSettings() )
					setRingtoneWithPermission( SETTINGS_FOR_NOTIFICATION, position );
				else
					requestWriteSettingsPermission( SETTINGS_FOR_NOTIFICATION, position );
			}
			break;
		case CONTEXT_MENU_GROUPID_ALARM:
			if ( alarmMenuEnabled ) {
				if ( canWriteSettings() )
					setRingtoneWithPermission( SETTINGS_FOR_ALARM, position );
				else
					requestWriteSettingsPermission( SETTINGS_FOR_ALARM, position );
			}
			break;
		case CONTEXT_MENU_GROUPID_SHARE_TRACK: {
			if ( shareMenuEnabled ) {
				Intent sharingIntent = null;
				if ( playlist != null ) {
					AudioItem track = playlist.getItem( position );
					if ( track != null ) {
						String sharedText = describeTrack( track );
						if ( sharedText.length() == 0 )
							sharedText = getString( R.string.listening_to, StationNames.getStationName( this, stationId ) );
						sharingIntent = new Intent( Intent.ACTION_SEND );
						sharingIntent.setType( "text/plain" );
						sharingIntent.putExtra( Intent.EXTRA_TEXT, sharedText );
					} else {
						Toast.makeText( Audioplayer_1587016471_6fae660a5d.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
					}
				} else {
					Toast.makeText( Audioplayer_1587016471_6fae660a5d.this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
				if ( sharingIntent != null )
					startActivity( sharingIntent );
			}
			break;
		}
		// Builds a play intent for this track, with its index, playlist id, manager prefix, title
		// and a pending intent that reloads the playlist file, and wraps it in a PendingIntent;
		// the cache service downloads the file and is given that PendingIntent, through a bound
		// call or an intent when not bound.
		case CONTEXT_MENU_GROUPID_DOWNLOAD_AND_PLAY: {
			if ( playlist != null ) {
				AudioItem track = playlist.getItem( position );
				if ( track != null && track.isDownloadable() && ! track.trackType.isLiveStream() ) {
					// The notification id is also the PendingIntent request code, so each
					// download-and-play gets its own PendingIntent instead of replacing an earlier
					// one.
					int notificationId = IdGenerator.nextId();
					Playlist playlist = this.playlist;
					String title = track.title;
					Intent playIntent = new Intent(
							"com.evvelia.diamond.yope.audio.action.PLAY",
							null,
							this,
							AudioService.class
					);
					playIntent.putExtra( TRACK_INDEX_EXTRA, position );
					playIntent.putExtra( "com.evvelia.diamond.yope.extra.PLAYER_TYPE", 0 );
					if ( playlist != null )
						playIntent.putExtra( "com.evvelia.diamond.yope.extra.PLAYLIST_ID", playlist.playlistId );
					playIntent.putExtra( "com.evvelia.diamond.yope.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1587016471_6fae660a5d_PlaylistManager.getPreferenceKeyPrefix() );
					if ( title != null && ! title.isEmpty() )
						playIntent.putExtra( "com.evvelia.diamond.yope.extra.TITLE", title );

					// Reload playlist
					Intent loadIntent = Audioplayer_1587016471_6fae660a5d_PlaylistManager.createLoadIntent( this, PLAYLIST_FILENAME );
					// The reload intent gets its own fresh request code, separate from the play
					// intent's.
					playIntent.putExtra( "com.evvelia.diamond.yope.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.nextId(), loadIntent, 0 ) );
					PendingIntent autoplayIntent = PendingIntent.getService( this, notificationId, playIntent, 0 );
					if ( autoplayIntent != null ) {
						if ( audioCacheService != null ) {
							audioCacheService.download( track.uri, false, true, autoplayIntent );
						} else {
							Intent downloadIntent = new Intent( "com.evvelia.diamond.yope.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class );
							downloadIntent.putExtra( "com.evvelia.diamond.yope.extra.FROM_URI", track.uri );
							downloadIntent.putExtra( "com.evvelia.diamond.yope.extra.AUTOPLAY", true );
							downloadIntent.putExtra( "com.evvelia.diamond.yope.extra.AUTOPLAY_INTENT", autoplayIntent );
							startService( downloadIntent );
						}
						getAudioEventName();
						getString( R.string.Audioplayer_1587016471_6fae660a5d_activity_title );
					} else {
						Toast.makeText(
								Audioplayer_1587016471_6fae660a5d.this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG
						).show();
					}
				}
			}
			break;
		}
		case CONTEXT_MENU_GROUPID_DOWNLOAD: {
			if ( playlist != null ) {
				AudioItem track = playlist.getItem( position );
				if ( track != null && track.isDownloadable() && ! track.trackType.isLiveStream() ) {
					if ( audioCacheService != null )
						audioCacheService.downloadFile( track.uri );
					else {
						Intent downloadIntent = new Intent( "com.evvelia.diamond.yope.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class );
						downloadIntent.putExtra( "com.evvelia.diamond.yope.extra.FROM_URI", track.uri );
						downloadIntent.putExtra( "com.evvelia.diamond.yope.extra.AUTOPLAY", false );
						startService( downloadIntent );
					}
				}
			}
			break;
		}
		case CONTEXT_MENU_GROUPID_CANCEL: {
			if ( playlist != null && audioCacheService != null ) {
				AudioItem track = playlist.getItem( position );
				if ( track != null )
					audioCacheService.cancelDownload( track.uri );
			}
			break;
		}
		case CONTEXT_MENU_GROUPID_PLAY:
		case CONTEXT_MENU_GROUPID_RESUME:
			playTrack( position );
			getAudioEventName();
			getString( R.string.Audioplayer_1587016471_6fae660a5d_activity_title );
			break;
		case CONTEXT_MENU_GROUPID_PAUSE: {
			if ( audioService != null && playlist != null ) {
				boolean isOurPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( isOurPlaylist && playlist.isCurrentIndex( position ) ) {
					audioService.retryCount = 0;
					audioService.setAutoResume( false );
					Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( pauseIntent );
				}
			}
			break;
		}
		case CONTEXT_MENU_GROUPID_STOP: {
			if ( audioService != null && playlist != null ) {
				boolean isOurPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( isOurPlaylist && playlist.isCurrentIndex( position ) ) {
					audioService.retryCount = 0;
					audioService.setAutoResume( false );
					Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( stopIntent );
				}
			}
			break;
		}
		case CONTEXT_MENU_GROUPID_REWIND: {
			if ( audioService != null && playlist != null ) {
				// On our current track this seeks the service to 0 and records a file size of 0 in
				// the cache entry; on any other track only the cache entry is changed. The list is
				// repainted when either happened.
				boolean needUpdate = false;
				boolean isOurPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( isOurPlaylist && playlist.isCurrentIndex( position ) ) {
					audioService.retryCount = 0;
					audioService.setAutoResume( false );
					audioService.seekTo( 0 );
					if ( audioCacheService != null )
						audioCacheService.setFileSize( playlist.getUri( position ), 0 );
					needUpdate = true;
				} else if ( audioCacheService != null ) {
					audioCacheService.setFileSize( playlist.getUri( position ), 0 );
					needUpdate = true;
				}
				if ( needUpdate ) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
			}
			break;
		}
		// Deletes the track's cached file through the bound service, or by an intent when the
		// service is not bound.
		case CONTEXT_MENU_GROUPID_DELETE: {
			if ( playlist != null ) {
				AudioItem track = playlist.getItem( position );
				if ( track != null ) {
					if ( audioCacheService == null ) {
						Intent deleteIntent = new Intent( "com.evvelia.diamond.yope.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class );
						deleteIntent.putExtra( "com.evvelia.diamond.yope.extra.FROM_URI", track.uri );
						startService( deleteIntent );
					} else {
						audioCacheService.deleteCachedFile( track.uri );
					}
				}
			}
			break;
		}
		default:
			handled = super.onContextItemSelected( item );
		}
		return handled;
	}

	/**
	 * The request code is the pending type, so the stored pendingTrackIndex selects the track; a
	 * cancelled request arrives with empty results and does nothing. The pending values are
	 * cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch ( requestCode ) {
			case SETTINGS_FOR_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
				}
				break;

			case SETTINGS_FOR_NOTIFICATION:
				if ( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;

			case SETTINGS_FOR_ALARM:
				if ( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
				}
				break;

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}

		// Finished with pending ringtone application
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch ( id ) {
			case TRACK_INFO_DIALOG:
				{
					// Kept in trackInfoView so onPrepareDialog can fill this view each time the
					// dialog is shown and onSaveInstanceState can read its scroll position.
					trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

					dialog = new android.support.v7.app.AlertDialog.Builder( this )
							.setView( trackInfoView )
							.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showingTrackInfo = false;
								}
							})
							.setOnCancelListener( new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface arg0) {
									showingTrackInfo = false;
								}
							})
							.create();
				}
				break;
			case GETTING_TRACK_INFO_DIALOG:
				ProgressDialog progressBar = new ProgressDialog( this );
				dialog = progressBar;
				progressBar.setMessage( getString( R.string.getting_track_info ) );
				progressBar.setIndeterminate( true );
				// Cancelling the progress dialog stops the running fetch and removes the dialog,
				// so the next request builds a fresh one.
				progressBar.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if ( trackInfoTask != null ) {
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog( GETTING_TRACK_INFO_DIALOG );
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog( id );
		}
		return dialog;
	}

	// Receives the audio service's state broadcasts
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service is on our playlist. STATE_CHANGED maps
		 * each playback state onto the controls and repaints the list; valueOf throws when the
		 * state extra is missing or is not a PlaybackState name.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( !isPlayingThisPlaylist() ) {
				// Not our playlist, or no audio service
				return;
			}

			if ( "com.evvelia.diamond.yope.broadcast.STATE_CHANGED".equals( action ) ) {

				String stateName = intent.getStringExtra( "com.evvelia.diamond.yope.extra.STATE" );
				intent.getIntExtra( "com.evvelia.diamond.yope.extra.PLAYER_TYPE", 0 );
				switch ( AudioService.PlaybackState.valueOf( stateName ) ) {
					case Preparing:
						if ( audioService != null )
							setTrackTitleText( audioService.getNowPlayingText() );
						updatePlayPauseButtons( true );
						stopBlinking();
						if ( seekBar != null )
							seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons( false );
						stopBlinking();
						// Stopping blanks the title, except when it already shows the no_track
						// placeholder.
						if ( statusText != null && ! statusText.equals( getString( R.string.no_track ) ) )
							setTrackTitleText( "" );
						break;
					case Playing:
						updatePlaybackViews();
						updatePlayPauseButtons( true );
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons( false );
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			} else if ( "com.evvelia.diamond.yope.broadcast.POSITION_CHANGED".equals( action ) ) {
				if ( seekBar != null ) {
					int position = intent.getIntExtra( "com.evvelia.diamond.yope.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( position );
					setCurrentTimeText( TimeFormatter.format( position ) );
				}
			} else if ( "com.evvelia.diamond.yope.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
				// Empty text becomes the no_track placeholder; while the service is stopped, new
				// text is blanked unless the title already shows that placeholder.
				String text = intent.getStringExtra( "com.evvelia.diamond.yope.extra.NOW_PLAYING_TEXT" );
				if ( text == null || text.length() == 0 ) {
					text = getString( R.string.no_track );
				} else if ( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped ) {
					if ( statusText != null
						&& ! statusText.equals( getString( R.string.no_track ) ) ) {
						text = "";
					}
				}
				setTrackTitleText( text );

			} else if ( "com.evvelia.diamond.yope.broadcast.TRACK_CHANGED".equals( action ) ) {
			} else if ( "com.evvelia.diamond.yope.broadcast.ERROR".equals( action ) ) {
				String message = intent.getStringExtra( "com.evvelia.diamond.yope.extra.ERROR_MESSAGE" );
				if ( message != null )
					setTrackTitleText( message );
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( "com.evvelia.diamond.yope.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
			} else if ( "com.evvelia.diamond.yope.SetRingtoneService.ERROR".equals( action ) ) {
			}
		}
	}

	/**
	 * Takes the manager's results: a loaded or expanded playlist replaces ours, keeps the saved
	 * modes, is synced to the service and shown. A failed load triggers an expansion, and an
	 * expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( "com.evvelia.diamond.yope.Audioplayer_1587016471_6fae660a5d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {

				// Computed before the playlist is replaced, so it compares the service with the
				// old list; a service holding no playlist also counts.
				boolean playing = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );
				Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
				Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
				Playlist newPlaylist = Audioplayer_1587016471_6fae660a5d_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null ) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist( playlist );
					refreshPlaylistView();
					updateModeIcons();
					// Saved again right after loading so the file carries the modes just applied.
					savePlaylist();

					if ( playing ) {
						// restart playback on new playlist
						audioService.setPlaylist( playlist );
						audioService.retryCount = 0;
					}
					updatePlaybackViews();
					if ( audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
						startBlinking();
					}
				}

			} else if ( "com.evvelia.diamond.yope.Audioplayer_1587016471_6fae660a5d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();

			} else if ( "com.evvelia.diamond.yope.Audioplayer_1587016471_6fae660a5d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {

				// Same as the loaded case, but without a save here, since the expand request
				// already asked the manager to save, and the refresh spinner is stopped
				// afterwards.
				boolean playing = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );
				Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
				Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
				Playlist newPlaylist = Audioplayer_1587016471_6fae660a5d_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null ) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist( playlist );
					refreshPlaylistView();
					updateModeIcons();
					if ( playing ) {
						audioService.setPlaylist( playlist );
						audioService.retryCount = 0;
					}
				}

				stopRefreshProgress();

			} else if ( "com.evvelia.diamond.yope.Audioplayer_1587016471_6fae660a5d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
			} else if ( "com.evvelia.diamond.yope.Audioplayer_1587016471_6fae660a5d.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				String error = intent.getStringExtra( "com.evvelia.diamond.yope.PlaylistManager.extra.STATUS" );
				if ( error != null ) {
					// valueOf throws when the status string is not a PlaylistStatus name; only
					// ERROR_EXPANDING has a visible effect.
					PlaylistStatus status = PlaylistStatus.valueOf( error );
					switch ( status ) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
