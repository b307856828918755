package com.Selsalio.lagubersinarmahesalenar;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** What the app's bound services return from onBind: a weak reference to the service itself. */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
