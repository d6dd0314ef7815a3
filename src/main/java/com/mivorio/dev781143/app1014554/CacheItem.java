package com.mivorio.dev781143.app1014554;

/**
 * One entry of an AudioCacheMap: the state of a track's download and the file it went to.
 */
public class CacheItem {

    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /**
     * Set while the downloaded file is kept in the cache.
     */
    public boolean keep;
    public Status status = Status.NONE;
    /**
     * Name of the file within AudioCacheMap.getDirectory(); empty until a download is started.
     */
    public String fileName = "";
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

}
