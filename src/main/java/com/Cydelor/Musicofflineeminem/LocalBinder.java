package com.Cydelor.Musicofflineeminem;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself, in this process. */
public class LocalBinder<T> extends Binder {

	final WeakReference<T> serviceRef;

	public LocalBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
