package com.dorvezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does Android's part for the app under Robolectric, its host here: hands the app the jUPnP
 * service that it binds, starts the launcher, runs the services that the app starts and the main
 * looper. The tests and the README's start command (AppStart) run the app through it.
 */
public final class Host {

    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** The services that the app stopped (stopService or stopSelf), in order. */
    public static final List<Class<?>> stopped = new ArrayList<>();

    /** Starts AndroidUpnpServiceImpl and makes the app's bindService hand over its binder. */
    public static AndroidUpnpService bindUpnp() {
        reset();
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<AndroidUpnpServiceImpl> upnp = Robolectric.buildService(AndroidUpnpServiceImpl.class).create();
        services.put(AndroidUpnpServiceImpl.class, upnp);
        IBinder binder = upnp.get().onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AndroidUpnpServiceImpl.class), binder);
        return (AndroidUpnpService) binder;
    }

    /** Starts the launcher activity as Android does, after bindUpnp, and runs what it starts. */
    public static CastActivity launch() {
        bindUpnp();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), CastActivity.class);
        CastActivity activity = Robolectric.buildActivity(CastActivity.class, main).setup().get();
        run();
        return activity;
    }

    /** Idles the main looper and runs each service that the app started, one instance a class. */
    @SuppressWarnings("unchecked")
    public static void run() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null) {
                ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
                component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            }
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
                ServiceController<? extends Service> controller = services.get(cls);
                if (controller == null) {
                    controller = Robolectric.buildService(cls, intent).create();
                    services.put(cls, controller);
                }
                controller.withIntent(intent).startCommand(0, 0);
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    stop(cls);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            try {
                stop(Class.forName(intent.getComponent().getClassName()));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void stop(Class<?> cls) {
        stopped.add(cls);
        ServiceController<? extends Service> controller = services.remove(cls);
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Runs the app until the condition holds or about ten seconds pass; returns the condition. */
    public static boolean idle(BooleanSupplier until) {
        for (int i = 0; i < 200 && !until.getAsBoolean(); i++) {
            run();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return until.getAsBoolean();
    }

    /** Destroys the services of the previous run, so that their threads and ports are freed. */
    static void reset() {
        for (ServiceController<? extends Service> controller : services.values()) {
            try {
                controller.destroy();
            } catch (RuntimeException e) {
                // a service of an earlier application that is already gone
            }
        }
        services.clear();
        stopped.clear();
    }
}
