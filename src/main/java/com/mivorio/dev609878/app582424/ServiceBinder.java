/*
 * Wraps a service in a binder for clients in the same process. The weak reference lets the service
 * be collected, after which serviceRef.get() returns null, so clients must check for it.
 */
package com.mivorio.dev609878.app582424;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it holds the service weakly, so a client gets
 * the service itself with serviceRef.get().
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		serviceRef = new WeakReference<T>(service);
	}
}
