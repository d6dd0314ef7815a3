/*
 * Exercises Audio574599's cache entries for the fourth playlist track against an HttpServer on a
 * fixed local port that serves a 20000-byte body. setUp builds an AppHost, clears the cache
 * service's maps, makes AsyncTasks run inline, reports Wi-Fi and registers playback durations for
 * both the URL and its cache file. Each test chooses context menu entries, lets host.run hand the
 * started intents to the services, then checks the file on disk, AudioService and the track's
 * CacheItem. tearDown releases any held response and stops the server.
 */
package com.mivorio.dev781143.app1014554;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.mivorio.dev781143.app1014554.AppHost.chooseFromContextMenu;
import static com.mivorio.dev781143.app1014554.AppHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screen's cache side, used from its context menu on Wi-Fi: the playlist's fourth track is
 * fetched from this test's server on 127.0.0.1:8001. The screen's record passes run as soon as
 * they are started, so each job's records can be read right after it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio574599CacheTest {

    /**
     * The server's only context; port 8001 is fixed, so the server has to be stopped before the
     * next test binds it.
     */
    private static final String URL = "http://127.0.0.1:8001/track_3.wav";
    /**
     * Filled in setUp with (byte) i, a pattern that repeats every 256 bytes, so a lost or
     * reordered chunk makes the file differ from it.
     */
    private static final byte[] AUDIO = new byte[20000];

    /**
     * Holds back the body after its first 100 bytes while slow is set; tearDown counts it down so
     * a held handler can finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Volatile because the test thread sets it and the server's handler thread reads it.
     */
    private volatile boolean slow;
    private AppHost host;
    private ActivityController<Audio574599> controller;
    private HttpServer server;
    private String path;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // The cache keeps its maps by file name for the process; each test starts without them.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Reports a connected, available Wi-Fi network as the active one.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Sends 100 bytes, and the rest at once or, when slow, once released.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8001), 0);
        server.createContext("/track_3.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/x-wav");
            // The full length goes in the headers, so the client knows the size while the rest is
            // still held back.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 100);
                out.flush();
                if (slow) {
                    // Waits at most 10 seconds, then sends the rest anyway.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(AUDIO, 100, AUDIO.length - 100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // A thread pool lets other requests be served while one handler waits on release.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // The path the cached copy is expected at, named by AudioCacheMap.EMPTY from the URL.
        path = new File(AudioCacheMap.EMPTY.getDirectory(), AudioCacheMap.EMPTY.createFileName(URL)).getPath();
        // Distinct durations tell which source AudioService prepared: 4000 for the cache file,
        // 60000 for the stream.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(4000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() throws Exception {
        // Counting down first lets a handler held in await finish before stop(0) closes the server
        // with no delay.
        release.countDown();
        server.stop(0);
        DataSource.reset();
        AppHost.close();
    }

    @Test
    public void downloadAndPlayCachesTheTrackAndPlaysItsFileAndDeleteRemovesIt() throws Exception {
        Audio574599 screen = start();

        // Row 3 is the fourth row, the track at URL.
        chooseFromContextMenu(screen, 3, "Download and play");
        host.run();

        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(host.audioService.isPlaying());
        // Not streaming and a 4000 ms duration show the cache file was played rather than the URL.
        assertFalse(host.audioService.isStreaming());
        assertEquals(4000, host.audioService.getDuration());
        assertTrue(host.cacheService.hasCached(URL));
        assertEquals(CacheItem.Status.PLAYING, record().status);

        chooseFromContextMenu(screen, 3, "Delete cached file");
        host.run();
        assertFalse(new File(path).exists());
        assertFalse(host.cacheService.hasCached(URL));
        // Deleting the file takes the record back to READY.
        assertEquals(CacheItem.Status.READY, record().status);
    }

    @Test
    public void aQueuedDownloadCancelledWhileItRunsEndsCancelled() throws Exception {
        // The download stays in DOWNLOADING until release is counted down.
        slow = true;
        // The test waits for two of these broadcasts before reading the record.
        AtomicInteger cancelled = count(FileDownloader.BROADCAST_CANCELLED);
        Audio574599 screen = start();

        chooseFromContextMenu(screen, 3, "Queue download");
        // No host.run here: the FileDownloader intent stays in Robolectric's started list and is
        // taken by hand below.
        assertEquals(CacheItem.Status.QUEUED, record().status);
        // FileDownloader works on its own thread, as on a device.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        // Start id 1 for the queued download; the cancel below is start id 2.
        downloader.withIntent(shadowOf(host.app).getNextStartedService()).startCommand(0, 1);
        waitFor(() -> record().status == CacheItem.Status.DOWNLOADING);

        chooseFromContextMenu(screen, 3, "Cancel download");
        downloader.withIntent(shadowOf(host.app).getNextStartedService()).startCommand(0, 2);
        // It stopped itself; the system destroys it while its worker still reads.
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // Only now does the server send the rest, so the worker ends its read after the service is
        // destroyed.
        release.countDown();
        waitFor(() -> cancelled.get() == 2);

        assertEquals(CacheItem.Status.CANCELLED, record().status);
        assertFalse(host.cacheService.hasCached(URL));
    }

    @Test
    public void playRestartPauseAndStopFromTheContextMenuAndTheRecordFollows() throws Exception {
        Audio574599 screen = start();

        chooseFromContextMenu(screen, 3, "Play");
        host.run();
        assertTrue(host.audioService.isStreaming());
        assertEquals(CacheItem.Status.STREAMING, record().status);
        // Advances the main looper's clock by two seconds of playback; the progress of 42 then
        // gives Restart something to reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        host.cacheService.setItemProgress(URL, 42);

        chooseFromContextMenu(screen, 3, "Restart");
        host.run();
        // Restart seeks back, so the position is under 100 ms and the record's progress is 0.
        assertTrue(host.audioService.getPosition() < 100);
        assertEquals(0, record().progress);

        chooseFromContextMenu(screen, 3, "Pause");
        host.run();
        assertTrue(host.audioService.isPaused());
        assertEquals(CacheItem.Status.PAUSED, record().status);

        chooseFromContextMenu(screen, 3, "Stop");
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getPlaybackState());
    }

    @Test
    public void aKeptTrackKeepsItsFlagWhileItsFileIsThereAndLosesItWhenItIsGone() throws Exception {
        Audio574599 screen = start();
        // host.run hands the downloader's intent to a FileDownloader that AppHost.deliver creates
        // by class name.
        chooseFromContextMenu(screen, 3, "Queue download");
        host.run();
        assertTrue(host.cacheService.hasCached(URL));

        // The user leaves the screen and comes back: it checks the records when the cache
        // service connects again.
        controller.pause().stop().restart().resume();
        host.run();
        assertTrue(host.cacheService.hasCached(URL));

        // The file is removed behind the cache service's back; the next reconnect drops the kept
        // flag.
        assertTrue(new File(path).delete());
        controller.pause().stop().restart().resume();
        host.run();
        assertFalse(host.cacheService.hasCached(URL));
    }

    private CacheItem record() {
        return host.cacheService.getCacheItem(URL);
    }

    private Audio574599 start() throws Exception {
        controller = Robolectric.buildActivity(Audio574599.class).setup();
        host.run();
        return controller.get();
    }

    /**
     * Counts broadcasts on this test's LocalBroadcastManager; CATEGORY_DEFAULT is added so intents
     * sent with that category still match the filter.
     */
    private AtomicInteger count(String action) {
        AtomicInteger count = new AtomicInteger();
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                count.incrementAndGet();
            }
        }, filter);
        return count;
    }
}
