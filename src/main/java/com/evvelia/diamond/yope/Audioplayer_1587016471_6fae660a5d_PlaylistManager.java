/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome with a LocalBroadcastManager broadcast. Each step records a
 * PlaylistStatus in a volatile field and in a private SharedPreferences file, so the static
 * helpers such as isLoading can read progress from any ContextWrapper without a reference to the
 * service. A loaded or expanded playlist is kept in a static field that expand and save both read,
 * so a load or setCurrentPlaylist must come first or those requests end in an error status. Cancel
 * intents are caught in onStartCommand on the main thread, where they flag the running loader or
 * builder and stop the service.
 */
package com.evvelia.diamond.yope;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.evvelia.diamond.yope.Playlist.PlaylistBuilder;
import com.evvelia.diamond.yope.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587016471_6fae660a5d_PlaylistManager extends IntentService
{
	/**
	 * Action strings pick the branch in onHandleIntent; within this class only ACTION_LOAD has a
	 * factory method, createLoadIntent.
	 */
	private static final String ACTION_LOAD =
		"com.evvelia.diamond.yope.Audioplayer_1587016471_6fae660a5d.PlaylistManager.action.LOAD";
	
	private static final String ACTION_EXPAND =
		"com.evvelia.diamond.yope.Audioplayer_1587016471_6fae660a5d.PlaylistManager.action.EXPAND";
	
	private static final String ACTION_SAVE =
		"com.evvelia.diamond.yope.Audioplayer_1587016471_6fae660a5d.PlaylistManager.action.SAVE";
	
	private static final String ACTION_CANCEL =
		"com.evvelia.diamond.yope.Audioplayer_1587016471_6fae660a5d.PlaylistManager.action.CANCEL";
	
	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers registered in this process
	 * get them; each one carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.evvelia.diamond.yope.Audioplayer_1587016471_6fae660a5d.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.evvelia.diamond.yope.Audioplayer_1587016471_6fae660a5d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.evvelia.diamond.yope.Audioplayer_1587016471_6fae660a5d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.evvelia.diamond.yope.Audioplayer_1587016471_6fae660a5d.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR =
		"com.evvelia.diamond.yope.Audioplayer_1587016471_6fae660a5d.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys are package-visible so callers can build expand and save intents and read the
	 * payloads of the broadcasts.
	 */
	static final String EXTRA_FILENAME =
		"com.evvelia.diamond.yope.PlaylistManager.extra.FILENAME";
	
	static final String EXTRA_PLAYLIST_ID =
		"com.evvelia.diamond.yope.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Only createLoadIntent sets this, to 0; without it onHandleIntent falls back to 86400000 ms,
	 * which is 24 hours.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.evvelia.diamond.yope.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static final String EXTRA_FILES_RES_ID =
		"com.evvelia.diamond.yope.PlaylistManager.extra.FILES_RES_ID";
	
	static final String EXTRA_TITLES_RES_ID =
		"com.evvelia.diamond.yope.PlaylistManager.extra.TITLES_RES_ID";
	
	static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.evvelia.diamond.yope.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.evvelia.diamond.yope.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.evvelia.diamond.yope.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static final String EXTRA_STATUS =
		"com.evvelia.diamond.yope.PlaylistManager.extra.STATUS";
	
	/**
	 * Serves both as the name of the SharedPreferences file that holds the status and as the base
	 * of KEY_PREFIX.
	 */
	private static final String EXTRAS_FILE_NAME =
		"com.evvelia.diamond.yope.Audioplayer_1587016471_6fae660a5d.PlaylistManager";
	
	private static final String PREFS_STATUS = "STATUS";
	
	private static final String KEY_PREFIX =
		EXTRAS_FILE_NAME + ".";
	
	/**
	 * Static, so it outlives single intents and service instances within the process; set by a
	 * successful load or expand and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are written on the worker thread in onHandleIntent and read or changed from
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent and never cleared, so every later load or expand handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1587016471_6fae660a5d_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Audioplayer_1587016471_6fae660a5d_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the saved file however old it is.
	 */
	static Intent createLoadIntent(final Context context,
								   final String playlistFilename)
	{
		final Intent intent = new Intent(ACTION_LOAD,
										 null,
										 context,
										 Audioplayer_1587016471_6fae660a5d_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns a playlist only when the file was read and is fresh enough. If the loader reports
	 * cancelled or failed, status is left at the LOADING set by the caller.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		PlaylistStatus statusIfNull = null;
		
		loader = new PlaylistLoader();
		
		if(loader != null)
		{
			try
			{
				// The time is taken before reading, so the time spent reading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				
				loader.readFrom(this, filename);
				
				if(!loader.isCancelled() && !loader.isFailed())
				{
					// Example: limit 86400000 and a file modified two hours earlier give age
					// 7200000, which is within the limit, so FRESH. A negative age, where
					// lastModified is after now, gives STALE.
					long age = now - loader.lastModified;
					
					if(maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
					{
						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent sends the loaded
						// broadcast.
						AudioService.playlistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(final FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to give NOT_FOUND instead of ERROR_LOADING.
				statusIfNull = PlaylistStatus.NOT_FOUND;
			}
			catch(final IOException e)
			{
				e.printStackTrace();
				statusIfNull = PlaylistStatus.ERROR_LOADING;
			}
			
			if(statusIfNull != null)
			{
				setStatus(statusIfNull);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it works from any context even when the service is not
	 * running. It gives UNKNOWN when nothing is stored, and valueOf throws
	 * IllegalArgumentException for a stored name that is not in the enum.
	 */
	static PlaylistStatus getStatus(final ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(EXTRAS_FILE_NAME, MODE_PRIVATE);
		
		if(prefs != null && prefs.contains(PREFS_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
															PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getPreferenceKeyPrefix()
	{
		return KEY_PREFIX;
	}
	

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without writing. Otherwise the status goes SAVING, then SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// The loader field is reused for writing; onDestroy does not cancel it while the
			// status is SAVING.
			loader = new PlaylistLoader(playlist);
	
			if(loader != null)
			{
				try
				{
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				}
				catch(final IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		}
	}
	
	/**
	 * Every change goes to the field, which the broadcasts read, and to preferences, which the
	 * static helpers read.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		
		saveStatus(PREFS_STATUS, status);
	}
	
	private void sendSavedBroadcast(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(final String key, final PlaylistStatus value)
	{
		final SharedPreferences prefs = getSharedPreferences(EXTRAS_FILE_NAME,
															 MODE_PRIVATE);
		
		if(prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so the stored status is current before the next
				// step runs.
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name so receivers can tell which step failed; the filename and id
	 * are added only when they are non-null.
	 */
	private void sendErrorBroadcast(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper wrapper)
	{
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Both LOADING and EXPANDING count as loading, and isSaving also counts EXPANDING.
	 */
	static boolean isLoading(final ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is marked cancelled only when no save is running, so a write in progress can
	 * finish; a running or pending builder is always cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if(status != PlaylistStatus.SAVING &&
		   loader != null &&
		   (loader.isRunning() || loader.isPending()))
		{
			loader.state = PlaylistLoader.StoreState.CANCELLED;
		}
		
		if(expander != null &&
		   (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the single worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to 24 hours
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
													86400000L);
				
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation wins over a result: a playlist that loaded, already reported
					// FRESH to AudioService, is dropped, and its status becomes CANCELLED_LOADING.
					if(cancelled ||
					   (loader != null &&
						loader.isCancelled()) ||
				       (expander != null &&
						expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
					else if(playlist != null)
					{
						if(playlist != null)
						{
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers can fetch it with
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Reached with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// when the loader failed; the broadcast carries that status.
						Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				
				if(playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
				else
				{
					Playlist expandedPlaylist = null;
					String playlistId = playlist.playlistId;
					Resources resources = null;
			
					// The resource ids default to 0 when an extra is missing, and getStringArray
					// throws Resources.NotFoundException for id 0, so the caller must supply all
					// four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename (null) passes this test; savePlaylist then records
					// ERROR_SAVING.
					boolean savePlaylistToDisk =
						(!"".equals(savePlaylistFilename) &&
						 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
							
					// A cancel that arrived earlier stops the expand before any building starts.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.playlistId);
						return;
					}
					else if(playlist != null)
					{
						resources = getResources();
						
						if(resources != null)
						{
							// The builder takes the id, asset folder and metadata of the current
							// playlist, then adds tracks from the four string-array resources.
							expander = new PlaylistBuilder(playlist.playlistId,
														   playlist.assetFolder);
							
							if(expander != null)
							{
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.link = playlist.link;
								expandedPlaylist = expander.addTracks(filenames,
																	   titles,
																	   descriptions,
																	   trackTypes)
																	   .build();
							}
						}
					}
					
					// Checked after building, because a cancel from the main thread can arrive
					// during addTracks.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
					else if(expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(playlist);
								
						if(expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
									
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// goes out.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving runs after the expanded broadcast, so receivers see EXPANDED
						// first and then SAVED or an error, while the status moves on to SAVING.
						if(savePlaylistToDisk)
						{
							// save this playlist to disk
							savePlaylist(expandedPlaylist, savePlaylistFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// Set before savePlaylist runs so isSaving is true at once; savePlaylist sets it
				// again.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = getCurrentPlaylist();
				
				savePlaylist(playlist,
							 intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
	 * builder while the worker is busy. The cancel intent is still queued by super, and
	 * onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent,
							  int flags,
							  int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if(loader != null)
				{
					loader.state = PlaylistLoader.StoreState.CANCELLED;
				}
				
				if(expander != null)
				{
					expander.cancel();
				}
				
				// stopSelf leads to onDestroy, which repeats the cancellation for a loader or
				// builder that is still running or pending.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
