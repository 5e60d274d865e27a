/*
 * Binder that holds only a weak reference to its service, for clients bound in the same process.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that AudioService and AudioCacheService return from onBind. A bound client reads the
 * service through serviceReference; the weak reference keeps a client-held binder from keeping a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so every reader must check it.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(final T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
