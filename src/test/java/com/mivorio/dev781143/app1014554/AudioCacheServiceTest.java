/*
 * Robolectric tests that drive AudioCacheService end to end. Intents go through app.startService,
 * and a local HttpServer serves a 20000-byte patterned payload. Local broadcasts are collected
 * into a list. After starting an action, each test calls await, which hands queued service starts
 * to one controller per Service class, runs the main looper and checks a condition on the
 * broadcasts or the cache state. setUp registers the receiver before creating the service, and
 * tearDown opens the release latch before destroying services so a held /slow response can finish.
 */
package com.mivorio.dev781143.app1014554;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action, broadcast and extra names are these prefixes plus a suffix, e.g. ACTION +
     * "DOWNLOAD"; the receiver only collects broadcasts whose action equals such a concatenation.
     */
    private static final String ACTION = "com.mivorio.dev781143.app1014554.AudioCache.action.";
    private static final String BROADCAST = "com.mivorio.dev781143.app1014554.AudioCache.broadcast.";
    private static final String EXTRA = "com.mivorio.dev781143.app1014554.extra.";
    private static final String FROM_URI = EXTRA + "FROM_URI";
    private static final String FILENAME = EXTRA + "FILENAME";
    /**
     * setUp fills it with (byte) i, so the bytes repeat every 256 and wrap into negatives, e.g.
     * index 300 gives 44 and index 200 gives -56; a truncated or shifted file then fails
     * assertArrayEquals.
     */
    private static final byte[] AUDIO = new byte[20000];

    /**
     * Holds a /slow response after its first 100 bytes until a test or tearDown counts it down;
     * the handler gives up waiting after 10 seconds and sends the rest anyway.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * One controller per Service class, so repeated starts reach the same instance, as on a
     * device; tearDown destroys every entry.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /**
     * Filled when LocalBroadcastManager delivers, which happens as the main looper runs, so checks
     * on it only see new broadcasts after await idles the looper.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    /**
     * Incremented before each startCommand, so start ids begin at 1 and never repeat within a
     * test.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // /missing answers 404; /slow sends 100 bytes and waits for release before the rest.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 lets the system pick a free port; url() reads the real port back from the server.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The full length is declared up front, but only 100 bytes are flushed first, so the
            // client sees a partial download (DOWNLOADING) before any wait on release.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 100);
                out.flush();
                if (path.startsWith("/slow")) {
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(AUDIO, 100, AUDIO.length - 100);
            } catch (InterruptedException e) {
                // await can be interrupted; the checked exception is rethrown unchecked because
                // the handler lambda cannot throw it.
                throw new RuntimeException(e);
            }
        });
        // A cached pool lets other requests be served while a /slow handler blocks on the latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        // Listens for FileDownloader's cancellation action plus the eight AudioCache broadcast
        // suffixes listed below.
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_CANCELLED);
        for (String name : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent matches only if the filter holds each of its categories, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Created after the receiver is registered so that broadcasts sent during onCreate are
        // captured.
        startCacheService();
    }

    @After
    public void tearDown() {
        // Counted down first so a handler still waiting on /slow writes its remaining bytes
        // instead of holding a worker thread during shutdown.
        release.countDown();
        for (ServiceController<?> service : services.values()) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // A zero delay stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /** Binds as Audio574599's cacheConnection does: the binder is read as a LocalBinder. */
    private void startCacheService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Registered so runStartedServices delivers intents for AudioCacheService to this same
        // instance that the tests call directly as cache.
        services.put(AudioCacheService.class, controller);
        LocalBinder binder = (LocalBinder) controller.get().onBind(new Intent(app, AudioCacheService.class));
        // Reads the service instance back from the binder that onBind returned, so cache is the
        // object bound clients would use.
        cache = (AudioCacheService) binder.service.get();
    }

    /** As after the app's process restarts: the maps kept in memory by file name are gone. */
    private void restart(String... fileNames) {
        // The old controller is destroyed here, and startCacheService overwrites its map entry, so
        // tearDown only destroys the new one.
        controller.destroy();
        for (String fileName : fileNames) {
            // Clears the static map registered under each name, so the new instance has to read
            // those files again.
            AudioCacheService.registerCacheMap(fileName, null);
        }
        startCacheService();
    }

    /** Hands each started intent to its service as the system would, one instance per class. */
    private void runStartedServices() throws Exception {
        Intent intent;
        // Drains the queue, including services that were started during an earlier startCommand in
        // this same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The target class comes from the intent's component, so starts for helper services
            // such as FileDownloader or AudioCacheSaver get their own controller.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<?> service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type).create();
                services.put(type, service);
            }
            // Flags are 0 and each start gets the next startId, as the system would pass them.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Polls for up to 10 seconds: each pass delivers pending starts, runs queued main-looper work
     * (which delivers local broadcasts), then tests the condition; it fails with "timed out" once
     * the deadline passes.
     */
    private void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep gives the server and download worker threads time to make progress
            // between passes.
            Thread.sleep(10);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String name, String fromUri) {
        return new Intent(ACTION + name, null, app, AudioCacheService.class).putExtra(FROM_URI, fromUri);
    }

    /**
     * True if any received broadcast has the given suffix and the string extra equals value;
     * calling equals on value means a missing extra counts as no match.
     */
    private boolean has(String broadcast, String extra, String value) {
        for (Intent intent : received) {
            if ((BROADCAST + broadcast).equals(intent.getAction()) && value.equals(intent.getStringExtra(extra))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes a full action string, so callers pass BROADCAST + name or FileDownloader's own
     * constant.
     */
    private int count(String action) {
        int count = 0;
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns, in arrival order, the STATUS extra of each STATUS_CHANGE broadcast whose FILE extra
     * equals key, so tests can assert an exact sequence such as QUEUED, DOWNLOADING, DOWNLOADED.
     */
    private List<String> statuses(String key) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            if ((BROADCAST + "STATUS_CHANGE").equals(intent.getAction()) && key.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    private PendingIntent playIntent() {
        // An immutable broadcast with a test-only action; sending it leaves a record that
        // playIntentSent can look for.
        return PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean playIntentSent() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("test.PLAY".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private String foregroundChannel(Class<? extends Service> type) {
        // Expects the service to have been started through runStartedServices and to have posted a
        // foreground notification.
        return shadowOf(services.get(type).get()).getLastForegroundNotification().getChannelId();
    }

    private String download(String path) throws Exception {
        String url = url(path);
        app.startService(action("DOWNLOAD", url));
        // Returns only after the DOWNLOADED broadcast for this URL, so the file and entry exist
        // when the caller continues.
        await(() -> has("DOWNLOADED", FROM_URI, url));
        return url;
    }

    @Test
    public void downloadFetchesTheFileSavesTheMapAndPlays() throws Exception {
        // Opening a file first means the finished download is saved under that name, which the
        // SAVED broadcast confirms.
        cache.switchFile("downloads.dat");
        String url = url("/song.mp3");
        app.startService(action("DOWNLOAD", url).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", playIntent()));
        await(() -> has("SAVED", FILENAME, "downloads.dat"));

        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertTrue(has("DOWNLOADING", FROM_URI, url) && has("DOWNLOADED", FROM_URI, url));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getCachePath(url)).toPath()));
        assertTrue(AudioCacheLoader.read(app, "downloads.dat").isCached(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(playIntentSent());
        // Saving runs in a separate AudioCacheSaver service, which posts its own foreground
        // notification on the audio_cache channel.
        assertEquals("audio_cache", foregroundChannel(AudioCacheSaver.class));
    }

    @Test
    public void downloadOfACachedFileReportsItWithoutDownloading() throws Exception {
        String url = download("/cached.mp3");

        app.startService(action("DOWNLOAD", url));
        await(() -> has("ALREADY_IN_CACHE", FROM_URI, url));
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(url).status);
        // No service start is queued, so FileDownloader was not started again.
        assertNull(shadowOf(app).peekNextStartedService());
        // Nothing is downloading, so the service does not stay in the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void overwriteDownloadsAgainIntoANewFileAndDeletesTheOld() throws Exception {
        String url = download("/again.mp3");
        String oldPath = cache.getCachePath(url);

        app.startService(action("DOWNLOAD", url).putExtra(EXTRA + "OVERWRITE", true));
        // The count is 2 because download() already received the first DOWNLOADED broadcast.
        await(() -> count(BROADCAST + "DOWNLOADED") == 2);
        assertNotEquals(oldPath, cache.getCachePath(url));
        assertFalse(new File(oldPath).exists());
        assertTrue(has("DELETED", EXTRA + "TO_PATH", oldPath));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getCachePath(url)).toPath()));
    }

    @Test
    public void cancelDuringADownloadEndsCancelled() throws Exception {
        String url = url("/slow.mp3");
        app.startService(action("DOWNLOAD", url));
        // The /slow path keeps the worker partway through its read, so the cancel arrives during
        // the download.
        await(() -> statuses(url).contains("DOWNLOADING"));

        cache.cancelDownload(url);
        // Delivers any starts that cancelDownload queued, such as the stop sent to FileDownloader.
        runStartedServices();
        // FileDownloader stopped itself; the system destroys it while its worker still reads.
        ServiceController<?> downloader = services.remove(FileDownloader.class);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // Lets the blocked read finish after the service is gone, so the worker ends with the
        // service already destroyed.
        release.countDown();
        // The test expects two cancellation broadcasts before it checks the final state.
        await(() -> count(FileDownloader.BROADCAST_CANCELLED) == 2);

        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(url).status);
        assertFalse(statuses(url).contains("DOWNLOADED"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void failedDownloadEndsInErrorWithItsMessage() throws Exception {
        String url = url("/missing.mp3");
        app.startService(action("DOWNLOAD", url));
        await(() -> statuses(url).contains("ERROR"));

        // The message combines the HTTP status line with the URL that failed.
        assertTrue(has("ERROR", EXTRA + "ERROR_MESSAGE", "HTTP 404 Not Found: " + url));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheEntryReady() throws Exception {
        String url = download("/delete.mp3");
        String path = cache.getCachePath(url);

        app.startService(action("DELETE", url));
        await(() -> has("DELETED", FROM_URI, url));
        assertFalse(new File(path).exists());
        assertFalse(cache.hasCached(url));
        // The file is gone, but the entry stays and is reset to READY rather than removed.
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(url).status);
    }

    @Test
    public void savedEntriesLoadBackFromTheFile() throws Exception {
        String key = url("/saved.mp3");
        cache.switchFile("saved.dat");
        cache.setItemStatus(key, CacheItem.Status.PAUSED);
        // The assertion below shows that marking an item downloaded also sets keep.
        cache.setItemDownloaded(key, true);
        cache.setItemProgress(key, 42);
        app.startService(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class));
        await(() -> has("SAVED", FILENAME, "saved.dat"));

        // Clears the static map for saved.dat, so the values below can only come from the saved
        // file.
        restart("saved.dat");
        app.startService(new Intent(ACTION + "LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(FILENAME, "saved.dat"));
        await(() -> AudioCacheService.getCacheMap("saved.dat") != null);
        // The file opens on the map the load registered, without loading it again.
        cache.switchFile("saved.dat");
        // Proves switchFile reused the registered map instead of starting another load.
        assertNull(shadowOf(app).peekNextStartedService());
        CacheItem item = cache.getCacheItem(key);
        assertTrue(item.keep);
        assertEquals(CacheItem.Status.PAUSED, item.status);
        assertEquals(42, item.progress);
    }

    @Test
    public void switchingFilesAndBackKeepsEachFilesEntries() throws Exception {
        String first = url("/first.mp3");
        String second = url("/second.mp3");
        String early = url("/early.mp3");
        // An entry made before any file is open is kept in the first file.
        cache.setItemStatus(early, CacheItem.Status.READY);
        cache.switchFile("one.dat");
        cache.setItemStatus(first, CacheItem.Status.READY);
        cache.switchFile("two.dat");
        // Switching files saves the file that was open, and the second switch does the same for
        // two.dat.
        await(() -> has("SAVED", FILENAME, "one.dat"));
        assertFalse(cache.hasItem(first));
        cache.setItemStatus(second, CacheItem.Status.READY);
        cache.switchFile("one.dat");
        await(() -> has("SAVED", FILENAME, "two.dat"));

        assertTrue(cache.hasItem(first));
        assertFalse(cache.hasItem(second));
        AudioCacheMap one = AudioCacheLoader.read(app, "one.dat");
        AudioCacheMap two = AudioCacheLoader.read(app, "two.dat");
        assertTrue(one.contains(first) && one.contains(early) && !one.contains(second));
        assertTrue(two.contains(second) && !two.contains(first));
    }

    @Test
    public void mergeCacheFileFoldsItsEntriesInAndDeletesIt() throws Exception {
        String kept = url("/kept.mp3");
        String merged = url("/merged.mp3");
        cache.switchFile("screen.dat");
        cache.setItemStatus(merged, CacheItem.Status.READY);
        cache.switchFile("shared.dat");
        await(() -> has("SAVED", FILENAME, "screen.dat"));
        cache.setItemStatus(kept, CacheItem.Status.READY);
        app.startService(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class));
        await(() -> has("SAVED", FILENAME, "shared.dat"));

        // As Audio574599's cacheConnection does after a restart.
        restart("screen.dat", "shared.dat");
        cache.switchFile("shared.dat");
        cache.mergeCacheFile("screen.dat");
        // Merging loads screen.dat, announces it with LOADED and then deletes the file.
        await(() -> has("LOADED", FILENAME, "screen.dat") && !app.getFileStreamPath("screen.dat").exists());

        assertTrue(cache.hasItem(kept));
        assertTrue(cache.hasItem(merged));
        cache.mergeCacheFile("screen.dat");
        // A second merge of the deleted file queues no service start.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherFileIsRecordedThereByTheUpdater() throws Exception {
        // The path starts with /slow, so the download is held until the file has been switched.
        String url = url("/slow-other.mp3");
        cache.switchFile("first.dat");
        app.startService(action("DOWNLOAD", url).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", playIntent()));
        // Starts FileDownloader while first.dat is still open, before the switch.
        runStartedServices();
        cache.switchFile("second.dat");
        release.countDown();
        await(() -> has("DOWNLOADED", FROM_URI, url));

        // The finished download is not added to second.dat, the file open at the time, but written
        // into first.dat by AudioCacheUpdater.
        assertFalse(cache.hasItem(url));
        CacheItem recorded = AudioCacheLoader.read(app, "first.dat").getItem(url);
        assertTrue(recorded.keep);
        assertEquals(CacheItem.Status.DOWNLOADED, recorded.status);
        assertTrue(playIntentSent());
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals("audio_cache", foregroundChannel(AudioCacheUpdater.class));
        cache.switchFile("first.dat");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getCachePath(url)).toPath()));
    }

    @Test
    public void networkStateGatesDownloadsAndTellsWifiApart() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // By default the shadowed active network is connected but is not Wi-Fi.
        assertTrue(NetworkUtil.isOnline());
        assertFalse(NetworkUtil.isWifiConnected());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtil.isWifiConnected());

        // With no active network the device counts as offline, so queueDownload refuses the URL,
        // records no entry and starts no service.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String url = url("/offline.mp3");
        assertFalse(cache.queueDownload(url));
        assertFalse(cache.hasItem(url));
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
