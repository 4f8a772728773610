/*
 * Holds the service given at construction and returns it unchanged from getService, typed by T so
 * the client needs no cast.
 */
package com.raltemex.sholawatbanjarimqoffline;

import android.os.Binder;

// Binder that hands a client in the same process the service it is bound to
public class LocalBinder<T> extends Binder {
	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
