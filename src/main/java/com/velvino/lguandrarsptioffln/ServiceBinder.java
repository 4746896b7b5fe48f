/*
 * Wraps a service in a Binder so a client in the same process gets the service itself through
 * getService.
 */
package com.velvino.lguandrarsptioffln;

import android.os.Binder;

/**
 * The binder a local service returns from onBind: it hands the service itself to the client.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
