/*
 * Runs playlist loading, expanding and saving on one background worker thread and reports each
 * outcome as a local broadcast. Requests arrive as intents whose action selects a branch of
 * onHandleIntent, while a cancel request is acted on at once in onStartCommand by flagging the
 * loader and expander that the worker is using. Each step's status is stored as a PlaylistStatus
 * name in private shared preferences, so the static query helpers can read it from any context,
 * and is also kept in a field for broadcast extras. The loaded or expanded playlist lives in a
 * static field, which the expand and save actions read, so they depend on an earlier successful
 * load.
 */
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

public class Audio574602_PlaylistManager extends IntentService {
    /**
     * These actions choose the onHandleIntent branch; the cancel action is handled in
     * onStartCommand instead.
     */
    static final String ACTION_LOAD = "com.mivorio.dev781143.app1014554.Audio574602.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev781143.app1014554.Audio574602.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev781143.app1014554.Audio574602.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev781143.app1014554.Audio574602.PlaylistManager.action.CANCEL";

    /**
     * Result actions are sent through LocalBroadcastManager, so only receivers registered with
     * that manager in this process get them, and each carries the default category.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev781143.app1014554.Audio574602.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev781143.app1014554.Audio574602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev781143.app1014554.Audio574602.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev781143.app1014554.Audio574602.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev781143.app1014554.Audio574602.PlaylistManager.broadcast.ERROR";

    /**
     * Keys shared by request intents and result broadcasts; absent resource id extras are read as
     * 0.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev781143.app1014554.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev781143.app1014554.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev781143.app1014554.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev781143.app1014554.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev781143.app1014554.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev781143.app1014554.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev781143.app1014554.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev781143.app1014554.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev781143.app1014554.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the preferences file and the key under which the current status name is persisted.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev781143.app1014554.Audio574602.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * 86400000 ms is 24 hours; it applies only when a load intent has no max-age extra, and
     * createLoadIntent always supplies 0 instead.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last status passed to setStatus; broadcastError and the not-loaded broadcast
	 * copy its name into their extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Replaced by the worker thread and read by onStartCommand and onDestroy on the main thread,
     * so both are volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so the playlist outlives this service instance, which stops once its queue is empty.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns the common prefix of the action and broadcast names; the extra keys do not share it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev781143.app1014554.Audio574602.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio574602_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * The name is given to the worker thread.
     */
    public Audio574602_PlaylistManager() {
        super("Audio574602_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is parsed whatever
     * its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio574602_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist or null, setting FRESH, STALE, NOT_FOUND or ERROR_LOADING along
     * the way; the current time is taken before loading so age is measured from the start of the
     * load.
     */
    private Playlist loadPlaylist(String inputFile, long maxAge) {
    	long now, age;
    	Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return playlist;
		}
    	try {
       		now = java.lang.System.currentTimeMillis();
			playlistLoader.load(this, inputFile);
	        // A cancelled or already finished load returns null without setting a status, so
	        // the caller's status stays LOADING.
	        if (playlistLoader.isCancelled()) {
	        	return playlist;
	        }
	        if (playlistLoader.isFinished()) {
	        	return playlist;
	        }
            age = now - playlistLoader.lastModified;
        	// For example, with maxAge 86400000 and a file modified 90000000 ms before now, age
        	// exceeds maxAge and the result is STALE with null; a modification time in the future
        	// gives a negative age and is also stale.
        	if (maxAge > 0 && (age < 0 || age > maxAge)) {
	        	setStatus(PlaylistStatus.STALE);
        		return null;
        	} else {
				playlist = playlistLoader.parse(this);
	        	setStatus(PlaylistStatus.FRESH);
	        }
    	} catch (FileNotFoundException e) {
    		// FileNotFoundException is a subclass of IOException, so its catch must come first to
    		// be reachable.
    		setStatus(PlaylistStatus.NOT_FOUND);
    	} catch (IOException e) {
    		e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
    	}
    	return playlist;
    }

    /**
     * These helpers read the persisted status, so they report the last status written even after
     * the service has stopped; EXPANDING counts as both loading and saving.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
    	return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper wrapper) {
    	PlaylistStatus status = getStatus(wrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
    	PlaylistStatus status = getStatus(wrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise wraps the
     * playlist in a loader, writes it and broadcasts SAVED with the filename, or an error on
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String outputFile) {
		if (playlist == null || outputFile == null || "".equals(outputFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFile, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
        Intent intent;
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
    	try {
			playlistLoader.save(this, outputFile);
	        setStatus(PlaylistStatus.SAVED);
	        intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_SAVED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra(EXTRA_FILENAME, outputFile);
			broadcaster.sendBroadcast(intent);
    	} catch (IOException e) {
	        e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFile, null);
		}
	}

    /**
     * Returns UNKNOWN when the key is absent; a stored string that is not a constant name makes
     * valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus getStatus(ContextWrapper wrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
    	
    	return status;
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
        SharedPreferences.Editor prefsEditor;
		this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
	        prefsEditor = prefs.edit();
	        if (prefsEditor != null) {
	        	prefsEditor.putString(PREF_STATUS,  status.name());
	        	prefsEditor.commit();
	        }
        }
	}	

	/**
	 * The status extra comes from the field, so callers set the status before calling this, as
	 * each caller here does.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcaster.sendBroadcast(intent);
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before onStartCommand or onHandleIntent can use it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone; otherwise a loader still running or pending is
        // marked cancelled so its load stops.
        if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}
		    }
        }
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isFinished()) {
				playlistExpander.cancel();
			}
		}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            final Resources resources;
            
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the 24-hour default limit applies.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
                	return;
                } else {
					Playlist playlist = loadPlaylist(filename, maxAge);
		            // Cancellation is checked after the load returns: the service flag, a
		            // cancelled loader or a cancelled expander from an earlier expand each end the
		            // request with CANCELLED_LOADING and an error broadcast.
		            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())) {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename, null);
                		return;
                	} else if (playlistExpander != null && playlistExpander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename, null);
                		return;
		            }
                	if (playlist != null) {
	                    if (playlist != null) {
	                    	Intent broadcastIntent = new Intent();
	                    	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Assigned before the broadcast so receivers calling getCurrentPlaylist
	                        // see the new playlist.
	                        currentPlaylist = playlist;
	                        // AudioService is told about the new playlist before receivers get the
	                        // broadcast.
	                        AudioService.onPlaylistLoaded(playlist);
	                    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            			broadcaster.sendBroadcast(broadcastIntent);
	                    }
                    } else {
                    	Intent broadcastIntent = new Intent();
                    	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	// Carries the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
                    	// load stopped early.
                    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            			broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
		        setStatus(PlaylistStatus.EXPANDING);
                // The expand works on a snapshot of the shared playlist, taken once here.
                Playlist playlistLoaded = currentPlaylist;
                if (playlistLoaded == null) {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
	                return;
                }
                String playlistId = playlistLoaded.id;
                // A missing resource id stays 0, which getStringArray rejects with
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off here; a null filename with the flag set
                // still reaches savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
				if (cancelled) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistLoaded.id);
					return;
                } else if (playlistLoaded == null) {
                } else if ((resources = getResources()) != null) {
                	// The expander takes its id, title, artist, genre, album and artwork from the
                	// playlist that is currently loaded.
                	playlistExpander = new Playlist.PlaylistExpander(playlistLoaded.id, playlistLoaded.title);
                	if (playlistExpander != null) {
                		playlistExpander.artist = playlistLoaded.artist;
                		playlistExpander.genre = playlistLoaded.genre;
                		playlistExpander.album = playlistLoaded.album;
                		playlistExpander.artwork = playlistLoaded.artwork;
                		playlist = playlistExpander.expandItems(
        					resources.getStringArray(filesResId), 
        					resources.getStringArray(titlesResId), 
        					resources.getStringArray(descriptionsResId), 
        					resources.getStringArray(trackTypesResId)
        					).build();
                	}
                }
                // Cancellation is tested first, so a cancelled expander wins even when build
                // returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlistId);
	            } else if (playlist != null) {
		            setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist, before currentPlaylist is replaced
                    // below.
                    AudioService.onPlaylistExpanded(playlist);
	                if (playlist != null) {
                    	Intent broadcastIntent = new Intent();
                    	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            			broadcaster.sendBroadcast(broadcastIntent);
	                }
					// The save follows the expanded broadcast, so the status moves from EXPANDED
					// to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
                } else {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the shared playlist; a missing playlist or filename still ends in
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
                if (playlistLoader != null) {
                	playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
                if (playlistExpander != null) {
                	playlistExpander.cancel();
                }
                // stopSelf ends the service once the worker has no queued intents left.
                stopSelf();
            }
        }
        // The superclass queues every intent, a cancel included, which then reaches the empty
        // cancel branch of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
