/*
 * Carries a service reference so that a client in the same process can call it directly after
 * binding.
 */
package com.obvivo.yosi;

import android.os.Binder;

/** Hands a bound client the service itself, which runs in the client's process. */
final class ServiceBinder<T> extends Binder {

    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
