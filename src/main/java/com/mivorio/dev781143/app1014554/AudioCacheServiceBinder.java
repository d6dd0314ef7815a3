package com.mivorio.dev781143.app1014554;

/**
 * The binder AudioCacheService returns; clients read it as a LocalBinder.
 */
public class AudioCacheServiceBinder<S> extends LocalBinder<S> {

    public AudioCacheServiceBinder(S service) {
        super(service);
    }

}
