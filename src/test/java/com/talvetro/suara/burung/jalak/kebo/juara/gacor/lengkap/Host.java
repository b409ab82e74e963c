/*
 * Gives Robolectric tests the service wiring Android would give the running app. Each service
 * class is created once and its controller is kept under the class name. Binders are registered so
 * that bindService with the listed actions gets that instance's binder. Intents passed to
 * startService are fed into onStartCommand with rising start ids. Tests build a Host before the
 * activity, then call idle or waitFor after each action, because nothing started or posted runs
 * until then.
 */
package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does what Android does for the running app under Robolectric: one real instance per service,
 * bindService answered with that instance's binder, each started intent delivered to it, the main
 * looper run so local broadcasts arrive, and MediaPlayer told each sound's duration.
 */
final class Host {
    /**
     * Prepended to short action names, so "audio.action.START" becomes the full action string.
     */
    static final String PREFIX = "com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by fully qualified class name, so a class gets at most one controller and every start
     * reaches the instance that was bound.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared by all services and pre-incremented, so the first delivered start id is 1.
     */
    private int startId;

    Host(final int durationMillis) {
        // Every data source reports the same duration with no preparation delay; Host(10000) makes
        // each track last ten seconds.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
        bindable(AudioService.class, PREFIX + "audio.action.START", PREFIX + "audio.action.PLAY");
        bindable(AudioCacheService.class, PREFIX + "AudioCache.action.START");
    }

    private void bindable(Class<? extends Service> serviceClass, String... actions) {
        ComponentName component = new ComponentName(app, serviceClass);
        // onBind runs once, creating the service if needed, so every action registered below hands
        // out the same binder.
        IBinder binder = service(component).onBind(null);
        for (String action : actions) {
            // The registration matches only a bind intent with this action and this component.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, serviceClass), component, binder);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // The cast holds because the controller stored under T's class name was built from that
        // same class.
        return (T) service(new ComponentName(app, serviceClass));
    }

    /**
     * Creates the service on first use and runs onCreate through create(); a class name that
     * cannot be loaded becomes an IllegalStateException.
     */
    private Service service(ComponentName component) {
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Stored only after create() returns, so a failed build leaves no entry behind.
            services.put(component.getClassName(), controller);
        }
        return controller.get();
    }

    /** Delivers the started intents and runs the main looper until neither has anything left. */
    void idle() {
        Intent intent;
        // One pass is not enough, because a delivered start or a looper task can post more work or
        // start more services; the loop ends only after a pass finds no started intent and the
        // main looper idle.
        do {
            // The looper runs first, so broadcasts and posted work that start services are handled
            // before the queue is read.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                // Makes sure a service that was started but never bound exists before its
                // controller is looked up.
                service(intent.getComponent());
                services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            }
        } while (intent != null || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Idles until the condition holds, giving worker threads time; fails after ten seconds. */
    void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time; it is not looper time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs idle before each check, so results that worker threads post to the main looper
            // are delivered first.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a condition met on the final pass
            // still succeeds.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            try {
                // A real sleep gives background threads time to work; it does not move the main
                // looper clock.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
