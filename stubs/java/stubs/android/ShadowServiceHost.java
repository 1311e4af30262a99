package stubs.android;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for Android's side of started services, which Robolectric only records: startService
 * and startForegroundService of an explicit intent list the service as running in
 * ActivityManager.getRunningServices at once, then create it on the main looper (first start) and
 * deliver onStartCommand with the intent; stopService removes it from the list and delivers
 * onDestroy on the main looper, removing its foreground notification. Services left running by an earlier test's application are
 * destroyed when the next one starts, as their process would be gone. Registered for every
 * Robolectric run in robolectric.properties.
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowServiceHost extends ShadowContextImpl {
    /**
     * Started services; the controller is null until the main looper has created the service.
     */
    private static final Map<ComponentName, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private static Object application;
    private static int startId = 0;

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName name = super.startService(intent);
        ComponentName component = intent.getComponent();
        if (component == null) return name;
        List<ServiceController<? extends Service>> stale = new ArrayList<>();
        synchronized (running) {
            if (application != RuntimeEnvironment.getApplication()) {
                stale.addAll(running.values());
                running.clear();
                application = RuntimeEnvironment.getApplication();
            }
            if (!running.containsKey(component)) running.put(component, null);
            publish();
        }
        Intent delivered = new Intent(intent);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (ServiceController<? extends Service> controller : stale) {
                if (controller != null) destroy(controller);
            }
            deliver(component, delivered);
        });
        return component;
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        super.stopService(intent);
        ServiceController<? extends Service> controller;
        boolean wasRunning;
        synchronized (running) {
            wasRunning = running.containsKey(intent.getComponent());
            controller = running.remove(intent.getComponent());
            publish();
        }
        if (controller != null) new Handler(Looper.getMainLooper()).post(() -> destroy(controller));
        return wasRunning;
    }

    private static void deliver(ComponentName component, Intent intent) {
        ServiceController<? extends Service> controller;
        synchronized (running) {
            if (!running.containsKey(component)) return;
            controller = running.get(component);
        }
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("No service class " + component.getClassName(), e);
            }
            synchronized (running) {
                running.put(component, controller);
            }
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * onDestroy; a service still in the foreground takes its notification with it.
     */
    private static void destroy(ServiceController<? extends Service> controller) {
        Service service = controller.get();
        controller.destroy();
        ShadowService shadow = Shadow.extract(service);
        if (shadow.getLastForegroundNotificationId() != 0 && !shadow.isForegroundStopped()) {
            service.getSystemService(NotificationManager.class).cancel(shadow.getLastForegroundNotificationId());
        }
    }

    private static void publish() {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (ComponentName component : running.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = component;
            info.process = component.getPackageName();
            info.started = true;
            infos.add(info);
        }
        ActivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        ((ShadowActivityManager) Shadow.extract(manager)).setServices(infos);
    }
}
