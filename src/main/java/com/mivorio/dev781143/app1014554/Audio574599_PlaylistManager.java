package com.mivorio.dev781143.app1014554;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles one intent at a time on a worker thread, except CANCEL, which onStartCommand handles on
 * the main thread so it can reach a job that is still running. The status is also stored in
 * SharedPreferences so the static isLoading, isSaving and isExpanding queries can read it without
 * an instance.
 */
public class Audio574599_PlaylistManager extends IntentService {

	// common ACTION strings used by this class
	private static final String ACTION_PREFIX = "com.mivorio.dev781143.app1014554.Audio574599.PlaylistManager.";

    /**
     * Intent param: String
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev781143.app1014554.PlaylistManager.extra.FILENAME";

    /**
     * Intent param: long
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev781143.app1014554.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Action: load playlist from disk.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Action: expand the current playlist from resource arrays.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Action: save the current playlist to disk.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Action: cancel the running operation.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Utility function to create an Intent that when handled by onHandleIntent will load a
	 * playlist file.
	 * 
	 * @param context
	 *            the context from which this will be dispatched.
	 * @param filename
	 *            the name of the playlist file.
	 * @return the Intent
	 */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio574599_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means the file's age is never checked. The one-day default in
		// onHandleIntent applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load a playlist from file.
	 * 
	 * @param filename
	 *            the name of the playlist file.
	 * @param maxAgeMillis
	 *            if positive, and the file is older than this many milliseconds, do not load the
	 *            playlist, and instead set its status to "stale". Set to 0 if the age of the file
	 *            should not be a factor in whether the playlist is loaded. (long)
	 * @return the playlist, or null if a problem occurred.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		this.fileTask = new Playlist.PlaylistLoader();

