/*
 * Holds the active audio cache map, opens, switches, loads, saves and merges cache files, and runs
 * audio downloads by starting helper services (AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater, FileDownloader) with intents and acting on the local broadcasts they send
 * back. Requests arrive either as start-command actions or as direct calls through the binder, and
 * outcomes go back out as AudioCache broadcasts. Callbacks share some state: currentFileName, the
 * savingFileName and loadingFileName guards against duplicate work, the pendingDownloads set, the
 * activeDownloads counter that decides when the service leaves the foreground, and the pair of
 * timestamps that decides whether a save is due. A static registry maps cache file names to maps
 * so a map can be found again by name. onCreate must run before anything else, because it creates
 * the broadcast manager and registers the receivers.
 */
package com.mivorio.dev781143.app1014554;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheHost {
    /**
     * Static registry of maps keyed by cache file name. It is created lazily on the first
     * registration and is shared by every instance, so entries remain after this service is
     * destroyed for as long as the process lives.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set in onCreate. Every broadcast and receiver in this service goes through it, so the
     * messages stay inside the app process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * When non-null, it is told of each status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private CacheHost.StatusListener cacheListener;
    /**
     * Counts downloads handed to FileDownloader. A DOWNLOADED, CANCELLED or ERROR result
     * decrements it, and so does an updater result for a pending key; it is clamped at zero.
     * Reaching zero triggers a save-if-changed and removes the foreground notification.
     */
    private int activeDownloads;
    /**
     * Set when the saver confirms the file in savingFileName. It is compared with lastChangeTime
     * to decide whether unsaved changes exist.
     */
    private long lastSaveTime;
    /**
     * Set by each status change and by each completed load or merge.
     */
    private long lastChangeTime;
    /**
     * Name of the file the current map belongs to; empty until a file is opened. SAVE_CACHE and
     * LOAD_CACHE use it as their default, and downloads carry it so the receivers can tell whether
     * a result belongs to the current file.
     */
    private String currentFileName = "";
    /**
     * A file whose load waits for the running save to finish. The saver receiver starts it on
     * SAVED, CANCELLED or ERROR, and startLoading clears it when that same file is loaded
     * directly.
     */
    private String queuedFileName = "";
    /**
     * Name of the save in progress. saveFile refuses a second save of the same name until a saver
     * reply for it resets this to empty.
     */
    private String savingFileName;
    /**
     * Name of the load in progress. startLoading ignores a repeat request for the same name, and
     * the loader replies reset this to empty.
     */
    private String loadingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    /**
     * Keys of downloads in flight, in an ArraySet created on the first add. Each receiver sets it
     * back to null when it empties, so null and empty both mean nothing is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Passes the map's file-operation results on as a DELETED broadcast on success, or as an ERROR
     * broadcast carrying a formatted message on failure.
     */
    private AudioCacheMap.FileOperationListener mapListener = new AudioCacheMap.FileOperationListener() {
        @Override
        public void onFileOperation(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The fileOperationListener is supplied through the constructor, but the status listener is
     * attached only in onCreate or when a file is opened.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Records the change time before anything else, so hasUnsavedChanges sees the change even if a
     * listener triggers a save. It then broadcasts the status name and key as STATUS_CHANGE and
     * forwards them to the optional listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev781143.app1014554.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev781143.app1014554.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev781143.app1014554.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (cacheListener != null) {
                cacheListener.onStatusChanged(key, status);
            }
        }
    };


    /**
     * A null or empty path is ignored, and a null map removes the entry for that path. For
     * example, registerCacheMap("a", m) followed by registerCacheMap("a", null) leaves no entry
     * for "a".
     */
    public static void registerCacheMap(String path, AudioCacheMap cacheMap) {
        if ((path == null) || (path.length() <= 0)){
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (cacheMap != null) {
                cacheMaps.put(path, cacheMap);
            } else {
                cacheMaps.remove(path);
            }
        }
    }

    /**
     * Returns null for an empty or null path and before any map has been registered.
     */
    public static AudioCacheMap getCacheMap(String path) {
        if ((path != null) && (path.length() > 0) && (cacheMaps != null)){
            return cacheMaps.get(path);
        }
        return null;
    }

    /**
     * Saves under currentFileName, which saveFile ignores while it is empty, so nothing is written
     * before a file has been opened.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveFile(currentFileName, cacheMap);
        }
    }

    /**
     * Persists a "notfound_" + filename flag in the private "AudioCacheService" preferences.
     * mergeCacheFile reads that flag and then skips the file. apply() writes in the background and
     * does not report failure.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Registers the map under the file name before starting the saver, so the map can be looked up
     * by that name. savingFileName is set before the start, so a second call for the same name
     * returns early until a saver reply clears it.
     */
    private void saveFile(String cacheFileName, AudioCacheMap map) {
        if ((cacheFileName == null) || (cacheFileName.length() <= 0)
                || (map == null)) {
            return;
        }
        if (cacheFileName.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCacheMap(cacheFileName, map);
        intent.putExtra("com.mivorio.dev781143.app1014554.extra.FILENAME", cacheFileName);
        savingFileName = cacheFileName;
        // ContextCompat uses startForegroundService from API 26 and plain startService below that.
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Reuses a registered map for the file if there is one and reattaches this service's
     * listeners. Otherwise it installs a new map, which takes the outgoing map's items when merging,
     * and starts loading the file. currentFileName is updated in both cases.
     */
    private void openCacheFile(String cacheFileName, boolean merge) {
        AudioCacheMap map = getCacheMap(cacheFileName);
        if (map == null) {
            // The outgoing map is kept only so that its items can be merged into the replacement.
            AudioCacheMap outgoing = cacheMap;
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            // With merge, the new map keeps the outgoing map's items until the file has loaded.
            if ((merge) && (outgoing != null)) {
                cacheMap.merge(outgoing);
            }
            // The new map is registered before loading starts, so a later LOADED for this file
            // finds it again through getCacheMap.
            registerCacheMap(cacheFileName, cacheMap);
            startLoading(cacheFileName);
        } else {
            // Listeners are reattached because a registered map may have been detached from them,
            // as onDestroy does to the current map.
            map.fileOperationListener = mapListener;
            map.statusListener = statusListener;
            // Checking for the same map avoids merging a map into itself when the registered map
            // is already the current one.
            if ((merge) && (cacheMap != null) && (map != cacheMap)) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFileName = cacheFileName;
    }

    /**
     * Timestamps in milliseconds: a change at 1000 and a save confirmed at 900 give true; a save
     * confirmed at 1200 gives false. Both start at zero, so nothing counts as unsaved until the
     * first status change.
     */
    private boolean hasUnsavedChanges() {
        return ((lastChangeTime > lastSaveTime));
    }

    /**
     * Built once and reused. Later calls change its content text and progress in place, so each
     * notification starts from what the previous one set. The channel id "audio_cache" matches the
     * channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache"))
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Writes the current map under the given name, which a SAVE_CACHE request with an explicit
     * filename can make differ from currentFileName.
     */
    private void saveCache(String cacheFileName) {
        saveFile(cacheFileName, cacheMap);
    }

    /**
     * Adding a key that is already present has no effect.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service instance.
        return new AudioCacheServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because the receiver registrations below and every broadcast depend on
        // it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels are required from API 26. IMPORTANCE_LOW shows the notification
        // without sound. The id must match the one used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            // VISIBILITY_SECRET hides the download notification on a secure lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps a map that is already set unless it is the EMPTY value, which is replaced by a
        // real map with this service's file listener.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only while its field is null, so its filter is added once
        // per instance and onDestroy can unregister it and null the field again.
        if (downloaderReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter ("com.mivorio.dev781143.app1014554.FileDownloader.broadcast.DOWNLOADED");
            receiverFilter.addAction("com.mivorio.dev781143.app1014554.FileDownloader.broadcast.DOWNLOADING");
            receiverFilter.addAction("com.mivorio.dev781143.app1014554.FileDownloader.broadcast.PROGRESS");
            receiverFilter.addAction("com.mivorio.dev781143.app1014554.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("com.mivorio.dev781143.app1014554.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter rcvrFilter = new IntentFilter("com.mivorio.dev781143.app1014554.AudioCacheSaver.broadcast.SAVED");
            rcvrFilter.addAction("com.mivorio.dev781143.app1014554.AudioCacheSaver.broadcast.CANCELLED");
            rcvrFilter.addAction("com.mivorio.dev781143.app1014554.AudioCacheSaver.broadcast.ERROR");
            rcvrFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, rcvrFilter);
                // The guard starts empty, so the first save of any name is allowed.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter rcvrFilter = new IntentFilter("com.mivorio.dev781143.app1014554.AudioCacheLoader.broadcast.LOADED");
            rcvrFilter.addAction("com.mivorio.dev781143.app1014554.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            rcvrFilter.addAction("com.mivorio.dev781143.app1014554.AudioCacheLoader.broadcast.CANCELLED");
            rcvrFilter.addAction("com.mivorio.dev781143.app1014554.AudioCacheLoader.broadcast.ERROR");
            rcvrFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, rcvrFilter);
                // The guard starts empty, so the first load of any name is allowed.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter rcvrFilter = new IntentFilter("com.mivorio.dev781143.app1014554.AudioCacheUpdater.broadcast.SAVED");
            rcvrFilter.addAction("com.mivorio.dev781143.app1014554.AudioCacheUpdater.broadcast.CANCELLED");
            rcvrFilter.addAction("com.mivorio.dev781143.app1014554.AudioCacheUpdater.broadcast.ERROR");
            rcvrFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, rcvrFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so that no helper-service result arrives while the service
        // is shutting down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Resetting the guard here lets saveIfChanged below start a save even if one was in
            // flight, although its reply is no longer received.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the guards are cleared and before the map is dropped, because saveFile needs
        // a non-null map.
        saveIfChanged();
        if (cacheMap != null) {
            // The map can stay in the static registry after the service is gone, so its listeners
            // are detached to stop it calling into this instance.
            cacheMap.statusListener = null;
            cacheMap.fileOperationListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. START does no work of its own beyond starting the
        // service.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev781143.app1014554.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev781143.app1014554.AudioCache.action.SAVE_CACHE")) {
            // Falls back to currentFileName when no FILENAME extra is given. If both are empty,
            // saveFile ignores the request.
            String cacheFile = intent.getStringExtra("com.mivorio.dev781143.app1014554.extra.FILENAME");
            if (((cacheFile == null) || (cacheFile.length() == 0))
                    && (currentFileName != null) && (currentFileName.length() > 0)) {
                cacheFile = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev781143.app1014554.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // confirmed save; without it, the save always runs unless the same file is already
            // being saved.
            if ((!onlyIfChanged) || (hasUnsavedChanges())) {
                saveCache(cacheFile);
            }
        } else if (action.equals("com.mivorio.dev781143.app1014554.AudioCache.action.LOAD_CACHE")) {
            String cacheFile = intent.getStringExtra("com.mivorio.dev781143.app1014554.extra.FILENAME");
            if (((cacheFile == null) || (cacheFile.length() == 0))
                    && (currentFileName != null) && (currentFileName.length() > 0)) {
                cacheFile = currentFileName;
            }
            // startLoading ignores an empty name and a name that is already loading.
            startLoading(cacheFile);
        } else if (action.equals("com.mivorio.dev781143.app1014554.AudioCache.action.SET_ITEM")) {
            // this action is accepted but not handled
        } else if (action.equals("com.mivorio.dev781143.app1014554.AudioCache.action.DOWNLOAD")) {
            String fromURI = intent.getStringExtra("com.mivorio.dev781143.app1014554.extra.FROM_URI");
            // Overwrite and autoplay default to false, and the autoplay PendingIntent may be
            // absent.
            startDownload(fromURI,
                    intent.getBooleanExtra("com.mivorio.dev781143.app1014554.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev781143.app1014554.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev781143.app1014554.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev781143.app1014554.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.mivorio.dev781143.app1014554.extra.FROM_URI");
            deleteCacheFile(fromURI);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver these commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again later.
        return true;
    }

    final boolean isPending(String key) {
        // Both a null set and a null key give false.
        return ((pendingDownloads != null) && (key != null) &&(pendingDownloads.contains(key)));
    }

    /**
     * Sends the general ERROR broadcast with an empty FILE and no ERROR_MESSAGE extra.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1014554.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1014554.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * loadingFileName is set before the loader starts, so a second request for the same name
     * during the load is ignored. The guard is cleared by the loader's replies for the current or
     * loading file.
     */
    final void startLoading(String cacheFileName) {
        if ((cacheFileName != null) && (cacheFileName.length() > 0)
                && (!cacheFileName.equals(loadingFileName))) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.mivorio.dev781143.app1014554.extra.FILENAME", cacheFileName);
            loadingFileName = cacheFileName;
            startService(serviceIntent);
            // A queued load for this file is now satisfied, so the queue entry is dropped and the
            // saver receiver will not start it a second time.
            if (cacheFileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * This setter and the two like it below do nothing once onDestroy has cleared the map.
     */
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Sent on DOWNLOADED for the current file and on updater SAVED results, with the key and the
     * destination path.
     */
    final void broadcastDownloaded(String fromURI, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1014554.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1014554.extra.FROM_URI", fromURI);
        intent.putExtra("com.mivorio.dev781143.app1014554.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    public final boolean startDownload(String fromURI, boolean overwrite, boolean playWhenBuffered,
                                       PendingIntent intent)
    {
        // A repeated request for a pending key changes nothing: no foreground call and no counter
        // increment. Nor do the requests that return before the download is handed over.
        if (isPending(fromURI)) {
            return true;
        }
        // Returns false, with no status change, for a null map or an empty key.
        if ((cacheMap == null) || (fromURI == null) || (fromURI.length() <= 0)) {
            return false;
        }
        // When overwrite is false and the map says the item is cached, the file on disk is
        // checked. If it exists, the item is set to READY and reported as ALREADY_IN_CACHE with no
        // download. If it is missing, the code falls through and downloads it again.
        if ((!overwrite) && (cacheMap.isCached(fromURI))) {
            String cachePath = cacheMap.getPath(fromURI);
            if (new File(cachePath).exists()) {
                cacheMap.setStatus(fromURI, CacheItem.Status.READY);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev781143.app1014554.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev781143.app1014554.extra.FROM_URI", fromURI);
                broadcastIntent.putExtra("com.mivorio.dev781143.app1014554.extra.TO_PATH", cachePath);
                broadcastManager.sendBroadcast(broadcastIntent);
                return true;
            }
        }
        // With no network, returns false before any status change, so the item keeps its previous
        // status.
        if (!NetworkUtil.isAvailable()) {
            return false;
        }
        // QUEUED is set before the handover, so cancelDownload can already send a cancel for this
        // key.
        cacheMap.setStatus(fromURI, CacheItem.Status.QUEUED);

        File directory = new File(cacheMap.getDirectory());
        // Ensures the destination directory exists; mkdirs also returns false when it already
        // does, and that result is not checked.
        directory.mkdirs();
        String fileName = cacheMap.createFileName(fromURI);
        // The file name is stored in the map before getPath is called below, so getPath returns
        // the destination that FileDownloader writes to.
        cacheMap.setFileName(fromURI, fileName);

        Intent serviceIntent = new Intent(this, FileDownloader.class);
        serviceIntent.putExtra("com.mivorio.dev781143.app1014554.extra.FROM_URI", fromURI);
        serviceIntent.putExtra("com.mivorio.dev781143.app1014554.extra.TO_PATH", cacheMap.getPath(fromURI));
        serviceIntent.putExtra("com.mivorio.dev781143.app1014554.extra.ACCEPT_HEADER", "audio/*");
        serviceIntent.putExtra("com.mivorio.dev781143.app1014554.extra.AUTOPLAY", playWhenBuffered);
        // The current file name travels with the download and comes back in its broadcasts, where
        // it decides whether the result updates this map or is forwarded to the updater.
        serviceIntent.putExtra("com.mivorio.dev781143.app1014554.extra.AUDIO_CACHE_FILENAME", currentFileName);
        serviceIntent.putExtra("com.mivorio.dev781143.app1014554.extra.TIMESTAMP", System.currentTimeMillis());
        if (intent != null) {
            serviceIntent.putExtra("com.mivorio.dev781143.app1014554.extra.AUTOPLAY_INTENT", intent);
        }
        // FileDownloader is always given false here. The overwrite argument only decides whether
        // the cached-file check above runs.
        serviceIntent.putExtra("com.mivorio.dev781143.app1014554.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        serviceIntent.putStringArrayListExtra("com.mivorio.dev781143.app1014554.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        // The content text is reset because the shared builder may still show the file name from
        // an earlier progress update.
        Notification notification = getNotificationBuilder().setContentText("")
            .build();
        // Each download handed to FileDownloader counts one active download and enters foreground
        // with the shared notification id.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        startService(serviceIntent);
        // The key is added after the downloader starts; the receivers remove it when a DOWNLOADED,
        // CANCELLED or ERROR result arrives.
        addPendingDownload(fromURI);
        return true;
    }

    /**
     * Used both by the map's file-operation listener and by deleteCacheFile's callback.
     */
    final void broadcastDeleted(String fromURI, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1014554.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1014554.extra.FROM_URI", fromURI);
        intent.putExtra("com.mivorio.dev781143.app1014554.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Skips files flagged as not found and the current file, then asks the loader to read the file
     * with MERGE_AND_DELETE. On LOADED in that mode, the loader receiver merges the current items
     * into the loaded map, adopts it, deletes the file and flags it so it is not merged again.
     */
    public final void mergeCacheFile(String cacheFilename) {
        if (cacheFilename.length() > 0) {
            boolean notFound = false;
            if (cacheFilename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    // The default false means a file with no flag is merged.
                    notFound = prefs.getBoolean("notfound_" + cacheFilename, false);
                }
            }
            if (!notFound) {
                if (!cacheFilename.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev781143.app1014554.extra.FILENAME", cacheFilename);
                    intent.putExtra("com.mivorio.dev781143.app1014554.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Sends the key or file name in FILE and the message in ERROR_MESSAGE.
     */
    final void broadcastError(String filename, String error) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1014554.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1014554.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.mivorio.dev781143.app1014554.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Cases: the same name as the current file does nothing. With a current file, that map is
     * registered and saved, then the new file opens without merging. With no current file yet, the
     * new file opens with merging, so items gathered before any file was opened carry over. With
     * no map at all, the file opens without merging.
     */
    public final void switchFile(String cacheFileName) {
            if (cacheFileName.length() <= 0){
                return;
            }
            if (cacheMap != null) {
                if (cacheFileName.equals(currentFileName)) {
                    return;
                }
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    // Registering first keeps the outgoing map reachable by its name, so opening
                    // that file again later reuses it instead of loading it from disk.
                    registerCacheMap(currentFileName, cacheMap);
                    saveCache(currentFileName);
                } else {
                    openCacheFile(cacheFileName, true);
                    return;
                }
            }
        openCacheFile(cacheFileName, false);
    }

    public final boolean queueDownload(String fromURI) {
       // The same as a download with no overwrite, no autoplay and no PendingIntent, so an item
       // already cached and present on disk is only reported as ALREADY_IN_CACHE.
       return startDownload(fromURI, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request. The status changes later, when
     * FileDownloader's CANCELLED broadcast reaches the receiver, not here.
     */
    public final void cancelDownload(String fromURI) {
        if ((cacheMap == null) || (fromURI == null) || (fromURI.length() <= 0)) {
            return;
        }
        CacheItem.Status status = cacheMap.getStatus(fromURI);
        if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
            Intent serviceIntent = new Intent("com.mivorio.dev781143.app1014554.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            serviceIntent.putExtra("com.mivorio.dev781143.app1014554.extra.FROM_URI", fromURI);
            serviceIntent.putExtra("com.mivorio.dev781143.app1014554.extra.TIMESTAMP", System.currentTimeMillis());
            // The current file name lets the receiver match the cancel result to this map.
            serviceIntent.putExtra("com.mivorio.dev781143.app1014554.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(serviceIntent);
        }
    }

    /**
     * Returns false for a null map, an empty key, no network, or a key the map does not report as
     * cached. Otherwise it returns true at once, even when the path is empty; the result of the
     * deletion arrives later through a broadcast.
     */
    public final boolean deleteCacheFile(String fromURI) {
        if ((cacheMap == null) || (fromURI == null) || (fromURI.length() <= 0)) {
            return false;
        } else if (!NetworkUtil.isAvailable()) {
            return false;
        }
        if (cacheMap.isCached(fromURI)) {
            String filePath = cacheMap.getPath(fromURI);
            if ((filePath != null) && (filePath.length() > 0)) {
                if (new File(filePath).exists()) {
                    // The callback runs after the background deletion and reads the map field at
                    // that moment. On success it marks the item as not downloaded and READY and
                    // broadcasts DELETED; on failure it broadcasts ERROR.
                    FileDeleteTask.DeleteCallback cb = new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                cacheMap.setDownloaded(fromURI, false);
                                cacheMap.setStatus(fromURI, CacheItem.Status.READY);
                                broadcastDeleted(fromURI, filePath);
                            } else {
                                broadcastError(fromURI, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    };
                    FileDeleteTask task = new FileDeleteTask(cb);
                    task.execute(filePath);
                } else {
                    // The file is already gone, so the item is reset at once and no DELETED
                    // broadcast is sent.
                    cacheMap.setDownloaded(fromURI, false);
                    cacheMap.setStatus(fromURI, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * When there is no map, this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public final boolean hasCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * When there is no map, this returns an empty string rather than null.
     */
    public final String getCachePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * Sent after a normal load of the current file and after a merge-and-delete load.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1014554.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1014554.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the saver or the loader cancels the operation this service was waiting for.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1014554.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1014554.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles FileDownloader progress and results. A result changes the current map only when the
     * download carries currentFileName or the key is already in the map. DOWNLOADED results for
     * other files are also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.mivorio.dev781143.app1014554.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started while the same cache file was current. A
            // download started under another file, or before any file was opened, compares false.
            final boolean currentCacheFile = ((null != fileName) && (fileName.equals(currentFileName)));
            if ("com.mivorio.dev781143.app1014554.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromURI = intent.getStringExtra("com.mivorio.dev781143.app1014554.extra.FROM_URI");
                if ((null != fromURI) && (fromURI.length() > 0)) {
                    if ((currentCacheFile) || (cacheMap.contains(fromURI))) {
                        String toPath = intent.getStringExtra("com.mivorio.dev781143.app1014554.extra.TO_PATH");
                        cacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADING);
                        // The key is added again here, so a download reported by FileDownloader is
                        // tracked even if startDownload in this instance did not add it.
                        addPendingDownload(fromURI);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev781143.app1014554.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev781143.app1014554.extra.FROM_URI", fromURI);
                        broadcastIntent.putExtra("com.mivorio.dev781143.app1014554.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.mivorio.dev781143.app1014554.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev781143.app1014554.extra.FROM_URI");
                if ((null != fromURI) && (fromURI.length() > 0)) {
                    if ((currentCacheFile) || (cacheMap.contains(fromURI))) {
                        String toPath = intent.getStringExtra("com.mivorio.dev781143.app1014554.extra.TO_PATH");
                        cacheMap.setDownloaded(fromURI, true);
                        cacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev781143.app1014554.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // A PendingIntent that has been cancelled is skipped without any
                            // further effect.
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev781143.app1014554.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Evaluated before the key is removed below, because isPending would
                        // return false for it afterwards.
                        boolean isPending = currentCacheFile || isPending(fromURI);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromURI, toPath);
                        if (isPending) {
                            // When the count drops to zero, it is clamped, the map is saved if
                            // changed, and stopForeground(true) also removes the download
                            // notification.
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                        }
                    // downloads that belong to another cache file are recorded by the updater service
                    if (!currentCacheFile) {
                        // Forwards all of the downloader's extras, plus the file name, key and
                        // path, to AudioCacheUpdater as SET_DOWNLOADED. This happens only when all
                        // three values are non-empty, and also when the key exists in the current
                        // map.
                        String filePath = intent.getStringExtra("com.mivorio.dev781143.app1014554.extra.TO_PATH");
                        if ((fileName != null) && (!fileName.isEmpty())
                                && (fromURI != null) && (!fromURI.isEmpty())
                                && (filePath != null) && (!filePath.isEmpty())) {
                            Intent serviceIntent = new Intent("com.mivorio.dev781143.app1014554.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.mivorio.dev781143.app1014554.extra.AUDIO_CACHE_FILENAME", fileName);
                            serviceIntent.putExtra("com.mivorio.dev781143.app1014554.extra.KEY", fromURI);
                            serviceIntent.putExtra("com.mivorio.dev781143.app1014554.extra.PATH", filePath);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            // Shows the file name of the destination in the foreground notification. For example,
            // "/data/cache/a1.mp3" becomes "a1.mp3"; a path with neither '/' nor '\' is shown
            // whole.
            if ("com.mivorio.dev781143.app1014554.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromURI = intent.getStringExtra("com.mivorio.dev781143.app1014554.extra.FROM_URI");
                if ((null != fromURI) && (fromURI.length() > 0)) {
                    if ((currentCacheFile) || (cacheMap.contains(fromURI))) {
                        final long progress = intent.getLongExtra("com.mivorio.dev781143.app1014554.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.mivorio.dev781143.app1014554.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev781143.app1014554.extra.TO_PATH");
                        if (path == null) {
                            path = "";
                        } else {
                            int idx = path.lastIndexOf('/');
                            if (idx < 0) {
                                idx = path.lastIndexOf('\\');
                            }
                            if (idx >= 0) {
                                path = path.substring(idx + 1);
                            }
                        }
                        // The byte counts are cast to int for setProgress, with total as the
                        // maximum.
                        Notification notification = getNotificationBuilder().setContentText(path)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Using the same id as startForeground updates the foreground notification
                        // in place instead of adding another one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.mivorio.dev781143.app1014554.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev781143.app1014554.extra.FROM_URI");
                if ((null != fromURI) && (fromURI.length() > 0)) {
                    if ((currentCacheFile) || (cacheMap.contains(fromURI))) {
                        // The map status changes whenever the key belongs here. The pending set
                        // and the counter change only for the current file or a pending key.
                        cacheMap.setStatus(fromURI, CacheItem.Status.CANCELLED);
                        if (currentCacheFile || isPending(fromURI)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.mivorio.dev781143.app1014554.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev781143.app1014554.extra.FROM_URI");
                if ((null != fromURI) && (fromURI.length() > 0)) {
                    if ((currentCacheFile) || (cacheMap.contains(fromURI))) {
                        // ERROR is set first, so status listeners hear about it before the error
                        // broadcast goes out.
                        cacheMap.setStatus(fromURI, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev781143.app1014554.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev781143.app1014554.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As broadcastError sends it: the key in FILE, the message in
                            // ERROR_MESSAGE. With no message, sendError sends ERROR with an empty
                            // FILE.
                            broadcastIntent.putExtra("com.mivorio.dev781143.app1014554.extra.ERROR_MESSAGE", errorMessage);
                            broadcastIntent.putExtra("com.mivorio.dev781143.app1014554.extra.FILE", fromURI);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            sendError();
                        }
                        // Does the same pending and counter cleanup as the CANCELLED branch, so a
                        // failed download also lets the service leave the foreground.
                        if (currentCacheFile || isPending(fromURI)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on replies whose FILENAME equals savingFileName, so replies for other or older
     * saves are ignored. Each accepted reply clears the guard and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1014554.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.mivorio.dev781143.app1014554.extra.FILENAME");
                if (cacheFileName != null) {
                    if (cacheFileName.equals(savingFileName)) {
                        // This is the only place lastSaveTime is set, so a save counts only once
                        // the saver confirms it.
                        lastSaveTime = System.currentTimeMillis();
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev781143.app1014554.AudioCache.broadcast.SAVED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev781143.app1014554.extra.FILENAME", cacheFileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        savingFileName = "";
                        if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                            // startLoading already clears queuedFileName when the names match, and
                            // it is cleared here in any case.
                            startLoading(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev781143.app1014554.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.mivorio.dev781143.app1014554.extra.FILENAME");
                if (cacheFileName != null) {
                    if (cacheFileName.equals(savingFileName)) {
                        broadcastCancelled(cacheFileName);
                        savingFileName = "";
                        if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                            startLoading(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev781143.app1014554.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.mivorio.dev781143.app1014554.extra.FILENAME");
                if (cacheFileName != null) {
                    if (cacheFileName.equals(savingFileName)) {
                        sendError();
                        savingFileName = "";
                        if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                            startLoading(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies in two modes. With MERGE_AND_DELETE, a separately loaded file is
     * folded into the current one. Otherwise, a finished load of the current file is installed.
     * Replies for other files are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1014554.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.mivorio.dev781143.app1014554.extra.FILENAME");
                if ((cacheFileName != null) && (cacheFileName.length() > 0)) {
                    if (intent.getBooleanExtra("com.mivorio.dev781143.app1014554.extra.MERGE_AND_DELETE", false)) {
                        boolean broadcast = false;
                        if ((cacheFileName.length() > 0) && (!cacheFileName.equals(currentFileName))) {
                            // Nothing happens unless a map is registered under the loaded file's
                            // name. With no such map, no LOADED broadcast is sent.
                            AudioCacheMap map = getCacheMap(cacheFileName);
                            if (map != null) {
                                map.fileOperationListener = mapListener;
                                map.statusListener = statusListener;
                                if ((map != cacheMap) && (cacheMap != null)) {
                                    // The current items are merged into the loaded map, which then
                                    // replaces cacheMap.
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                // The merged map now stands for the current file. When
                                // currentFileName is empty, this registration is ignored.
                                registerCacheMap(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion runs in the background, and its
                                // result is not used.
                                File file = getFileStreamPath(cacheFileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask.DeleteCallback cb = new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    };
                                    FileDeleteTask task = new FileDeleteTask(cb);
                                    task.execute(path);
                                }
                                // The file is flagged and its registry entry dropped, so
                                // mergeCacheFile does not merge it again and it cannot be reopened
                                // from the registry.
                                markNotFound(AudioCacheService.this, cacheFileName);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(cacheFileName);
                                }
                                broadcast = true;
                            }
                        }
                        if (broadcast) {
                            // The merge counts as a change, so the next save-if-changed writes the
                            // merged map to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFileName);
                        }
                    } else {
                        // A LOADED reply in normal mode is applied only if the file is still
                        // current. openCacheFile then reuses the registered map: it merges the
                        // current items into it if it differs from cacheMap, or only reattaches
                        // listeners if it is the same map.
                        if (cacheFileName.equals(currentFileName)) {
                            openCacheFile(cacheFileName, true);
                            if (cacheFileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            // The load counts as a change, so the loaded state is saved at the
                            // next save-if-changed.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev781143.app1014554.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.mivorio.dev781143.app1014554.extra.FILENAME");
                if (cacheFileName != null) {
                    if (cacheFileName.equals(loadingFileName)) {
                        broadcastCancelled(cacheFileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev781143.app1014554.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.mivorio.dev781143.app1014554.extra.FILENAME");
                // In merge mode, a missing file is flagged so it is not tried again; no error is
                // broadcast.
                if (intent.getBooleanExtra("com.mivorio.dev781143.app1014554.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, cacheFileName);
                } else {
                    if (cacheFileName != null) {
                        if (cacheFileName.equals(loadingFileName)) {
                            sendError();
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev781143.app1014554.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.mivorio.dev781143.app1014554.extra.FILENAME");
                // Errors in merge mode are dropped without a broadcast or a flag, so
                // mergeCacheFile can try that file again later.
                if (!intent.getBooleanExtra("com.mivorio.dev781143.app1014554.extra.MERGE_AND_DELETE", false)) {
                    if (cacheFileName != null) {
                        if (cacheFileName.equals(loadingFileName)) {
                            sendError();
                            loadingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were recorded into another cache file.
     * Each result clears the key from pendingDownloads and decrements the counter only if the key
     * was pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1014554.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev781143.app1014554.extra.KEY");
                if ((fromURI != null) && (fromURI.length() > 0)) {
                    String path = intent.getStringExtra("com.mivorio.dev781143.app1014554.extra.PATH");
                    // Autoplay and its PendingIntent come from the downloader extras that were
                    // forwarded to the updater.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev781143.app1014554.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev781143.app1014554.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    boolean isPending = isPending(fromURI);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromURI, path);
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // DOWNLOADED is broadcast whether or not the key was pending; only the
                        // bookkeeping differs.
                        broadcastDownloaded(fromURI, path);
                    }
                }
            } else if ("com.mivorio.dev781143.app1014554.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev781143.app1014554.extra.KEY");
                if ((fromURI != null) && (fromURI.length() > 0)) {
                    // CANCELLED and ERROR results from the updater only update the pending
                    // bookkeeping and send no broadcast of their own.
                    if (isPending(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev781143.app1014554.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev781143.app1014554.extra.KEY");
                if ((fromURI != null) && (fromURI.length() > 0)) {
                    if (isPending(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
