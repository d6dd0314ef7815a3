/*
 * Handles one request at a time on the IntentService worker thread. It reads the named file into
 * an AudioCacheMap and registers it unless the service was destroyed meanwhile. Every request,
 * whatever its outcome, ends in exactly one broadcast.
 */
package com.mivorio.dev781143.app1014554;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Loads a cache file from the app's private files into a map registered under the file's name
 * (AudioCacheService.registerCacheMap), and reports the result through a local broadcast that
 * carries the request's extras (FILENAME, and MERGE_AND_DELETE when asked).
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Receivers tell the outcome apart only by these action strings, since every broadcast carries
     * the same extras.
     */
    public static final String BROADCAST_LOADED = "com.mivorio.dev781143.app1014554.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev781143.app1014554.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev781143.app1014554.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev781143.app1014554.AudioCacheLoader.broadcast.ERROR";
    /**
     * Holds the same key string as AudioCacheSaver's EXTRA_FILENAME, so one set of extras names
     * the file for both services.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev781143.app1014554.extra.FILENAME";

    LocalBroadcastManager broadcastManager;

    /**
     * Set by onDestroy; a load that finishes after it is reported cancelled and not registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set in onCreate, before any intent is handled, because onHandleIntent uses it on every
        // path.
        broadcastManager = LocalBroadcastManager.getInstance(this);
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
            AudioCacheMap map = read(this, fileName);
            // The read has already finished at this point, so a cancel only stops registration and
            // the file is still fully read.
            if (cancelled) {
                action = BROADCAST_CANCELLED;
            } else {
                AudioCacheService.registerCacheMap(fileName, map);
                action = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported apart from the other errors, and no stack trace is
            // printed for it.
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets receivers match a broadcast to their own request by
        // FILENAME.
        broadcastIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the JSON object AudioCacheSaver.write makes: one object per key with fileName, keep,
     * status and progress.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        // All bytes are gathered before decoding, so a UTF-8 character split across two 8192-byte
        // reads is still decoded whole.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }

        JSONObject json = new JSONObject(out.toString("UTF-8"));
        // The loaded map is built with no file-operation listener.
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = CacheItem.empty();
            item.fileName = entry.getString("fileName");
            item.keep = entry.getBoolean("keep");
            // valueOf needs the exact constant name that write stores with name(), and any other
            // text throws IllegalArgumentException.
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.progress = entry.getInt("progress");
            // JSON object keys are unique, so each key gets exactly one entry.
            map.entries.put(key, item);
        }
        return map;
    }

}
