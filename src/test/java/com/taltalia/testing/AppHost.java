package com.taltalia.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.taltalia.everyday.Splash;
import com.taltalia.everyday.steps.StepService;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The parts of the Android host that Robolectric leaves to the test: a back stack that starts the
 * activities the app asks for, hands results back to their callers and resumes them, runs the
 * services it starts and binds, and a download manager that fetches what the app enqueues and
 * broadcasts its completion.
 */
public final class AppHost {

    private static final class Entry {
        ActivityController<? extends Activity> controller;
        Activity activity;
        int requestCode;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Entry> stack = new ArrayList<>();
    private final Set<DownloadManager.Request> downloaded = new HashSet<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<String> runningServices = new HashSet<>();

    /** Starts the app from its launcher and runs until it waits for the user or the network. */
    public static AppHost launch() {
        AppHost host = new AppHost();
        host.prepareServices();
        host.start(new IntentForResult(new Intent(host.app, Splash.class), -1));
        host.step();
        return host;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity;
    }

    /** Steps the host until the top activity is of the given type. */
    public <T extends Activity> T await(Class<T> type) {
        await(() -> type.isInstance(top()));
        return type.cast(top());
    }

    /** Steps the host until done holds, for up to ten seconds of real time. */
    public void await(BooleanSupplier done) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            step();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out; top is " + top(), System.nanoTime() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs what is due on the main looper, then the host's own work, until nothing is left. */
    public void step() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = finishActivities() | startActivities() | runServices() | completeDownloads();
        }
    }

    /**
     * The step service is bound from the same process; as on a device, the service is created
     * before its binder is used.
     */
    private void prepareServices() {
        ServiceController<StepService> controller = Robolectric.buildService(StepService.class);
        services.put(StepService.class.getName(), controller);
        IBinder binder = controller.get().new LocalBinder() {
            @Override
            public StepService getService() {
                if (runningServices.add(StepService.class.getName())) {
                    controller.create();
                }
                return super.getService();
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StepService.class), binder);
    }

    private boolean runServices() {
        Intent started = shadowOf(app).getNextStartedService();
        Intent stopped = started == null ? shadowOf(app).getNextStoppedService() : null;
        Intent intent = started != null ? started : stopped;
        if (intent == null) {
            return false;
        }
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.computeIfAbsent(name, this::buildService);
        if (started != null) {
            if (runningServices.add(name)) {
                controller.create();
            }
            controller.withIntent(started).startCommand(0, 1);
        } else if (runningServices.remove(name)) {
            controller.destroy();
        }
        return true;
    }

    private ServiceController<? extends Service> buildService(String name) {
        try {
            return Robolectric.buildService(Class.forName(name).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean startActivities() {
        IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
        if (next == null) {
            return false;
        }
        start(next);
        return true;
    }

    private void start(IntentForResult request) {
        Entry caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (caller != null) {
            caller.controller.pause();
        }
        Entry entry = new Entry();
        entry.requestCode = request.requestCode;
        try {
            Class<? extends Activity> type = Class.forName(request.intent.getComponent().getClassName()).asSubclass(Activity.class);
            entry.controller = Robolectric.buildActivity(type, request.intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        entry.activity = entry.controller.get();
        stack.add(entry);
        if (caller != null && !caller.activity.isFinishing()) {
            caller.controller.stop();
        }
    }

    private boolean finishActivities() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (!entry.activity.isFinishing()) {
                continue;
            }
            changed = true;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            Entry caller = i > 0 ? stack.get(i - 1) : null;
            if (wasTop && caller != null && !caller.activity.isFinishing()) {
                if (entry.requestCode >= 0) {
                    ReflectionHelpers.callInstanceMethod(caller.activity, "onActivityResult",
                            ClassParameter.from(int.class, entry.requestCode),
                            ClassParameter.from(int.class, shadowOf(entry.activity).getResultCode()),
                            ClassParameter.from(Intent.class, shadowOf(entry.activity).getResultIntent()));
                }
                caller.controller.restart().resume();
            }
            if (wasTop) {
                entry.controller.pause();
            }
            entry.controller.stop().destroy();
        }
        return changed;
    }

    private boolean completeDownloads() {
        Map<Long, DownloadManager.Request> requests = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "requestMap");
        boolean changed = false;
        for (Map.Entry<Long, DownloadManager.Request> pending : new ArrayList<>(requests.entrySet())) {
            long id = pending.getKey();
            DownloadManager.Request request = pending.getValue();
            if (!downloaded.add(request)) {
                continue;
            }
            changed = true;
            ShadowDownloadManager.ShadowRequest shadowRequest = shadowOf(request);
            try (InputStream in = new URL(shadowRequest.getUri().toString()).openStream()) {
                File file = new File(shadowRequest.getDestination().getPath());
                file.getParentFile().mkdirs();
                long size = Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                shadowRequest.setTotalSize(size);
                shadowRequest.setBytesSoFar(size);
                shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (Exception e) {
                shadowRequest.setStatus(DownloadManager.STATUS_FAILED);
            }
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        return changed;
    }
}
