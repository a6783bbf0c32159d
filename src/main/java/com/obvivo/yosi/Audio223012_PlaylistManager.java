package com.obvivo.yosi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.obvivo.yosi.Playlist.PlaylistExpander;
import com.obvivo.yosi.Playlist.PlaylistFile;
import com.obvivo.yosi.Playlist.PlaylistFile.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Loads, saves and expands the current playlist on a worker thread. */
public class Audio223012_PlaylistManager extends IntentService {

	/** Name of the intent action that loads the playlist. */
	private static final String ACTION_LOAD = "com.obvivo.yosi.Audio223012.PlaylistManager.action.LOAD";
	/** Name of the intent action that saves the playlist. */
	private static final String ACTION_SAVE = "com.obvivo.yosi.Audio223012.PlaylistManager.action.SAVE";
	/** Name of the intent action that expands the playlist. */
	private static final String ACTION_EXPAND = "com.obvivo.yosi.Audio223012.PlaylistManager.action.EXPAND";
	/** Name of the intent action that cancels loading or saving. */
	private static final String ACTION_CANCEL = "com.obvivo.yosi.Audio223012.PlaylistManager.action.CANCEL";

	/** Broadcast actions sent by this service. */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.obvivo.yosi.Audio223012.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obvivo.yosi.Audio223012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.obvivo.yosi.Audio223012.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.obvivo.yosi.Audio223012.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.obvivo.yosi.Audio223012.PlaylistManager.broadcast.ERROR";

	/** Intent extras used by this service. */
	private static final String EXTRA_FILENAME = "com.obvivo.yosi.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.obvivo.yosi.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.obvivo.yosi.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.obvivo.yosi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.obvivo.yosi.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.obvivo.yosi.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvivo.yosi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvivo.yosi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvivo.yosi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** default maximum age for playlist files; older playlists need to be reloaded */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /** the name of the preferences file */
    public static final String PLAYLIST_PREFERENCES_KEY = "com.obvivo.yosi.Audio223012.PlaylistManager";
    /** the key for the preference that contains the most recent playlist status */
    public static final String PLAYLIST_STATUS_PREFERENCE_KEY = "STATUS";

	/** The playlist currently being serviced. */
	private static Playlist currentPlaylist;

	/** Used to stop file saving and loading. */
	private volatile boolean cancelled;

	/** Non-null when a file is being saved or loaded. */
	private volatile PlaylistFile playlistFile;

	/** Non-null when a playlist is being expanded. */
	private volatile PlaylistExpander playlistExpander;

	/**
	 * the most recent known Playlist status; set while attempting
	 * to load/save the playlist, and also persisted between runs */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * IntentService handles one intent at a time on a single worker thread; the string names that
	 * thread.
	 */
	public Audio223012_PlaylistManager() {
		super("Audio223012_PlaylistManager");
	}
	
