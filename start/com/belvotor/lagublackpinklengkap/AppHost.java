package com.belvotor.lagublackpinklengkap;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part that Robolectric only records: services that the app starts are created
 * and given their intents, one instance a class as on a device; bound services hand their binder
 * to bindService; IntentService queues, AsyncTasks and the main looper are run until all is
 * quiet. The media player reports every source as MEDIA_DURATION long.
 */
public final class AppHost {

    public static final int MEDIA_DURATION = 2000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final AtomicInteger pendingTasks = new AtomicInteger();
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    /** Robolectric records bindService intents as started too; these are only ever bound. */
    private final List<Intent.FilterComparison> bindOnly = new ArrayList<>();
    private int startId;

    public AppHost() {
        // A new application per test: drop the broadcast manager that served the previous one.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION, 0));
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            pendingTasks.incrementAndGet();
            background.execute(() -> {
                try {
                    command.run();
                } finally {
                    pendingTasks.decrementAndGet();
                }
            });
        });
        bindOnly.add(bindable(AudioService.class, "com.belvotor.lagublackpinklengkap.audio.action.START"));
        bindable(AudioService.class, "com.belvotor.lagublackpinklengkap.audio.action.PLAY");
        bindOnly.add(bindable(AudioCacheService.class, null));
    }

    /** Starts the manifest's launcher activity and runs the host until the app is idle. */
    public Audio482495 launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    public Audio482495 launch(Intent intent) {
        return start(intent).get();
    }

    /** Like launch; the controller stops, restarts or recreates the screen. */
    public ActivityController<Audio482495> start(Intent intent) {
        intent.setClassName(app, launcherClassName());
        ActivityController<Audio482495> controller =
                Robolectric.buildActivity(Audio482495.class, intent).setup();
        pump();
        return controller;
    }

    /** The view of a playlist row, with the list laid out as on the screen. */
    public static View row(Audio482495 activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 720, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's context menu, built as a long press builds it. */
    public static Menu contextMenu(Audio482495 activity, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        return menu;
    }

    /** The activity that the manifest declares for MAIN / LAUNCHER. */
    public String launcherClassName() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        return app.getPackageManager().queryIntentActivities(main, 0).get(0)
                .activityInfo.name;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    private Intent.FilterComparison bindable(Class<? extends Service> serviceClass, String action) {
        Intent intent = new Intent(action, null, app, serviceClass);
        IBinder binder = service(serviceClass).onBind(intent);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, serviceClass), binder);
        return new Intent.FilterComparison(intent);
    }

    /** Delivers every started service intent and waits for the work it causes. */
    public void pump() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent != null) {
                deliver(intent);
            } else if (pendingTasks.get() > 0) {
                sleep();
            } else {
                shadowOf(Looper.getMainLooper()).idle();
                if (shadowApp.peekNextStartedService() == null && pendingTasks.get() == 0) {
                    return;
                }
            }
        }
    }

    private void deliver(Intent intent) {
        if (bindOnly.contains(new Intent.FilterComparison(intent))) {
            return;
        }
        Class<?> serviceClass;
        try {
            serviceClass = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        service(serviceClass.asSubclass(Service.class));
        ServiceController<? extends Service> controller = services.get(serviceClass);
        controller.withIntent(intent).startCommand(0, ++startId);
        Service service = controller.get();
        if (service instanceof IntentService) {
            shadowOf(workerLooper((IntentService) service)).idle();
            if (shadowOf(service).isStoppedBySelf()) {
                controller.destroy();
                services.remove(serviceClass);
            }
        }
    }

    public static Looper workerLooper(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
