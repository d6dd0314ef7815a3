/*
 * Downloads one URI at a time on the IntentService worker thread into a file or directory, and
 * reports each stage as a local broadcast: downloading, progress, downloaded, cancelled or error.
 * Cancel requests are handled in onStartCommand on the main thread, while a download may still be
 * running. They set the shared volatile cancelled flag and the flag of the current progress
 * listener. The listener then returns true from onProgress to Downloader, and onHandleIntent
 * reports the cancellation. Each broadcast copies the extras of the starting intent, so receivers
 * can match it to their request.
 */
package com.mivorio.dev781143.app1014554;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String BROADCAST_CANCELLED = "com.mivorio.dev781143.app1014554.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev781143.app1014554.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev781143.app1014554.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.mivorio.dev781143.app1014554.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev781143.app1014554.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_CANCEL = "com.mivorio.dev781143.app1014554.FileDownloader.action.CANCEL";
    /**
     * EXTRA_TO_PATH is public, unlike the other extra keys, so receivers can read the final file
     * path from downloading and downloaded broadcasts.
     */
    private static final String EXTRA_FROM_URI = "com.mivorio.dev781143.app1014554.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev781143.app1014554.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev781143.app1014554.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev781143.app1014554.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev781143.app1014554.extra.OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev781143.app1014554.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev781143.app1014554.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev781143.app1014554.extra.TOTAL_BYTES";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev781143.app1014554.extra.TIMESTAMP";

    /**
     * This is only set in onCreate, so every send method depends on onCreate having run first.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * fromUri and timestamp are written on the worker thread and read by onStartCommand on the
     * main thread to decide whether a cancel applies; volatile makes the latest job visible there.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by onDestroy or by a matching cancel, and checked after downloadFile returns to choose
     * the cancelled broadcast over the downloaded one.
     */
    private volatile boolean cancelled;

    /**
     * A new listener is created for each download; cancel paths flip its own flag, so the next
     * onProgress call reports the cancel to Downloader.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running download keeps going on the worker thread, so both flags are raised to make it
        // end at its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // super.onStartCommand also queues cancel intents, so they reach this method after the
        // main thread has already acted on them.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // cancel requests are handled in onStartCommand
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Missing overwrite means true, so an existing file is downloaded again unless the caller
        // opts out.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Without a source URI or target path nothing is downloaded; receivers get an error
        // broadcast instead.
        if (fromUri == null || toPath == null) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation wins even when a file came back; a null file without cancellation means
        // downloadFile already sent the error broadcast.
        if (cancelled) {
            sendCancelledBroadcast(fromUri, intent);
        } else if (file != null) {
            sendDownloadedBroadcast(fromUri, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // A zero timestamp on either side always matches; otherwise the cancel must not be
                // older, e.g. cancel 100 against running 200 is ignored, while 200 or 300 cancels
                // it.
                boolean timestampMatches = (timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp);
                // A cancel without a URI cancels whatever is running; otherwise it must name the current
                // download and not be older than it.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampMatches)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }

                    // This reports the URI of the current job, not the one named in the cancel; it
                    // is null if no download has started yet.
                    sendCancelledBroadcast(this.fromUri, intent);

                    // Stopping leads to onDestroy, which raises the same flags again.
                    stopSelf();
                }
            }
        }

        // A null intent is passed on unchanged, and cancel intents are queued like any other.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Extras from the parent intent are copied first, so the fromUri put afterwards replaces any
     * copied value under the same key.
     */
    private void sendCancelledBroadcast(String fromUri, Intent parentIntent) {
        Intent intent = new Intent();
        intent.setAction(FileDownloader.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null) {
            intent.putExtras(parentIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent parentIntent) {
        Intent intent = new Intent();
        intent.setAction(FileDownloader.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null) {
            intent.putExtras(parentIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent parentIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null) {
            intent.putExtras(parentIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent parentIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null) {
            intent.putExtras(parentIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent parentIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null) {
            intent.putExtras(parentIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A directory target gets a file name guessed from the URI, e.g. toPath /sdcard/Download with
     * a URI ending in a.pdf becomes /sdcard/Download/a.pdf. The method returns the file when it is
     * done or skipped, and null after an IOException, which it reports as an error broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent parentIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }
        // An existing file is returned untouched, and onHandleIntent then announces it as
        // downloaded without fetching it.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager.WifiLock wifiLock = null;
        try {
            // The Wi-Fi lock keeps Wi-Fi awake during the transfer. Without reference counting,
            // one release frees it no matter how often it was acquired; a failed acquire is only
            // logged, and the download goes ahead.
            wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            sendDownloadingBroadcast(fromUri, file.getAbsolutePath(), parentIntent);
            // The listener gets its own copy of the parent intent for its progress broadcasts, and
            // is published before the download so a cancel can reach it.
            progressListener = new DownloadProgressListener(fromUri, new Intent(parentIntent));
            Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);

            return file;
        } catch (final IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(fromUri, e.getMessage(), parentIntent);
        } finally {
            // Checking isHeld avoids releasing a lock whose acquire failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * Bridges Downloader callbacks to progress broadcasts and carries the per-download cancel flag
     * that Downloader reads back from onProgress.
     */
    private final class DownloadProgressListener implements Downloader.ProgressListener {

        private String fromUri;
        private long totalBytes;
        private Intent intent;

        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getUpdateThreshold() {
            // The threshold is the larger of 5% of the total and 2 MiB. For example, 100 MiB gives
            // 5 MiB, 10 MiB gives 2 MiB, and before setTotalBytes is called, totalBytes is 0, so
            // it is 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After a cancel no more progress is broadcast, and returning true tells Downloader to
            // stop.
            if (!cancelled) {
                sendProgressBroadcast(fromUri, progressBytes, totalBytes, intent);
            }

            return cancelled;
        }

    }

}
