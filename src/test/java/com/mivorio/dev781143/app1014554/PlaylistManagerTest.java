/*
 * Runs the same scenarios against each of the three managers in MANAGERS. Each test starts a
 * manager's service with start, which also registers a receiver for that manager's five result
 * broadcasts, then queues action intents with send and takes results one at a time with next.
 * Results are read oldest first, so a test must ask for them in the order the worker sends them.
 * The current playlist is read and replaced through static accessors, outside the intents, and
 * tearDown destroys every service a test started.
 */
package com.mivorio.dev781143.app1014554;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Drives each playlist manager with the intents the app sends it, on the manager's own worker
 * thread, and reads its local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every extra key, sent or read, is this prefix plus a name such as FILENAME or STATUS, and it
     * is the same for all three managers, unlike the action prefix.
     */
    private static final String EXTRA = "com.mivorio.dev781143.app1014554.PlaylistManager.extra.";

    /**
     * One manager: its class, action prefix and current-playlist accessors.
     */
    private static final class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        /**
         * current and setCurrent reach the manager's current playlist directly, so a test can seed
         * what SAVE writes and inspect what LOAD or EXPAND produced.
         */
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;

        Manager(Class<? extends IntentService> type, String prefix, Supplier<Playlist> current,
                Consumer<Playlist> setCurrent) {
            this.type = type;
            this.prefix = prefix;
            this.current = current;
            this.setCurrent = setCurrent;
        }
    }

    /**
     * Each test loops over all three entries; the action prefix checked in next is what ties a
     * failing broadcast to its manager.
     */
    private static final Manager[] MANAGERS = {
            new Manager(Audio574597_PlaylistManager.class, Audio574597_PlaylistManager.getActionPrefix(),
                    Audio574597_PlaylistManager::getCurrentPlaylist, Audio574597_PlaylistManager::setCurrentPlaylist),
            new Manager(Audio574599_PlaylistManager.class, Audio574599_PlaylistManager.getActionPrefix(),
                    Audio574599_PlaylistManager::getCurrentPlaylist, Audio574599_PlaylistManager::setCurrentPlaylist),
            new Manager(Audio574602_PlaylistManager.class, Audio574602_PlaylistManager.getActionPrefix(),
                    Audio574602_PlaylistManager::getCurrentPlaylist, Audio574602_PlaylistManager::setCurrentPlaylist),
    };

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receivers from start, oldest first, and only while the main looper is idled in
     * next; next removes from the front.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Kept only so tearDown can destroy each started service after the test.
     */
    private final List<ServiceController<? extends IntentService>> services = new ArrayList<>();
    /**
     * Incremented before each command, so the first start id is 1 and no two commands in one test
     * share an id.
     */
    private int startId;

    @After
    public void tearDown() {
        for (ServiceController<? extends IntentService> service : services) {
            service.destroy();
        }
    }

    private ServiceController<? extends IntentService> start(Manager manager) {
        // create runs onCreate, which for an IntentService sets up the worker thread that later
        // handles each queued intent.
        ServiceController<? extends IntentService> service = Robolectric.buildService(manager.type).create();
        services.add(service);
        IntentFilter filter = new IntentFilter();
        // Receivers are never unregistered, but each filter lists only actions built from its own
        // manager's prefix.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(manager.prefix + "broadcast." + name);
        }
        // Intents with no category match regardless; this also lets broadcasts that carry the
        // default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return service;
    }

    private void send(ServiceController<? extends IntentService> service, Intent intent) {
        // startCommand hands the intent to onStartCommand, which for an IntentService queues it
        // for the worker and returns, so send does not wait for the work to finish.
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private Intent intent(Manager manager, String action, String filename) {
        // The filename extra is stored even when null, as the EXPAND in the cancel test sends.
        Intent intent = new Intent(manager.prefix + "action." + action);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /**
     * Runs the main looper until the manager's worker has broadcast the next result.
     */
    private Intent next(Manager manager, String broadcast) throws InterruptedException {
        // Ten-second deadline; each pass sleeps 5 ms, then idles the main looper so broadcasts
        // posted by the worker reach the receiver.
        long end = System.currentTimeMillis() + 10000;
        while (received.isEmpty() && (System.currentTimeMillis() < end)) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // When the deadline passes with nothing received, the failure names the broadcast that was
        // awaited.
        assertFalse("no " + broadcast, received.isEmpty());
        // Only the oldest result is taken; later ones stay queued for the next call.
        Intent intent = received.remove(0);
        assertEquals(manager.prefix + "broadcast." + broadcast, intent.getAction());
        return intent;
    }

    /**
     * The playlist AudioService takes up when the manager's PLAYLIST_LOADED reaches it.
     */
    private static Playlist handedToAudioService() throws ReflectiveOperationException {
        // The field is private and static, so it is read by reflection, and get takes null as the
        // instance.
        Field loaded = AudioService.class.getDeclaredField("loadedPlaylist");
        loaded.setAccessible(true);
        return (Playlist) loaded.get(null);
    }

    private static Playlist playlist(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Songs");
        expander.artist = "Artist";
        // The arrays are parallel: index 0 is the local path tunes/a.wav titled A with description
        // first, index 1 the remote URL titled B with description second, which is why the loaded
        // playlist's folder is tunes.
        Playlist playlist = expander.expandItems(new String[]{"tunes/a.wav", "http://127.0.0.1:1/b.mp3"},
                new String[]{"A", "B"}, new String[]{"first", "second"}, new String[]{"local", "remote"}).build();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        return playlist;
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist() throws Exception {
        for (Manager manager : MANAGERS) {
            ServiceController<? extends IntentService> service = start(manager);
            // The manager's prefix serves as the playlist id, so the PLAYLIST_ID in the load
            // result can be matched to this manager.
            Playlist saved = playlist(manager.prefix);
            manager.setCurrent.accept(saved);
            send(service, intent(manager, "SAVE", "saved.json"));
            assertEquals("saved.json", next(manager, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

            // Clearing the current playlist means whatever is current after LOAD can only have
            // come from the file.
            manager.setCurrent.accept(null);
            Intent load = intent(manager, "LOAD", "saved.json");
            // The file was written moments earlier, so a 60000 ms limit keeps it fresh.
            load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L);
            send(service, load);
            assertEquals(manager.prefix, next(manager, "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist loaded = manager.current.get();
            // loaded != saved shows LOAD built a new object rather than keeping the one set before
            // saving.
            assertTrue(loaded.isEqualTo(saved) && (loaded != saved));
            assertEquals("tunes", loaded.folder);
            assertEquals("second", loaded.getItem(1).description);
        }
    }

    @Test
    public void missingStaleAndBrokenFilesAreNotLoaded() throws Exception {
        for (Manager manager : MANAGERS) {
            ServiceController<? extends IntentService> service = start(manager);
            send(service, intent(manager, "LOAD", "missing.json"));
            assertEquals("NOT_FOUND", next(manager, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

            manager.setCurrent.accept(playlist("old"));
            send(service, intent(manager, "SAVE", "old.json"));
            next(manager, "PLAYLIST_SAVED");
            // Two days is 2 × 86,400,000 = 172,800,000 ms before now, past the one-day default.
            assertTrue(app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L));
            // Without MAX_AGE_MILLISECS a file older than a day is stale.
            send(service, intent(manager, "LOAD", "old.json"));
            assertEquals("STALE", next(manager, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

            try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
                // Truncated JSON, so the file exists and is fresh but cannot be parsed.
                out.write("{\"items\": [".getBytes("UTF-8"));
            }
            send(service, intent(manager, "LOAD", "broken.json"));
            assertEquals("ERROR_LOADING", next(manager, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandBuildsThePlaylistFromTheArraysAndSavesIt() throws Exception {
        for (Manager manager : MANAGERS) {
            ServiceController<? extends IntentService> service = start(manager);
            Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(app);
            placeholder.id = "screen";
            placeholder.album = "Album";
            manager.setCurrent.accept(placeholder.build());
            // AudioService is given the placeholder first; the assertSame at the end then shows
            // EXPAND replaced it with the expanded playlist.
            AudioService.onPlaylistLoaded(manager.current.get());
            Intent expand = intent(manager, "EXPAND", "expanded.json");
            // All four arrays come from the Audio574599 resources even for the other managers,
            // which is why every manager expects the folder Audio574599.
            expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio574599_track_files);
            expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio574599_track_titles);
            expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio574599_track_descriptions);
            expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio574599_track_types);
            expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            // Deleted first so the exists check proves this run's save wrote the file.
            app.deleteFile("expanded.json");
            send(service, expand);

            // EXPANDED is expected before SAVED, since saving follows expanding on the worker.
            assertEquals("screen", next(manager, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            next(manager, "PLAYLIST_SAVED");
            Playlist expanded = manager.current.get();
            assertEquals(4, expanded.size());
            assertEquals("Audio574599", expanded.folder);
            assertEquals("track_2.wav", expanded.getItem(1).url);
            // The album comes from the placeholder, not from the resource arrays, so it must be
            // carried into each item.
            assertEquals("Album", expanded.getItem(0).album);
            assertTrue(expanded.getItem(2).type.isLiveStream() && !expanded.getItem(0).type.isLiveStream());
            assertTrue(app.getFileStreamPath("expanded.json").exists());
            assertSame(expanded, handedToAudioService());
        }
    }

    @Test
    public void cancelDuringALoadReportsCancelledLoading() throws Exception {
        for (Manager manager : MANAGERS) {
            ServiceController<? extends IntentService> service = start(manager);
            manager.setCurrent.accept(playlist("piped"));
            send(service, intent(manager, "SAVE", "piped.json"));
            next(manager, "PLAYLIST_SAVED");
            // A named pipe holds the worker inside the read until the test writes to it.
            File pipe = app.getFileStreamPath("pipe.json");
            pipe.getParentFile().mkdirs();
            pipe.delete();
            // mkfifo must be on the path; waitFor returns its exit code, and 0 means the pipe was
            // made.
            assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
            send(service, intent(manager, "LOAD", "pipe.json"));
            // The cancel is sent while the worker is still blocked opening or reading the pipe,
            // and the load is then expected to end cancelled rather than loaded.
            send(service, new Intent(manager.prefix + "action.CANCEL"));
            try (FileOutputStream out = new FileOutputStream(pipe)) {
                // Writing a valid saved playlist unblocks the read, so the worker reaches its
                // result.
                out.write(Files.readAllBytes(app.getFileStreamPath("piped.json").toPath()));
            }
            assertEquals("CANCELLED_LOADING", next(manager, "ERROR").getStringExtra(EXTRA + "STATUS"));

            // Work queued behind the cancel ends cancelled, once, and the player is handed nothing.
            AudioService.onPlaylistLoaded(null);
            send(service, intent(manager, "LOAD", "piped.json"));
            assertEquals("CANCELLED_LOADING", next(manager, "ERROR").getStringExtra(EXTRA + "STATUS"));
            assertNull(handedToAudioService());
            // EXPAND carries no filename and no resource ids; it is expected to end cancelled
            // before needing them.
            send(service, intent(manager, "EXPAND", null));
            send(service, intent(manager, "SAVE", "piped.json"));
            assertEquals("CANCELLED_EXPANDING", next(manager, "ERROR").getStringExtra(EXTRA + "STATUS"));
            // The SAVE queued right after still succeeds.
            next(manager, "PLAYLIST_SAVED");
        }
    }
}
