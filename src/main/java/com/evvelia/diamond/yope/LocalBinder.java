/*
 * Holds the service weakly, so a client keeping the binder never keeps the service alive; get()
 * returns null once the service is collected.
 */
package com.evvelia.diamond.yope;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself, within the app's process.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
