/*
 * Runs AudioService under Robolectric by handing it start intents the way the system would, then
 * checks its state through its getters and through the local broadcasts it sends.
 * ShadowMediaPlayer supplies the media: setUp registers a duration for each source, and moving the
 * main looper's clock moves playback on, so track ends, errors and positions happen at chosen
 * milliseconds. Before each test a bound AudioCacheService and a receiver that records every
 * broadcast are set up, and states() and broadcast() read what that receiver caught. Tests rebuild
 * or reuse the playlist field, and play() hands it to the service before each start.
 */
package com.mivorio.dev781143.app1014554;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Drives AudioService with the intents the screen sends it. The media data comes from
 * ShadowMediaPlayer: each asset is known by its place in the APK, as a device reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by the service's action, broadcast and extra names; its trailing dot is part
     * of every name built from it.
     */
    private static final String PACKAGE = "com.mivorio.dev781143.app1014554.";
    /**
     * These loopback URLs serve as keys for media info registered with ShadowMediaPlayer, which
     * gives the durations the service sees.
     */
    private static final String LIVE = "http://127.0.0.1:8000/live";
    private static final String REMOTE = "http://127.0.0.1:8001/track_3.wav";
    private static final String STREAMED = "http://127.0.0.1:1/streamed.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver caught, in arrival order; states() empties it, broadcast() does
     * not.
     */
    private final List<Intent> received = new ArrayList<>();
    private ServiceController<AudioCacheService> cacheController;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Raised before each use, so every startCommand gets a new start id counting up from 1.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Descriptor sources are keyed only by their start offset, so the key addAsset registers
        // matches the one built when the service opens the same asset, whatever descriptor it
        // gets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        // Durations in milliseconds, 50 for track one and 100 for track two, the numbers the
        // timing asserts rely on.
        addAsset("Audio574599/track_1.wav", 50);
        addAsset("Audio574599/track_2.wav", 100);
        // Both URL sources last an hour, so no test reaches their end unless it idles the full
        // 3600000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(3600000, 0));

        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        // Registering the cache service's binder makes a bindService call with this intent reach
        // this very instance, so a test can seed its cache and the audio service sees it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), cacheController.get().onBind(cacheIntent));
        // The audio service is created but not started; each send() starts it with a command.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();

        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PACKAGE + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        // The four arrays give each track's file, title, description and type in matching order;
        // as the tests assert, index 0 is Track one, 1 Track two and 2 the Live stream.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).fromResources(app,
                R.array.Audio574599_track_files, R.array.Audio574599_track_titles,
                R.array.Audio574599_track_descriptions, R.array.Audio574599_track_types);
        // The load test expects this id back after the playlist's round trip through the manager.
        expander.id = "Audio574599";
        playlist = expander.build();
        // Runs whatever creating the services posted, so it is done before any test step.
        idle();
    }

    @After
    public void tearDown() {
        controller.destroy();
        // Undoes the descriptor transform from setUp so it does not carry into other tests.
        DataSource.reset();
    }

    /**
     * Registers the asset at its offset and length inside the APK; with the transform from setUp
     * that key becomes apk@ plus the offset, and the try closes the descriptor afterwards.
     */
    private void addAsset(String path, int duration) throws Exception {
        try (AssetFileDescriptor descriptor = app.getAssets().openFd(path)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength()), new ShadowMediaPlayer.MediaInfo(duration, 0));
        }
    }

    /**
     * Runs every task due now on the main looper without moving its clock.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock forward, running tasks as they fall due, which is how playback
     * time passes for the shadow player.
     */
    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A negative trackIndex leaves out the TRACK_INDEX extra, as pause, stop, next and previous
     * are sent here with -1.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(PACKAGE + "extra.TRACK_INDEX", trackIndex);
        }
        // Idling after the start lets the prepare and the broadcasts the command posts finish
        // before the caller asserts.
        controller.withIntent(intent).startCommand(0, ++startId);
        idle();
    }

    private void play(int trackIndex) {
        // Set before each play because tests swap the playlist field, so the start uses whichever
        // list the test now holds.
        service.setPlaylist(playlist);
        send(service.getPlayAction(), trackIndex);
    }

    /**
     * The STATE extras of the STATE_CHANGED broadcasts received since the last call.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            if ((PACKAGE + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(PACKAGE + "extra.STATE"));
            }
        }
        // Clearing here makes consecutive calls return separate runs, which the repeat test uses
        // to drop the states of the first start.
        received.clear();
        return states;
    }

    /**
     * Returns the first match and leaves the list as is, so a test clears received when an earlier
     * broadcast of the same name could be found; null if none.
     */
    private Intent broadcast(String name) {
        for (Intent intent : received) {
            if ((PACKAGE + "broadcast." + name).equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void playPreparesThenPlaysTheTrack() {
        // Track two is index 1, registered at 100 ms; as a local asset it is not streamed.
        play(1);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Track two", service.getTitle());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(100, service.getDuration());
        assertFalse(service.isStreaming());
        // Forty ms of looper time moves the shadow player's position from 0 to 40.
        idleFor(40);
        assertEquals(40, service.getPosition());
    }

    @Test
    public void pausePlayAgainAndStop() {
        play(0);
        idleFor(20);
        send(service.getPauseAction(), -1);
        // Twenty ms played and twenty more paused leave the position at 20; ten more after
        // resuming make 30.
        idleFor(20);
        assertEquals(20, service.getPosition());
        // Playing the paused track resumes it where it was.
        play(0);
        idleFor(10);
        assertEquals(30, service.getPosition());
        // Stopping drops the track, so the position reads -1, and the playlist's own state becomes
        // Stopped too.
        send(service.getStopAction(), -1);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void nextAndPreviousFollowThePlayOrder() {
        // In list order the third next reaches index 3, the last track, and the fourth finds
        // nothing after it.
        play(0);
        send(service.getNextAction(), -1);
        assertEquals("Track two", service.getCurrentItem().title);
        send(service.getNextAction(), -1);
        // Index 2 is the live stream, played from its URL.
        assertTrue(service.isStreaming());
        send(service.getNextAction(), -1);
        // Past the last track with repeat off, next stays put.
        send(service.getNextAction(), -1);
        assertEquals(3, playlist.getCurrentIndex());
        send(service.getPrevAction(), -1);
        assertEquals("Live stream", service.getCurrentItem().title);

        // In shuffle, with every track repeated, ten nexts visit the ten tracks once each in an
        // order that is not the list's.
        String[] urls = new String[10];
        for (int index = 0; index < urls.length; ++index) {
            urls[index] = "http://127.0.0.1:1/" + index + ".mp3";
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(urls[index]), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // The URLs double as titles and descriptions; being distinct, each lets indexOfUri map a
        // played item back to its list index.
        playlist = new Playlist.PlaylistExpander("ten", "Ten").expandItems(urls, urls, urls,
                Collections.nCopies(10, "remote").toArray(new String[0])).build();
        playlist.mode = Playlist.PlaylistMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffle();
        play(0);
        List<Integer> visited = new ArrayList<>();
        // With ALL_TRACKS, ten nexts wrap round the whole order, so the ten items visited are all
        // ten tracks.
        for (int count = 0; count < 10; ++count) {
            send(service.getNextAction(), -1);
            visited.add(playlist.indexOfUri(service.getCurrentItem().url));
        }
        assertEquals(10, new HashSet<>(visited).size());
        // The list order seen from index 0 would be 1 through 9 and then 0; any other sequence
        // shows the shuffled order was followed.
        assertFalse(visited.equals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 0)));
        // Previous after ten nexts returns to the ninth item visited; getCurrentIndex gives its
        // list index, the same kind of number visited holds.
        send(service.getPrevAction(), -1);
        assertEquals(visited.get(8), Integer.valueOf(playlist.getCurrentIndex()));
    }

    @Test
    public void repeatModesDecideWhatFollowsATracksEnd() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(0);
        // Discarding the first Preparing and Playing means the pair seen after 50 ms, track one's
        // length, comes from the restart at its end, which keeps index 0.
        states();
        idleFor(50);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(0, playlist.getCurrentIndex());
        // Next still moves on while repeating one track.
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Index 3 runs an hour; idling that long reaches its end, and with ALL_TRACKS playback
        // wraps to Track one.
        play(3);
        idleFor(3600000);
        assertEquals("Track one", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(3);
        states();
        idleFor(3600000);
        // With repeat off, the last track's end stops playback and nothing new is prepared.
        assertEquals(List.of("Stopped"), states());
    }

    @Test
    public void seekToReportsTheNewPosition() {
        play(1);
        // 70 ms lies inside track two's 100; idling lets the seek's completion and its broadcast
        // run.
        service.seekTo(70);
        idle();
        assertEquals(70, broadcast("POSITION_CHANGED").getIntExtra(PACKAGE + "extra.SEEK_POSITION", -1));
        assertEquals(70, service.getPosition());
    }

    @Test
    public void aTrackThatCannotPlayReportsAnError() {
        // The stream fails once started, as a dropped connection does.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(3600000, 0);
        // The error fires 10 ms into playback, which idleFor(10) reaches; registering LIVE again
        // replaces the hour-long info from setUp.
        failing.scheduleErrorAtOffset(10, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), failing);
        play(2);
        idleFor(10);
        // The message carries the failed item's title, Live stream at index 2.
        assertEquals("Unable to play Live stream", broadcast("ERROR").getStringExtra(PACKAGE + "extra.ERROR_MESSAGE"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        // A local track whose file is not in the assets.
        received.clear();
        // Typed local, the path is looked up in the assets, where it is absent.
        playlist = new Playlist.PlaylistExpander("other", "Other").expandItems(new String[]{"Audio574599/none.wav"},
                new String[]{"Lost"}, new String[]{""}, new String[]{"local"}).build();
        play(0);
        assertEquals("Unable to play Lost", broadcast("ERROR").getStringExtra(PACKAGE + "extra.ERROR_MESSAGE"));
        // Unlike the stream failure, this case leaves the service with no current item.
        assertNull(service.getCurrentItem());
    }

    @Test
    public void aCachedTrackPlaysFromItsFile() throws Exception {
        String cachedUrl = "http://127.0.0.1:1/cached.mp3";
        AudioCacheService cache = cacheController.get();
        // Seeds the bound cache with a file name, a downloaded mark and an empty file for the URL;
        // the file's 200 ms against the stream's 300 shows which source the service played.
        cache.cacheMap.setFileName(cachedUrl, cache.cacheMap.createFileName(cachedUrl));
        cache.setItemDownloaded(cachedUrl, true);
        File file = new File(cache.getCachePath(cachedUrl));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAMED), new ShadowMediaPlayer.MediaInfo(300, 0));
        playlist = new Playlist.PlaylistExpander("remote", "Remote").expandItems(
                new String[]{cachedUrl, STREAMED}, new String[]{"Cached", "Not cached"},
                new String[]{"", ""}, new String[]{"remote", "remote"}).build();

        // Item 0 plays from the cache file, so 200 ms and not streamed; item 1 has no cache entry
        // and streams at 300 ms.
        play(0);
        assertEquals(200, service.getDuration());
        assertFalse(service.isStreaming());
        play(1);
        assertEquals(300, service.getDuration());
        assertTrue(service.isStreaming());
    }

    @Test
    public void playWithALoadIntentLoadsThePlaylistThroughItsManager() throws Exception {
        // The saved JSON is what the manager's load intent names.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio574599_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(PACKAGE + "extra.TRACK_INDEX", 1);
        play.putExtra(PACKAGE + "extra.PLAYLIST_ID", "Audio574599");
        play.putExtra(PACKAGE + "extra.PLAYLIST_MANAGER_PREFIX", Audio574599_PlaylistManager.getActionPrefix());
        play.putExtra(PACKAGE + "extra.TITLE", "Track two");
        // The service is handed a PendingIntent for the manager's load instead of a playlist, so
        // it has to go through the manager to get one.
        play.putExtra(PACKAGE + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio574599_PlaylistManager.createLoadIntent(app, "Audio574599_playlist.json"),
                PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, ++startId);
        // Right after the start the playlist is still null, so the load does not finish within the
        // command.
        assertNull(service.getPlaylist());

        // Run the manager's LOAD the way the system starts it.
        Intent load;
        // Pops recorded service starts until the manager's appears; any others are skipped.
        do {
            load = shadowOf(app).getNextStartedService();
        } while (!load.getComponent().getClassName().endsWith("Audio574599_PlaylistManager"));
        // Robolectric records the start without running it, so the test builds and starts the
        // manager with that same intent.
        ServiceController<Audio574599_PlaylistManager> manager =
                Robolectric.buildService(Audio574599_PlaylistManager.class, load).create().startCommand(0, 1);
        // Polls in real time for up to ten seconds, running the main looper between 5 ms sleeps,
        // until the service plays; a timeout shows up as failed asserts below.
        long end = System.currentTimeMillis() + 10000;
        while (!service.isPlaying() && (System.currentTimeMillis() < end)) {
            Thread.sleep(5);
            idle();
        }
        manager.destroy();

        assertEquals("Audio574599", service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Track two", service.getCurrentItem().title);
        assertEquals(100, service.getDuration());
    }
}