	/**
	 * Loads the playlist.
	 * 
	 * @param itemFilename Name of the file used to load/save.
	 * @param maxAgeMillis max age of playlist file, to avoid long stale playlists 
	 */
	private Playlist loadPlaylist(String itemFilename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in a field so a CANCEL or onDestroy on the main thread can set its state while read
		// runs.
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				long loadTime = System.currentTimeMillis();
				playlistFile.read(this, itemFilename);
				// A cancelled or FAILED read sets no status here, so the status the caller set
				// beforehand remains.
				if (!playlistFile.isCancelled() &&
						playlistFile.state != FileState.FAILED)
				{
					// A negative age, meaning a timestamp in the future, counts as stale as well.
					// A maxAgeMillis of 0 or less disables the check. Example: the default is
					// 86,400,000 ms (24 h), so a file written 25 h ago is STALE and yields null.
					long fileAge = loadTime - playlistFile.timestampMillis;
					if (maxAgeMillis > 0 &&
							(fileAge < 0 || fileAge > maxAgeMillis))
					{
						// this playlist is too stale to load
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Saves the playlist.
	 * 
	 * @param playlistToSave the Playlist the user wants to save
	 * @param itemFilename Name of the file used to load/save.
	 */
	private void savePlaylist(Playlist playlistToSave, String itemFilename) {
		// A null playlist, or a null or empty filename, skips writing and reports ERROR_SAVING.
		if (playlistToSave != null && 
			itemFilename != null &&
			!"".equals(itemFilename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlistToSave);
			try {
				if (playlistFile != null) {
					DataOutputStream out = null;
					try {
						playlistFile.state = FileState.WRITING;
						// MODE_PRIVATE replaces any existing file of this name in the app's
						// private storage.
						out = new DataOutputStream (
		                    new BufferedOutputStream(
		                    openFileOutput(itemFilename, Context.MODE_PRIVATE)));
						playlistFile.write(out);
						playlistFile.state = FileState.DONE;
					}
					catch (IOException e) {
						playlistFile.state = FileState.FAILED;
						// Rethrown after marking FAILED so the outer catch reports ERROR_SAVING;
						// the finally block still closes the stream.
						throw e;
					}
					finally {
						if (out != null) {
							// flush or close can also throw IOException, and the outer catch turns
							// that into ERROR_SAVING; the stream is closed even when flush throws.
							try {
								out.flush();
							}
							finally {
								out.close();
							}
						}
					}
					setStatus(PlaylistStatus.SAVED);
					Intent completedIntent = new Intent();
					completedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					completedIntent.putExtra(EXTRA_FILENAME, itemFilename);
					sendBroadcast(completedIntent);
				}
				// Success returns here, so the error status and broadcast below run only on
				// failure.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(itemFilename, null);
	}

    /**
	 * Returns the most recent known status.
	 *
	 * @param context The context for the caller
	 * @return the PlaylistStatus
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Reads the persisted value, not the in-memory field, so callers outside the service see
		// the last status.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
			context.getSharedPreferences(PLAYLIST_PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PLAYLIST_STATUS_PREFERENCE_KEY)) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant, for example after a constant is renamed.
			result =
				PlaylistStatus.valueOf(
					preferences.getString(
						PLAYLIST_STATUS_PREFERENCE_KEY,
						PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Determines whether the playlist is expanding.
	 * 
	 * @param context The context for the caller
	 * @return true if an expand operation is in progress, false if not
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines whether the playlist is loading or expanding.
	 * 
	 * @param context The context for the caller
	 * @return true if a load operation is in progress, false if not
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = getStatus(context);
		return current == PlaylistStatus.LOADING ||
			current == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Determines whether the playlist is saving or expanding.
	 * 
	 * @param context The context for the caller
	 * @return true if a save operation is in progress, false if not
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = getStatus(context);
		return (current == PlaylistStatus.SAVING ||
				current == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Getter for the currently active Playlist.
	 * 
	 * @return the currently active playlist
	 */
	static Playlist getCurrentPlaylist() {
		// Static and in memory only, shared by the service and its callers within the same
		// process.
		return currentPlaylist;
	}

	/**
	 * Setter for the currently active Playlist.
	 * 
	 * @param thePlaylist the currently active playlist
	 */
	static void setCurrentPlaylist(Playlist thePlaylist) {
		currentPlaylist = thePlaylist;
	}

	/**
	 * Keeps the status and saves it in preferences.
	 * 
	 * @param theStatus the status to save
	 */
	private void setStatus(PlaylistStatus theStatus) {
		// commit writes synchronously, so a getStatus call that follows sees the new value; every
		// caller runs on the worker thread.
		status = theStatus;
		SharedPreferences preferences =
			getSharedPreferences(PLAYLIST_PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_STATUS_PREFERENCE_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Announces the error when saving, loading or expanding a playlist fails
	 * or is cancelled.
	 * 
	 * @param errorFilename the name of the playlist file related to the error
	 * @param errorPlaylistId the playlist ID related to the expansion
	 */
	private void broadcastError(String errorFilename, String errorPlaylistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set just before, so callers must call setStatus first.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (errorPlaylistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, errorPlaylistId);
		}
		if (errorFilename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, errorFilename);
		}
		sendBroadcast(errorIntent);
	}

	/** {@inheritDoc} **/
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/** {@inheritDoc} **/
	@Override
	protected void onHandleIntent(Intent intent) {
		String action = null;
		String filename = null;
		boolean shouldSave = false;
		if (intent != null) {
			// cancelled is only ever set to true and never cleared, so once set it applies to
			// every later intent this instance handles.
			action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null &&
						!"".equals(filename))
				{
					// attempt to load the playlist:
					Playlist loadedPlaylist = 
						loadPlaylist(filename, maxAgeMillis);
					// if loading was cancelled, announce it:
					if (cancelled ||
						(playlistFile != null && playlistFile.isCancelled()) || 
						(playlistExpander != null && playlistExpander.isCancelled()))					
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					// announce the loaded playlist:
					else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent completedIntent = new Intent();
							completedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on success and before the
							// broadcast, so receivers can fetch it with getCurrentPlaylist.
							currentPlaylist = loadedPlaylist;
							completedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(completedIntent);
						}
					}
					// announce that the playlist wasn't loaded:
					else {
						Intent failedIntent = new Intent();
						failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						failedIntent.putExtra(EXTRA_STATUS, status.name());
						failedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(failedIntent);
					}
				}
				// No filename given, announce the error:
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of currentPlaylist; its id is kept for error reports even
				// after a cancel.
				Playlist playlistForExpansion = currentPlaylist;
				if (playlistForExpansion != null) {
					String errorPlaylistId = playlistForExpansion.id;
					// A missing extra defaults to 0, which is not a valid resource id, so
					// getStringArray below then throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
					{
						shouldSave = true;
					}
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistForExpansion.id);
						return;
					}
					else if (playlistForExpansion != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new PlaylistExpander(
								playlistForExpansion.id,
								playlistForExpansion.title);
							if (playlistExpander != null) {
								String[] audioUrls = 
									resources.getStringArray(filesResId);
								String[] titles = 
									resources.getStringArray(titlesResId);
								String[] descriptions = 
									resources.getStringArray(descriptionsResId);
								String[] types = 
									resources.getStringArray(typesResId);
								// Playback settings are copied so the expanded playlist keeps the
								// shuffle, repeat, continuous-play and start settings.
								playlistExpander.shuffleMode = playlistForExpansion.shuffleMode;
								playlistExpander.repeatMode = playlistForExpansion.repeatMode;
								playlistExpander.continuousPlay = playlistForExpansion.continuousPlay;
								playlistExpander.startPosition = playlistForExpansion.startPosition;
								expandedPlaylist =
									playlistExpander.addTracks(audioUrls, titles, 
										descriptions, types)
										.build();
							}
						}
					}
					// Checked after build, so a CANCEL during addTracks discards the result even
					// if a playlist was built.
					if (playlistExpander != null && 
							playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, errorPlaylistId);
					}
					else if (expandedPlaylist != null) {
						// all well, use the expanded playlist now:
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent completedIntent = new Intent();
							completedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							completedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(completedIntent);
						}
						// Saving starts only after the expanded broadcast, so the status moves
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (shouldSave) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, errorPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/** {@inheritDoc} **/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// the user can cancel loading or saving by sending this intent again:
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so a CANCEL
			// takes effect while onHandleIntent is still busy. The CANCEL intent is still queued
			// and does nothing when it reaches onHandleIntent.
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Destroying the service also drops intents still queued behind the running one.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

    /** {@inheritDoc} **/
	@Override
	public void onDestroy() {
		// While the status is SAVING the write is left to finish; otherwise an active read or
		// write is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			// stop reading/writing if we are being destroyed:
			if (playlistFile.state == FileState.READING ||
				playlistFile.state == FileState.WRITING)
			{
				playlistFile.state = FileState.CANCELLED;
			}
		}
		// Only an expander that is PENDING or EXPANDING is cancelled; a finished one is left as it
		// is.
		if (playlistExpander != null) {
			// stop expanding if we are being destroyed:
			if (playlistExpander.state == PlaylistExpander.ExpanderState.PENDING ||
					playlistExpander.state == PlaylistExpander.ExpanderState.EXPANDING)
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
}
