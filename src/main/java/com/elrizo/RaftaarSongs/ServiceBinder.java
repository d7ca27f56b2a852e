package com.elrizo.RaftaarSongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client the local service itself.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
