/*
 * Hands a client its service through a weak reference, so ref.get() returns null once the service
 * has been collected, and every caller must check for that.
 */
package com.callerio.twicelyricswallpaper;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: clients take the service itself from ref. The reference is weak so
 * that a binder kept by the system does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> ref;

    public ServiceBinder(T service)
    {
        ref = new WeakReference<>(service);
    }
}
