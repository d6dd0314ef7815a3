/*
 * Plays the tracks of a Playlist through one MediaPlayer at a time, driven by command intents to
 * onStartCommand and by direct calls from bound clients. A PLAY for a playlist the service does
 * not hold goes through loadAndPlay, which waits for the manager's broadcast and then hands the
 * static loadedPlaylist to setPlaylist with autoStart set. prepare builds a fresh player from an
 * asset, a cached file or the url and prepares it asynchronously; onPrepared starts it,
 * onCompletion advances or stops, and failures go through fail. Each state change passes through
 * setState, which mirrors it into the playlist's playerState and broadcasts it. The cache service
 * is bound in onCreate and stays null until connected, so early tracks stream.
 */
package com.mivorio.dev781143.app1014554;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: a local track from the assets under the
 * playlist's folder, a track the cache holds from its cached file, any other from its address.
 * Commands arrive as intents, and every change is reported with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    /**
     * Sent by name in EXTRA_STATE and copied into the held playlist's playerState.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Command actions for onStartCommand; START only starts the service, and the other five map to
     * play, pause, stop, previous and next.
     */
    static final String ACTION_START = "com.mivorio.dev781143.app1014554.audio.action.START";
    static final String ACTION_PLAY = "com.mivorio.dev781143.app1014554.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev781143.app1014554.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev781143.app1014554.audio.action.STOP";
    static final String ACTION_PREV = "com.mivorio.dev781143.app1014554.audio.action.PREV";
    static final String ACTION_NEXT = "com.mivorio.dev781143.app1014554.audio.action.NEXT";

    /**
     * Keys read from command intents and written into broadcasts; PLAYER_TYPE holds a PlayerType
     * ordinal and STATE a PlaybackState name.
     */
    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev781143.app1014554.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev781143.app1014554.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev781143.app1014554.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev781143.app1014554.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = "com.mivorio.dev781143.app1014554.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev781143.app1014554.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.mivorio.dev781143.app1014554.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev781143.app1014554.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev781143.app1014554.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev781143.app1014554.extra.ERROR_MESSAGE";

    /**
     * Each of these local broadcasts carries CATEGORY_DEFAULT, so a receiver's IntentFilter must
     * list that category to match.
     */
    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev781143.app1014554.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev781143.app1014554.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev781143.app1014554.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev781143.app1014554.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev781143.app1014554.broadcast.ERROR";

    /**
     * The playlist managers' status extra.
     */
    private static final String MANAGER_EXTRA_STATUS = "com.mivorio.dev781143.app1014554.PlaylistManager.extra.STATUS";

    /**
     * The playlist a manager loaded last, handed over when its PLAYLIST_LOADED broadcast arrives.
     */
    private static volatile Playlist loadedPlaylist;

    /**
     * The track a PLAY without a valid TRACK_INDEX plays, and the one an auto-started playlist
     * begins with.
     */
    public int startTrack;
    /**
     * Consumed by setPlaylist, which clears it before calling play(startTrack), so it starts one
     * playlist only.
     */
    private boolean autoStart;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Assigned only through setState, so the held playlist and broadcast listeners see every
     * change.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set by prepare and cleared by releasePlayer, so it is null whenever no player exists.
     */
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * The track title from prepare, or the title given with a PLAY while its playlist loads.
     */
    private String nowPlayingText = "";
    /**
     * Replaced whenever a command carries PLAYER_TYPE; it is only echoed back in STATE_CHANGED.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one receiver waits for a load; loadAndPlay and onDestroy unregister it before
     * dropping it.
     */
    private BroadcastReceiver loadReceiver;
    /**
     * Null until the binding connects and after it drops; prepare then skips the cache and
     * streams.
     */
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            // The binder holds the service in a WeakReference, so get() may return null, leaving
            // the cache unused.
            cacheService = (AudioCacheService) binder.service.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Called by a playlist manager on its worker thread before it broadcasts PLAYLIST_LOADED.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        // Written on the manager's worker thread and read by the load receiver on the main thread;
        // volatile makes the write visible there.
        loadedPlaylist = playlist;
    }

    /**
     * Called by a playlist manager with the playlist it has rebuilt from its resources: it takes
     * the place of a loaded copy of that playlist, which is out of date.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        // One read of the field, so the test and the replacement work on the same playlist.
        Playlist loaded = loadedPlaylist;
        if ((loaded != null) && loaded.isSamePlaylist(playlist)) {
            loadedPlaylist = playlist;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // BIND_AUTO_CREATE creates the cache service if needed; cacheService arrives later in
        // onServiceConnected, so a track prepared before then streams.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder holding this service weakly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onDestroy() {
        // Without this a late PLAYLIST_LOADED could reach the destroyed service and start a
        // player.
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
        releasePlayer();
        // Pairs with the bindService in onCreate.
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
                // The extra is a PlayerType ordinal; a value outside 0 to values().length - 1
                // throws.
                playerType = PlayerType.values()[intent.getIntExtra(EXTRA_PLAYER_TYPE, 0)];
            }
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                // A playlist this service does not hold is loaded through its manager first.
                if ((loadIntent != null)
                        && ((playlist == null) || (playlistId == null) || !playlistId.equals(playlist.id))) {
                    // Held playlist with id "a": a PLAY with id "a" plays directly, while a null
                    // id or any other id loads again when a load intent is given.
                    loadAndPlay(loadIntent, playlistId,
                            intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                            intent.getIntExtra(EXTRA_TRACK_INDEX, -1),
                            intent.getStringExtra(EXTRA_TITLE));
                } else {
                    // -1 when no index is given; play then falls back to startTrack.
                    play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
                }
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREV.equals(action)) {
                if (playlist != null) {
                    // Null means there is no track to move to, and the current one is left as it
                    // is.
                    AudioItem item = playlist.previous();
                    if (item != null) {
                        prepare(item);
                    }
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    // MANUAL, unlike the TRACK_ENDED used in onCompletion, tells the playlist the
                    // user asked to skip.
                    AudioItem item = playlist.advance(Playlist.AdvanceReason.MANUAL);
                    if (item != null) {
                        prepare(item);
                    }
                }
            }
            // ACTION_START only starts the service.
        }
        // If the process is killed, the system does not recreate the service unless start intents
        // are pending.
        return START_NOT_STICKY;
    }

    /**
     * Public access to the package-private action strings for clients that hold the service.
     */
    public final String getPlayAction() {
        return ACTION_PLAY;
    }

    public final String getPauseAction() {
        return ACTION_PAUSE;
    }

    public final String getStopAction() {
        return ACTION_STOP;
    }

    public final String getPrevAction() {
        return ACTION_PREV;
    }

    public final String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * When set, the next playlist given to setPlaylist starts playing at startTrack.
     */
    public final void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public final Playlist getPlaylist() {
        return playlist;
    }

    public final void setPlaylist(Playlist playlist) {
        // The player is not stopped here, so a track of the previous playlist keeps playing.
        this.playlist = playlist;
        if (playlist != null) {
            // setState updates only the playlist held at that moment, so a new one is given the
            // current state here.
            playlist.playerState = state;
            if (autoStart) {
                // Cleared before play, so a later setPlaylist does not start on its own.
                autoStart = false;
                play(startTrack);
            }
        }
    }

    /**
     * The track being played, paused or prepared, or null.
     */
    public final AudioItem getCurrentItem() {
        return currentItem;
    }

    public final PlaybackState getPlaybackState() {
        return state;
    }

    public final boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public final boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public final boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /**
     * True when the current track comes from its address rather than from a file.
     */
    public final boolean isStreaming() {
        return streaming;
    }

    public final boolean hasTrack() {
        return (player != null) && (currentItem != null);
    }

    public final String getTitle() {
        return nowPlayingText;
    }

    /**
     * The position in milliseconds, or -1 when no track is playing or paused.
     */
    public final int getPosition() {
        // Playing and Paused are set only after prepare has created player, and stop sets Stopped
        // when it releases it, so the state check guards the call.
        return (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    /**
     * The duration in milliseconds, or -1 when no track is playing or paused.
     */
    public final int getDuration() {
        return (isPlaying() || isPaused()) ? player.getDuration() : -1;
    }

    /**
     * Seeks a playing or paused track. POSITION_CHANGED follows when the seek completes.
     */
    public final void seekTo(int position) {
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
        }
    }

    public final Playlist.RepeatMode getRepeatMode() {
        // OFF and SEQUENTIAL below are what clients see while no playlist is held.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public final void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public final Playlist.PlaylistMode getPlaylistMode() {
        return (playlist != null) ? playlist.mode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * Plays a track of the playlist, or startTrack for an index outside it. A paused track resumes
     * where it was only when the index names that same track.
     */
    private void play(int index) {
        // Without a playlist, fail stops any player and broadcasts ERROR.
        if (playlist == null) {
            fail(getString(R.string.no_track_to_play));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Index -1 with startTrack 2 plays track 2; if startTrack is also invalid, the check
            // below reports no track.
            index = startTrack;
        }
        // A paused track resumes only when the chosen item is the same track; otherwise a fresh
        // player starts it from the beginning.
        if (isPaused() && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        if (!playlist.isValidIndex(index)) {
            fail(getString(R.string.no_track_to_play));
            return;
        }
        // Set before prepare, which reports this index in TRACK_CHANGED.
        playlist.setCurrentIndex(index);
        prepare(playlist.getItem(index));
    }

    /**
     * Starts preparing a track; onPrepared starts playing it.
     */
    private void prepare(AudioItem item) {
        // The old player is released first, so only one exists; this also clears currentItem,
        // which is set again right after.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isLocalAsset()) {
                String folder = playlist.folder;
                // Folder "music" and url "a.mp3" give "music/a.mp3"; a null or empty folder leaves
                // the url as the asset path.
                String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + item.url : item.url;
                // openFd works only for assets stored uncompressed; it throws an IOException
                // otherwise, and the track fails.
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                // Offset and length pick the asset's bytes out of the package file.
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                // The player no longer needs the descriptor once setDataSource returns.
                descriptor.close();
                streaming = false;
            } else if (item.isCacheable() && (cacheService != null) && cacheService.hasCached(item.url)
                    && new File(cacheService.getCachePath(item.url)).exists()) {
                // Used only when the cache lists the url and the file still exists; a listed but
                // deleted file falls through to streaming.
                player.setDataSource(cacheService.getCachePath(item.url));
                streaming = false;
            } else {
                // streaming marks a track played from its url, as isStreaming reports.
                player.setDataSource(item.url);
                streaming = true;
            }
        } catch (IOException | IllegalArgumentException e) {
            // fail releases the new player and broadcasts ERROR; no TRACK_CHANGED is sent for the
            // failed track.
            fail(getString(R.string.unable_to_play_track, item.title));
            return;
        }
        nowPlayingText = item.title;
        // Broadcast order: STATE_CHANGED Preparing, TRACK_CHANGED with the playlist's current
        // index, then NOW_PLAYING_TEXT_CHANGED.
        setState(PlaybackState.Preparing);
        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        broadcastManager.sendBroadcast(intent);
        broadcastNowPlayingText();
        // Returns at once; onPrepared or onError follows, and the state stays Preparing until
        // then.
        player.prepareAsync();
    }

    private void pause() {
        // Pausing in any other state does nothing and sends no broadcast.
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even with no player, so neither describes a released track.
        currentItem = null;
        streaming = false;
    }

    /**
     * Waits for the manager's answer to the load request, then plays the track of the loaded
     * playlist.
     */
    private void loadAndPlay(PendingIntent loadIntent, final String playlistId, String prefix,
                             final int index, String title) {
        // A newer load replaces a pending one, whose answer is then never handled.
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        // Prefix "p." gives "p.broadcast.PLAYLIST_LOADED" and "p.broadcast.ERROR".
        final String loadedAction = prefix + "broadcast.PLAYLIST_LOADED";
        final String errorAction = prefix + "broadcast.ERROR";
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(MANAGER_EXTRA_STATUS);
                // Only a failed or cancelled load ends the wait; errors of the manager's other
                // jobs leave it waiting.
                if (errorAction.equals(intent.getAction())
                        && !PlaylistStatus.ERROR_LOADING.name().equals(status)
                        && !PlaylistStatus.CANCELLED_LOADING.name().equals(status)) {
                    return;
                }
                // Any other answer ends the wait, so the receiver removes itself.
                broadcastManager.unregisterReceiver(this);
                loadReceiver = null;
                Playlist loaded = loadedPlaylist;
                // PLAYLIST_NOT_LOADED, a loading ERROR, or a loaded playlist with another id all
                // fail; a null requested id accepts whichever playlist was loaded.
                if (loadedAction.equals(intent.getAction()) && (loaded != null)
                        && ((playlistId == null) || playlistId.equals(loaded.id))) {
                    // setPlaylist starts the requested index; with no TRACK_INDEX this is -1, and
                    // play, falling back to startTrack, still finds it invalid and reports no
                    // track.
                    startTrack = index;
                    autoStart = true;
                    setPlaylist(loaded);
                } else {
                    fail(getString(R.string.unable_to_load_playlist));
                }
            }
        };
        IntentFilter filter = new IntentFilter(loadedAction);
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(errorAction);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load intent is sent, so the answer finds the receiver in place.
        broadcastManager.registerReceiver(loadReceiver, filter);
        // A given title is shown at once while the playlist loads.
        if ((title != null) && (title.length() > 0)) {
            nowPlayingText = title;
            broadcastNowPlayingText();
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent means no answer will come, so the receiver is removed
            // here.
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
            fail(getString(R.string.unable_to_load_playlist));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Called once prepareAsync finishes, which is what moves Preparing to Playing.
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At a track's end the playlist picks the next one by its repeat and shuffle modes; when it
     * has none, playing stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With no playlist or no next track, playing stops.
        AudioItem next = (playlist != null) ? playlist.advance(Playlist.AdvanceReason.TRACK_ENDED) : null;
        if (next != null) {
            prepare(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.unable_to_play_track, (currentItem != null) ? currentItem.title : ""));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The position after the seek, in milliseconds.
        intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stops and reports the error.
     */
    private void fail(String message) {
        // stop comes first, so listeners get STATE_CHANGED Stopped before ERROR.
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(PlaybackState state) {
        this.state = state;
        // Keeps the held playlist's playerState in step with the service.
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, state.name());
        // Sent as the ordinal, the same form onStartCommand reads back.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }
}
