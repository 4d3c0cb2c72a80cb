package com.garvevik.annoying;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Android's part for the app, which Robolectric leaves out: it creates each service that is
 * started or bound, serves its binder to bindService, and hands each started intent to its
 * service's onStartCommand. Media files play for a second. A test ends with finish(), so that
 * nothing that it started runs on into the next test.
 */
final class AndroidHost {
    static final int TRACK_MILLIS = 1000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    /** The worker threads of the IntentServices created here. */
    private final List<Looper> workers = new ArrayList<>();
    private final AtomicInteger tasksUnderWay = new AtomicInteger();
    private int startId;

    AndroidHost() {
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // AsyncTasks run on Android's serial executor, counted until each has posted its result.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasksUnderWay.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasksUnderWay.decrementAndGet();
                }
            });
        });
        bindable(new Intent("com.garvevik.annoying.soundboard.action.START", null, app, SoundboardService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    /** Serves the binder of the intent's service to a bindService call with an equal intent. */
    private void bindable(Intent intent) {
        Service service = service(serviceClass(intent));
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    /** The running instance of the service, created as Android creates it on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()) {
            service.onDestroy();
            service = null;
        }
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
            if (service instanceof IntentService) {
                workers.add(ReflectionHelpers.getField(service, "mServiceLooper"));
            }
        }
        return (T) service;
    }

    /** Delivers the posted work, broadcasts and started intents until none is left. */
    void run() {
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Robolectric records a bind as a start too; Android starts nothing for it.
            Intent started = intent;
            if (bindIntents.stream().noneMatch(bound -> bound.filterEquals(started))) {
                deliver(intent);
            }
        }
    }

    /** Runs as above until the condition holds, giving the services' worker threads time. */
    void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        run();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            run();
        }
    }

    /** Runs as above until no work is under way: no AsyncTask, worker thread or posted work. */
    void finish() {
        runUntil(() -> tasksUnderWay.get() == 0
                && workers.stream().allMatch(worker -> !worker.getThread().isAlive() || shadowOf(worker).isIdle())
                && shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null);
    }

    void deliver(Intent intent) {
        service(serviceClass(intent)).onStartCommand(intent, 0, ++startId);
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