		if (this.fileTask != null) {
			try {
				// set the current time so we can tell if the file is too old
				long now = System.currentTimeMillis();

				// load the playlist file
				this.fileTask.load(this, filename);
				// A loader that was stopped during the read returns null here without changing the
				// status, so the caller still sees LOADING unless it detects a cancel.
				if (this.fileTask.isCancelled() || this.fileTask.isFinished())
				{
					// if the task has been stopped, return
					return playlist;
				}
	
				// A negative age (a file time later than now) also counts as stale. For example,
				// with maxAge 86,400,000 and a file 25 hours old, age is 90,000,000, so the file
				// is marked STALE and nothing is parsed.
				long age = now - this.fileTask.lastModified;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					// load and parse the playlist file
					playlist = this.fileTask.parse(this);
					setStatus(PlaylistStatus.FRESH);
				}

			} catch (FileNotFoundException ex) {
				// This must stay ahead of the IOException catch, because FileNotFoundException is
				// a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

	private static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	// common EXTRA strings used by this class
	private static final String EXTRA_PREFIX = "com.mivorio.dev781143.app1014554."
			+ "PlaylistManager.extra.";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String SHARED_PREFS_NAME = "com.mivorio.dev781143.app1014554.Audio574599.PlaylistManager";

	private static final String SHARED_PREFS_STATUS = "STATUS";

	/**
	 * Default maximum age of a playlist file, in milliseconds.
	 */
	static final long DEFAULT_STALE_FILE_AGE_MS = 24 * 3600 * 1000;

	/**
	 * Current status of this instance. Volatile so that it will be updated from
	 * one thread as soon as it is written from another.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Current playlist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Task that loads or saves the playlist file.
	 */
	private volatile Playlist.PlaylistLoader fileTask;

	/**
	 * Task that expands the playlist.
	 */
	private volatile Playlist.PlaylistExpander expandTask;

	// set when a CANCEL intent has been received
	// volatile to ensure thread changes are published from one thread to all
	// other threads.
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	/**
	 * The class's simple name is passed to IntentService as the worker thread's name.
	 */
	public Audio574599_PlaylistManager() {
		super(Audio574599_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Return true if this handler is in the process of expanding a playlist.
	 * 
	 * @param wrapper
	 *            the current ContextWrapper.
	 * @return boolean
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return a reference to the current Playlist.
	 * 
	 * @return a Playlist or null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Return true if this handler is in the process of loading or expanding a
	 * playlist.
	 * 
	 * @param wrapper
	 *            the current ContextWrapper.
	 * @return boolean
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return true if this handler is in the process of saving or expanding a
	 * playlist.
	 * 
	 * @param wrapper
	 *            the current ContextWrapper.
	 * @return boolean
	 */
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get the status stored in SharedPreferences.
	 * 
	 * @param wrapper
	 *            the current ContextWrapper.
	 * @return PlaylistStatus status
	 */
	private static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(
				SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFS_STATUS)) {
			// valueOf throws if the stored text is not a constant name. Only setStatus writes this
			// key, and it stores name().
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sets up the broadcaster used to report results within the app.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// used for signalling within the app
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running, so destroying the service does not cut a save
		// short.
		if (this.status != PlaylistStatus.SAVING && this.fileTask != null
				&& (this.fileTask.isRunning() || this.fileTask.isPending())) {
			// cancel a loader that is still busy
			this.fileTask.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
		}
		if (this.expandTask != null
				&& (this.expandTask.isFinished() || this.expandTask.isRunning())) {
			this.expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, files older than one day (24*3600*1000 = 86,400,000 ms)
				// are treated as stale.
				long maxAgeMillisecs = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								DEFAULT_STALE_FILE_AGE_MS);
				if (filename != null && !"".equals(filename)) {
					// attempt to load the playlist
					Playlist playlist = this.loadPlaylist(filename,
							maxAgeMillisecs);
					// Cancellation is checked after loading finishes and takes precedence, so even
					// a successfully parsed playlist is reported as CANCELLED_LOADING.
					if (this.cancelled
							|| (this.fileTask != null && this.fileTask
									.isCancelled())
							|| (this.expandTask != null && this.expandTask
									.isCancelled())) {
						// loading has been cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// the playlist has been loaded - notify the listeners
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast, so receivers that
								// call getCurrentPlaylist get the new one.
								currentPlaylist = playlist;
								// Only a load that was not cancelled reaches AudioService.
								AudioService.onPlaylistLoaded(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME,
										filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								this.broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING if the loader stopped early.
							broadcastIntent.putExtra(EXTRA_STATUS,
									this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding works on currentPlaylist, so a load or setCurrentPlaylist must come
				// first. If it is null, ERROR_EXPANDING is reported with no id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Each of the four array ids defaults to 0 when absent, and getStringArray
					// rejects 0 with Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent
							.getStringExtra(Audio574599_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											Audio574599_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
											false);

					Playlist expanded = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources res = getResources();
						if (playlist != null && res != null) {
							this.expandTask = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);
							if (this.expandTask != null) {
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);

								this.expandTask.artist = playlist.artist;
								this.expandTask.genre = playlist.genre;
								this.expandTask.album = playlist.album;
								this.expandTask.artwork = playlist.artwork;

								expanded = this.expandTask.expandItems(files,
										titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel discards the expanded result even when one was built.
					if (this.expandTask != null && this.expandTask.isCancelled()) {
						// expanding the playlist has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);

						// store and publish the resulting playlist
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// and before any save.
							currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									expanded.id);
							this.broadcaster.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves currentPlaylist. If it is null, or the filename is null or empty, only
				// ERROR_SAVING is reported.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// CANCEL intents are handled in onStartCommand(), there is
				// nothing left to do here
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Nothing in this class resets the flag, so it stays set for the rest of this
				// instance's life.
				this.cancelled = true;
				if (this.fileTask != null) {
					this.fileTask.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}
				if (this.expandTask != null) {
					this.expandTask.cancel();
				}

				// stop the service
				stopSelf();
			}
		}

		// The CANCEL intent is still passed on and queued. onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			this.fileTask = new Playlist.PlaylistLoader(playlist);
			if (this.fileTask != null) {
				try {
					// SAVED is set only if save returns without throwing.
					this.fileTask.save(this, filename);
					// if we have gotten this far, the playlist was saved
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Set the current status of this instance.<br />
	 * Also saves its status to SharedPreferences so it can be read by
	 * getStatus().
	 * 
	 * @param newStatus
	 *            the status of this playlist instance. (PlaylistStatus)
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is written before anything else, so broadcastError reads the new value.
		this.status = newStatus;

		SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_STATUS, newStatus.name());
				// commit writes synchronously, so the value is stored before setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast a message indicating that a problem was encountered while
	 * loading/expanding/saving the playlist.
	 * 
	 * @param filename
	 *            the name of the playlist file, if any (String)
	 * @param playlistId
	 *            the playlist id, if any (String)
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers use the status to tell which step failed and how.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(broadcastIntent);
	}

}
