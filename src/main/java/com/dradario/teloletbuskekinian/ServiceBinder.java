package com.dradario.teloletbuskekinian;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service returns from onBind. A bound screen takes the service from
 * serviceReference; the reference is weak, so a binder kept by a client does not keep a destroyed
 * service alive.
 */
final class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
