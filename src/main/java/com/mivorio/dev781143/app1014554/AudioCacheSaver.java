package com.mivorio.dev781143.app1014554;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Saves the map registered under FILENAME (AudioCacheService.registerCacheMap) to that file in
 * the app's private files, and reports the result through a local broadcast that carries the
 * request's extras. It is started with startForegroundService, so each request puts it in the
 * foreground on the cache's notification channel.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.mivorio.dev781143.app1014554.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev781143.app1014554.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev781143.app1014554.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev781143.app1014554.extra.FILENAME";

    LocalBroadcastManager broadcastManager;

    /**
     * Set by onDestroy; a save that finishes after it is reported cancelled.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, buildNotification(this));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            write(this, fileName, AudioCacheService.getCacheMap(fileName));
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

    /**
     * The foreground notification of the saver and the updater: the cache's channel, created by
     * AudioCacheService, and the id of its download notification, which they share.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes the map as one JSON object per key. Synchronized so the saver and the updater never
     * write a file at the same time.
     */
    static synchronized void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : map.entries.entrySet()) {
            CacheItem item = e.getValue();
            JSONObject entry = new JSONObject();
            entry.put("fileName", item.fileName);
            entry.put("keep", item.keep);
            entry.put("status", item.status.name());
            entry.put("progress", item.progress);
            json.put(e.getKey(), entry);
        }

        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

}
