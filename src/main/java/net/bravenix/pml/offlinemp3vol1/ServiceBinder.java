package net.bravenix.pml.offlinemp3vol1;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Returned from onBind so that a client in this process reaches the service itself. The
 * reference is weak, so a binder kept by a client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
