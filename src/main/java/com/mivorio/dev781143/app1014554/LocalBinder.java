package com.mivorio.dev781143.app1014554;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for services bound within this process: a client reads the service from it.
 */
public class LocalBinder<S> extends Binder {

    public final WeakReference<S> service;

    public LocalBinder(S service) {
        this.service = new WeakReference<>(service);
    }

}
