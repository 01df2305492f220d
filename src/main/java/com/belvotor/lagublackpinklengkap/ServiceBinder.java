package com.belvotor.lagublackpinklengkap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by a local service. Clients in this process read the service object from
 * reference; the weak reference keeps a leaked binder from holding a destroyed service.
 */
class ServiceBinder<T> extends Binder {

    final WeakReference<T> reference;

    ServiceBinder(T service) {
        reference = new WeakReference<T>(service);
    }
}
