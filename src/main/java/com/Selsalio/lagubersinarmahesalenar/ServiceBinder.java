/*
 * A Binder that carries only a weak reference, so clients call serviceRef.get() and must handle
 * null once the service has been collected.
 */
package com.Selsalio.lagubersinarmahesalenar;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a bound service hands its clients: a weak reference to the service itself, so that a binder
 * still held by a client does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
