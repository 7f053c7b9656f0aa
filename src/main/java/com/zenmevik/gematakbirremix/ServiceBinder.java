/*
 * Wraps a service in a Binder for clients in the same process, who read the service through a weak
 * reference.
 */
package com.zenmevik.gematakbirremix;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients: it holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {

    /**
     * get() returns null once the service has been collected, so clients must check the result.
     */
    public final WeakReference<S> service;

    public ServiceBinder(S service) {

        this.service = new WeakReference<>(service);
    }
}
