/*
 * Lets a bound screen reach its service through a weak reference, so the binder alone doesn't keep
 * the service in memory.
 */
package com.mp3.master.kicau.burung.lengkap;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the screens by the services they bind; it holds the service weakly.
 */
public class ServiceBinder<T extends Service> extends Binder {
    /**
     * get() returns null once the service has been collected, so callers must check it.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
