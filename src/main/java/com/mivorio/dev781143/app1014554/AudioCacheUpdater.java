package com.mivorio.dev781143.app1014554;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) into the cache file AUDIO_CACHE_FILENAME, which is not
 * the one AudioCacheService has open, and reports the result through a local broadcast that
 * carries the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It is started with
 * startForegroundService, so each request puts it in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String BROADCAST_SAVED = "com.mivorio.dev781143.app1014554.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev781143.app1014554.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev781143.app1014554.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev781143.app1014554.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev781143.app1014554.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev781143.app1014554.extra.PATH";

    LocalBroadcastManager broadcastManager;

    /**
     * Set by onDestroy; an update that finishes after it is reported cancelled.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.buildNotification(this));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action;
        try {
            // The file's map in memory is updated when one is registered, so a later save of that
            // map keeps the download. Otherwise the file is read, or begun empty if missing.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // The downloader wrote into the cache directory that every map shares.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
            action = cancelled ? BROADCAST_CANCELLED : BROADCAST_SAVED;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
