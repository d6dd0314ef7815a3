package com.mivorio.dev781143.app1014554;

/**
 * Something that keeps an audio cache and reports its items' status changes.
 */
public interface CacheHost {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

}
