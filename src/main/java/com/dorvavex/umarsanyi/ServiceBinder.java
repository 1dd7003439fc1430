package com.dorvavex.umarsanyi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder handing a bound client its service. The reference is weak so a client that keeps
 * the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
