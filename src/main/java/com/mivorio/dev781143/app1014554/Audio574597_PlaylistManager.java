/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, one intent at a time,
 * driven by the LOAD, EXPAND and SAVE actions. CANCEL is caught in onStartCommand on the main
 * thread, so it can flag work already running. The last loaded or expanded playlist sits in a
 * static field, so EXPAND and SAVE act on whatever LOAD or setCurrentPlaylist left there. Each
 * step records a PlaylistStatus in a volatile field and in private SharedPreferences, which the
 * static helpers read from any context. Results go out as local broadcasts that carry the
 * filename, the playlist id or the status name.
 */
package com.mivorio.dev781143.app1014554;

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

public class Audio574597_PlaylistManager extends IntentService {

    /**
     * Created in onCreate and used for every broadcast; the service lifecycle calls onCreate
     * before any onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by CANCEL and read on the worker thread. It is only ever set to
     * true here, so later LOAD and EXPAND intents handled by the same instance report
     * cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Being static, it is shared by all instances and outlives a destroyed service for as long as
     * the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Holds the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED extra
     * read it.
     */
    private volatile PlaylistStatus status;

    public Audio574597_PlaylistManager() {
        super("Audio574597_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit LOAD intent addressed to this service.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.mivorio.dev781143.app1014554.Audio574597.PlaylistManager.action.LOAD", null, context, Audio574597_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev781143.app1014554.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the staleness check in loadPlaylist, so this intent loads the
        // file regardless of age.
        intent.putExtra("com.mivorio.dev781143.app1014554.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    /**
     * Returns a parsed playlist only when the loader, after load, is neither cancelled nor
     * finished and the age check passes; otherwise it returns null. It sets FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING. When the loader reports cancelled or finished, the status stays
     * LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // The loader is stored in the field, so CANCEL and onDestroy can mark it cancelled while
        // load runs.
        this.playlistLoader = new Playlist.PlaylistLoader();

        if (this.playlistLoader != null) {
            try {
                // The time is taken before load, so the time spent loading is not counted toward
                // the file's age.
                final long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.isFinished()) {
                    // Age is now minus lastModified, and a negative age (a timestamp in the
                    // future) also counts as stale. Example: maxAgeMillis = 86,400,000 and a file
                    // modified 25 h ago give age = 90,000,000, which is STALE.
                    final long age = now - this.playlistLoader.lastModified;
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.playlistLoader.parse(this);
                    this.setStatus(PlaylistStatus.FRESH);
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                // This catch must follow the FileNotFoundException one, because that class is a
                // subclass of IOException.
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the common prefix of this service's action and broadcast strings.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev781143.app1014554.Audio574597.PlaylistManager.";
    }

    /**
     * Lets other code seed the playlist that EXPAND and SAVE work on without a LOAD.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio574597_PlaylistManager.currentPlaylist = currentPlaylist;
    }


    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * ERROR broadcast. Success sets SAVED and sends PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.mivorio.dev781143.app1014554.Audio574597.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev781143.app1014554.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so a reader calling getStatus right after this sees the new
        // value. The status is written on every change.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev781143.app1014554.Audio574597.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // The status is stored by enum name, so getStatus can restore it with valueOf.
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR action with the current status name, so receivers can tell which step
     * failed; the filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1014554.Audio574597.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1014554.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev781143.app1014554.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev781143.app1014554.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status, not the field, so any ContextWrapper can query it.
     * A status left from an earlier run is returned until it is overwritten.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return Audio574597_PlaylistManager.currentPlaylist;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as saving here, as it also does in isLoading.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev781143.app1014554.Audio574597.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant name.
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless the status is SAVING, so an
        // in-progress save is left to continue.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
            this.playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isFinished())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService can deliver a null intent, and it is ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.mivorio.dev781143.app1014554.Audio574597.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is set before any checks, so isLoading is true for the whole load.
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev781143.app1014554.PlaylistManager.extra.FILENAME");
            // One day is the default maximum age when the extra is absent; createLoadIntent passes
            // 0.
            final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev781143.app1014554.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {

                this.setStatus(PlaylistStatus.ERROR_LOADING);

                this.broadcastError(filename, null);
                return;
            }

            final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

            // Cancellation is checked after loading and takes priority, so even a successfully
            // parsed playlist is dropped.
            if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev781143.app1014554.Audio574597.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is replaced before the broadcast, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    Audio574597_PlaylistManager.currentPlaylist = playlist;
                    // Only a load that was not cancelled reaches AudioService.
                    AudioService.onPlaylistLoaded(playlist);
                    broadcastIntent.putExtra("com.mivorio.dev781143.app1014554.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.mivorio.dev781143.app1014554.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }

            // This is reached when loadPlaylist returned null. The status extra tells receivers
            // why, such as STALE, NOT_FOUND or ERROR_LOADING.
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev781143.app1014554.Audio574597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev781143.app1014554.PlaylistManager.extra.STATUS", this.status.name());
            broadcastIntent.putExtra("com.mivorio.dev781143.app1014554.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(broadcastIntent);
            return;
        }
        if ("com.mivorio.dev781143.app1014554.Audio574597.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            final Playlist currentPlaylist = Audio574597_PlaylistManager.currentPlaylist;
            // EXPAND needs a current playlist from an earlier LOAD or setCurrentPlaylist.
            if (currentPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            final String playlistId = currentPlaylist.id;
            // These four resource ids name parallel string arrays that the intent must supply.
            // getStringArray throws Resources.NotFoundException for an unknown id such as the
            // default of 0.
            final int filesResId = intent.getIntExtra("com.mivorio.dev781143.app1014554.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.mivorio.dev781143.app1014554.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.mivorio.dev781143.app1014554.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev781143.app1014554.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.mivorio.dev781143.app1014554.PlaylistManager.extra.FILENAME");

            // A null filename passes this check, because "".equals(null) is false; savePlaylist
            // then rejects it and reports ERROR_SAVING.
            final boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra("com.mivorio.dev781143.app1014554.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist expanded = null;
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, currentPlaylist.id);
                return;
            }
            else if (currentPlaylist != null) {
                final Resources resources = this.getResources();
                if (resources != null) {
                    // The expander takes the current playlist's id, title, artist, album, genre
                    // and artwork, so the expanded playlist keeps that metadata, and its items
                    // come from the resource arrays.
                    this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    if (this.playlistExpander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        final Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
                        playlistExpander.artist = currentPlaylist.artist;
                        playlistExpander.album = currentPlaylist.album;
                        playlistExpander.genre = currentPlaylist.genre;
                        playlistExpander.artwork = currentPlaylist.artwork;
                        expanded = playlistExpander.expandItems(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A CANCEL that arrives during expansion is detected here, after the work is done, and
            // the result is discarded.
            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                // The order is: status EXPANDED, notify AudioService, replace the static playlist,
                // broadcast, then optionally save. Saving moves the status on to SAVED or
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist. currentPlaylist is replaced by it just
                // below.
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev781143.app1014554.Audio574597.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio574597_PlaylistManager.currentPlaylist = expanded;
                    broadcastIntent.putExtra("com.mivorio.dev781143.app1014554.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding) {
                    this.savePlaylist(expanded, filename);
                }
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
            return;
        }
        if ("com.mivorio.dev781143.app1014554.Audio574597.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // SAVE writes whatever playlist is current at the moment the intent is handled, which
            // may be one from a later EXPAND.
            this.savePlaylist(Audio574597_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev781143.app1014554.PlaylistManager.extra.FILENAME"));
            return;
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1014554.Audio574597.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
