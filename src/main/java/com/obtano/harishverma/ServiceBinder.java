/*
 * Generic over the service type, so a client calls serviceReference.get() and gets a typed
 * service, or null once the service has been collected.
 */
package com.obtano.harishverma;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands its clients: it carries only a weak reference to the service,
 * so a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<T>(service);
    }
}
