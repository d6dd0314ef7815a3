/*
 * Runs FileDownloader against a local HttpServer on a free port, calling onHandleIntent straight
 * from the test so each download finishes before the asserts. A receiver records the downloader's
 * local broadcasts, and actions() idles the main looper so they are delivered, then cuts each to
 * the last word of its action. The server's three paths give a full 3 MiB body, an HTML page the
 * request refuses, and a slow body whose second half waits on latches so a cancel can arrive
 * mid-transfer.
 */
package com.mivorio.dev781143.app1014554;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final String EXTRA = "com.mivorio.dev781143.app1014554.extra.";
    /**
     * Three MiB whose bytes count 0 to 255 over and over, so a truncated or shifted copy fails the
     * compare.
     */
    private static final byte[] BODY = new byte[3 * 1024 * 1024];

    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * halfSent opens once the slow handler has flushed its first half; cancelSent holds back the
     * second half until the test has sent its cancel.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    private final CountDownLatch cancelSent = new CountDownLatch(1);
    private HttpServer server;
    private FileDownloader downloader;
    private File target;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; download() reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
            }
        });
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("<p/>".getBytes());
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Announces twice BODY's length but writes one BODY first, so the download is
            // mid-transfer while the handler waits.
            exchange.sendResponseHeaders(200, 2L * BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
                out.flush();
                halfSent.countDown();
                cancelSent.await(10, TimeUnit.SECONDS);
                out.write(BODY);
            } catch (Exception ignored) {
            }
        });
        server.start();

        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction("com.mivorio.dev781143.app1014554.FileDownloader.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        target = new File(context.getCacheDir(), "track.mp3");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent download(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        intent.putExtra(EXTRA + "TO_PATH", target.getAbsolutePath());
        intent.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", unacceptable);
        return intent;
    }

    private List<String> actions() {
        // Idles first so broadcasts queued on the main looper arrive; the list is not cleared, so
        // tests index broadcasts by position.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            actions.add(action.substring(action.lastIndexOf('.') + 1));
        }
        return actions;
    }

    @Test
    public void downloadsTheServedBytesAndReportsEachStage() throws Exception {
        downloader.onHandleIntent(download("/audio.mp3"));

        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        // TOTAL_BYTES matches the server's Content-Length, 3145728.
        assertEquals(BODY.length, broadcasts.get(1).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals(target.getAbsolutePath(), broadcasts.get(2).getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));

        // Into a folder, the file takes its name from the address.
        downloader.onHandleIntent(download("/audio.mp3").putExtra(EXTRA + "TO_PATH", target.getParent()));
        assertArrayEquals(BODY, Files.readAllBytes(new File(target.getParentFile(), "audio.mp3").toPath()));
    }

    @Test
    public void refusesAnUnacceptableMimeType() {
        downloader.onHandleIntent(download("/page.html"));

        // The download starts, then fails on the text/html Content-Type, and the error names that
        // type.
        assertEquals(List.of("DOWNLOADING", "ERROR"), actions());
        assertTrue(broadcasts.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void needsASourceAndATarget() {
        Intent intent = download("/audio.mp3");
        intent.removeExtra(EXTRA + "TO_PATH");
        downloader.onHandleIntent(intent);

        // Without TO_PATH the request fails before starting, so ERROR is the only broadcast.
        assertEquals(List.of("ERROR"), actions());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
                broadcasts.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void aCancelIsAnsweredAtOnceAndNotTakenForADownload() {
        // A cancel without extras stops whatever runs; the service still hands it to its worker.
        Intent bare = new Intent(FileDownloader.ACTION_CANCEL);
        // The bare cancel goes through both onStartCommand and onHandleIntent, and a cancel naming
        // a URL follows; together they give one CANCELLED and no download stage.
        downloader.onStartCommand(bare, 0, 1);
        downloader.onHandleIntent(bare);
        downloader.onHandleIntent(new Intent(FileDownloader.ACTION_CANCEL).putExtra(EXTRA + "FROM_URI", "http://127.0.0.1:1/other.mp3"));

        assertEquals(List.of("CANCELLED"), actions());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        Intent intent = download("/slow.mp3");
        Thread worker = new Thread(() -> downloader.onHandleIntent(intent));
        worker.start();
        // Waits until half the body is out, so the cancel lands while the download runs.
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL);
        cancel.putExtra(EXTRA + "FROM_URI", intent.getStringExtra(EXTRA + "FROM_URI"));
        downloader.onStartCommand(cancel, 0, 1);
        // Releasing the server only after the cancel means a download that ignored it could still
        // finish and report DOWNLOADED, which the last assert rules out.
        cancelSent.countDown();
        worker.join(10000);

        List<String> actions = actions();
        // The action list is the failure message, so a failed run shows what was broadcast.
        assertTrue(actions.toString(), actions.contains("CANCELLED"));
        assertTrue(actions.toString(), !actions.contains("DOWNLOADED"));
    }
}
