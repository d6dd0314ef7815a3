package com.mivorio.dev781143.app1014554;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache entries by key (the track's URL). The map is made without a Context, so its directory
 * comes from the application context that MivorioApplication hands to NetworkUtil at start: the
 * "audio_cache" folder of the app's private files.
 */
public class AudioCacheMap {

    public interface FileOperationListener {
        void onFileOperation(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Read and written from the services' worker threads as well as the main thread.
     */
    final ConcurrentHashMap<String, CacheItem> entries = new ConcurrentHashMap<>();

    CacheHost.StatusListener statusListener;
    FileOperationListener fileOperationListener;

    public AudioCacheMap(FileOperationListener fileOperationListener) {
        this.fileOperationListener = fileOperationListener;
    }

    /**
     * The other map's items replace this map's items of the same key.
     */
    public final void merge(AudioCacheMap other) {
        entries.putAll(other.entries);
    }

    public final boolean contains(String key) {
        return entries.containsKey(key);
    }

    /**
     * An entry is cached while its downloaded file is kept.
     */
    public final boolean isCached(String key) {
        CacheItem item = entries.get(key);
        return (item != null) && item.keep;
    }

    /**
     * A key without an entry gives CacheItem.empty().
     */
    public final CacheItem getItem(String key) {
        CacheItem item = entries.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public final CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The setters below add an entry for a key not yet in the map, except setProgress.
     */
    private CacheItem getOrAddItem(String key) {
        CacheItem item = entries.get(key);
        if (item == null) {
            CacheItem created = CacheItem.empty();
            item = entries.putIfAbsent(key, created);
            if (item == null) {
                item = created;
            }
        }
        return item;
    }

    public final void setStatus(String key, CacheItem.Status status) {
        getOrAddItem(key).status = status;
        CacheHost.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public final void setProgress(String key, int progress) {
        CacheItem item = entries.get(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    public final void setDownloaded(String key, boolean downloaded) {
        getOrAddItem(key).keep = downloaded;
    }

    /**
     * A file left under the entry's previous name is deleted, and the result is told to
     * fileOperationListener.
     */
    public final void setFileName(String key, String fileName) {
        String oldPath = getPath(key);
        getOrAddItem(key).fileName = fileName;
        if ((oldPath.length() > 0) && (!oldPath.equals(getPath(key)))) {
            File oldFile = new File(oldPath);
            if (oldFile.exists()) {
                boolean success = oldFile.delete();
                FileOperationListener listener = fileOperationListener;
                if (listener != null) {
                    listener.onFileOperation(key, oldPath, success);
                }
            }
        }
    }

    /**
     * The key's hash with the URL's extension, numbered while a file of that name exists, so a
     * new download never lands on a file already in the directory.
     */
    public final String createFileName(String key) {
        String base = Integer.toHexString(key.hashCode());
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        if (extension.length() > 0) {
            extension = "." + extension;
        }
        String fileName = base + extension;
        for (int i = 1; new File(getDirectory(), fileName).exists(); i++) {
            fileName = base + "_" + i + extension;
        }
        return fileName;
    }

    /**
     * The full path of the key's file, or "" while the key has no file name.
     */
    public final String getPath(String key) {
        String fileName = getItem(key).fileName;
        if (fileName.length() <= 0) {
            return "";
        }
        return new File(getDirectory(), fileName).getAbsolutePath();
    }

    public final String getDirectory() {
        return new File(NetworkUtil.context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

}
