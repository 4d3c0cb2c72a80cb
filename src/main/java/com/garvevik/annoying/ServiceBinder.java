package com.garvevik.annoying;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service hands to its clients: it leads back to the service itself. */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
