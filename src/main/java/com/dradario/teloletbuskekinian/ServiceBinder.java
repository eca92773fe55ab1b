package com.dradario.teloletbuskekinian;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a bound service returns; clients reach the service through serviceReference. */
final class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
