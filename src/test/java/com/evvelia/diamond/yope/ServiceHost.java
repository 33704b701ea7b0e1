/*
 * Fakes the Android service lifecycle for Robolectric tests. A test first registers services with
 * bindable so that bindService calls resolve, then calls pump or waitFor. pump idles the main
 * looper, destroys services that stopped themselves, and delivers each recorded startService
 * intent with a rising start id to the one cached instance of its class. The services map,
 * lastStart and stopped are shared between pump and reapStopped, and reaping always runs before
 * the next intent is delivered. Building a host also wipes the listed static singletons, once for
 * each new Application instance.
 */
package com.evvelia.diamond.yope;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of the Android host for services under Robolectric, which only records start and
 * bind requests: each started intent goes to one live instance of its service, and the bind
 * intents the app uses reach that same instance's binder.
 */
final class ServiceHost {
    /**
     * Holds the Application seen by the previous host, so the statics are cleared only once per
     * Application even if several hosts are built.
     */
    private static Application lastApp;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Live controllers keyed by service class name. There is at most one instance per class until
     * reapStopped destroys it.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts up from 1 across all services, so lastStart can tell a stopSelf(id) for the latest
     * start from one for an earlier start.
     */
    private int startId;

    /** A new test is a new process: the app's static state from the last one is dropped. */
    ServiceHost() {
        if (app != lastApp) {
            lastApp = app;
            clearStatic(LocalBroadcastManager.class, "mInstance");
            clearStatic(AudioCacheService.class, "cacheMaps");
            clearStatic(AudioService.class, "instance");
        }
    }

    private static void clearStatic(Class<?> cls, String field) {
        try {
            Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            // The first null is the receiver, which a static field ignores; the second is the
            // value stored.
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test when the host is built, rather than silently keeping
            // state from the last test.
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        // Creates the service only on the first request. Later calls, including pump's deliveries,
        // return the same instance, so bound and started callers share its state.
        ServiceController<? extends Service> controller = services.get(cls.getName());
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Lets bindService with these actions reach the service's live instance. */
    <T extends Service> T bindable(Class<T> cls, String... actions) {
        T service = service(cls);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, cls);
            // Registers the binder that onBind returns now for an intent with this action and
            // component.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
        }
        return service;
    }

    /**
     * Runs the main looper and hands every started intent to its service, until both are quiet. A
     * service that stopped itself (stopSelf(), or stopSelf(id) for its last start) is destroyed,
     * as Android would, so the next intent starts a new one.
     */
    void pump() {
        // Caps the rounds at 1000 so a service that keeps starting itself cannot hang the test;
        // after that the method returns without error.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Reaping comes before the next intent is taken, so an intent for a stopped service
            // builds a fresh instance through service().
            reapStopped();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            try {
                Service service = service(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class));
                // A stopSelf() leaves the id as it is; an IntentService worker's stopSelf(id) for an
                // earlier start, made meanwhile on its own thread, sets it and is not this call's.
                setField(org.robolectric.shadows.ShadowService.class, shadowOf(service), "stopSelfId", NO_ID);
                setField(org.robolectric.shadows.ShadowService.class, shadowOf(service), "selfStopped", false);
                // Example: the third intent delivered overall gets id 3, whatever its service, and
                // lastStart records 3 for that instance.
                lastStart.put(service, ++startId);
                service.onStartCommand(next, 0, startId);
                // A plain stopSelf() during the call marks the instance for destruction on the
                // next reap. A stopSelf(id) is judged later, by its id.
                if (shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfId() == NO_ID) {
                    stopped.add(service);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Start ids begin at 1, so this value never equals a real id and means no stopSelf(id) was
     * seen.
     */
    private static final int NO_ID = Integer.MIN_VALUE;
    private final Map<Service, Integer> lastStart = new HashMap<>();
    private final java.util.Set<Service> stopped = new java.util.HashSet<>();

    private void reapStopped() {
        // Iterates over a copy because destroyed controllers are removed from the map inside the
        // loop.
        for (ServiceController<? extends Service> controller : new java.util.ArrayList<>(services.values())) {
            Service service = controller.get();
            // byId holds when the last stopSelf(id) named the newest start: a stop id of 4 after
            // start 4 reaps the service, while a stop id of 3 after start 4 leaves it running. A
            // service with no entry in lastStart is never reaped by id.
            boolean byId = shadowOf(service).isStoppedBySelf() && lastStart.get(service) != null
                    && shadowOf(service).getStopSelfId() == lastStart.get(service);
            if (stopped.remove(service) || byId) {
                controller.destroy();
                // Removing by value drops the map entry, so service() builds a new instance next
                // time.
                services.values().remove(controller);
                lastStart.remove(service);
            }
        }
    }

    private static void setField(Class<?> cls, Object target, String field, Object value) {
        try {
            Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pumps until the condition holds, for work that runs on other threads. */
    boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        // Counted in sleeps: Robolectric's clock stands still unless a test moves it.
        for (long waited = 0; ; waited += 10) {
            // Each round delivers pending intents first, so work the condition waits on can be
            // started by those intents.
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            // Example: with a 1500 ms timeout the check fails at waited 1510, after 151 sleeps
            // plus each round's own time. A condition that holds on the first round returns true
            // with no sleep.
            if (waited > timeoutMillis) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as if it had timed out.
                return false;
            }
        }
    }
}
