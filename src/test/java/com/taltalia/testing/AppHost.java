package com.taltalia.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.IBinder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.taltalia.coach.ApiClient;
import com.taltalia.coach.ResultStatus;
import com.taltalia.coach.UserCallback;
import com.taltalia.coach.User;
import com.taltalia.everyday.LoginActivity;
import com.taltalia.everyday.MainActivity;
import com.taltalia.everyday.Splash;
import com.taltalia.everyday.user.fitting.R;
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
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The parts of the Android host that Robolectric leaves to the test: a back stack that starts the
 * activities the app asks for, hands results back to their callers and resumes them, runs the
 * services it starts and binds, and a download manager that fetches what the app enqueues and
 * broadcasts its completion.
 */
public final class AppHost {

    /**
     * One activity on the back stack; requestCode is -1 when the activity was not started for a
     * result.
     */
    private static final class Entry {
        ActivityController<? extends Activity> controller;
        Activity activity;
        int requestCode;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Entry> stack = new ArrayList<>();
    /** Fetched downloads, also those of an earlier launch: the download manager outlives the app. */
    private static final Set<DownloadManager.Request> downloaded = new HashSet<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<String> runningServices = new HashSet<>();
    private final Map<String, Intent> answers = new HashMap<>();
    /** Bluetooth devices in range, announced to each discovery the app starts. */
    public final List<BluetoothDevice> bluetoothDevices = new ArrayList<>();
    private final Set<BluetoothDevice> announced = new HashSet<>();
    private final Set<SurfaceHolder> surfaces = new HashSet<>();

    /** The requests of the last launch: a request of an earlier one never counts here. */
    private static AtomicInteger requests = new AtomicInteger();

    /** Starts the app from its launcher and runs until it waits for the user or the network. */
    public static AppHost launch() {
        AppHost host = new AppHost();
        // Every launch gets a new counter, and requests still running from an earlier launch count
        // down only their own.
        requests = new AtomicInteger();
        countRequests(ApiClient.getInstance(host.app));
        countRequests(ApiClient.getPlainInstance(host.app));
        host.prepareServices();
        // The launcher does not start for a result, so finishing the splash hands no result back.
        host.start(new IntentForResult(new Intent(host.app, Splash.class), -1));
        host.step();
        return host;
    }

    /** Lets the test wait until no request of the app is out. */
    private static void countRequests(ApiClient client) {
        // Captured here so each pool keeps counting on the counter of its own launch.
        final AtomicInteger counter = requests;
        // With no core threads and a SynchronousQueue, each request runs at once on a thread of
        // its own, up to 99 at a time; idle threads end after 9 seconds.
        client.setThreadPool(new ThreadPoolExecutor(0, 99, 9, TimeUnit.SECONDS, new SynchronousQueue<>()) {
            @Override
            public void execute(Runnable request) {
                // Counted before the handoff, so awaitIdle never sees zero between execute and
                // run.
                counter.incrementAndGet();
                super.execute(() -> {
                    try {
                        request.run();
                    } finally {
                        counter.decrementAndGet();
                    }
                });
            }
        });
    }

    /** Steps the host until no request is out and the main looper has nothing due. */
    public void awaitIdle() {
        await(() -> requests.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Logs in from the login screen as the user would and waits for the main screen. */
    public MainActivity login(String phone, String password) {
        LoginActivity login = await(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_username_input)).setText(phone);
        ((EditText) login.findViewById(R.id.login_password_input)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return await(MainActivity.class);
    }

    /** Runs an app call and steps the host until it reports a user. */
    public User user(Consumer<UserCallback> call) {
        AtomicReference<User> user = new AtomicReference<>();
        // An error leaves the user null, so the wait below fails after ten seconds.
        call.accept(new UserCallback() {
            @Override
            public void onStatus(User u) {
                user.set(u);
            }

            @Override
            public void onError(ResultStatus status) {
            }
        });
        await(() -> user.get() != null);
        return user.get();
    }

    public Activity top() {
        // Null when the stack is empty.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity;
    }

    /** Steps the host until the top activity is of the given type. */
    public <T extends Activity> T await(Class<T> type) {
        await(() -> type.isInstance(top()));
        return type.cast(top());
    }

    /** Steps the host until done holds, for up to ten seconds of real time. */
    public void await(BooleanSupplier done) {
        // Ten seconds of wall time, measured on the monotonic clock.
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            step();
            if (done.getAsBoolean()) {
                return;
            }
            // A timeout fails the test and names the activity on top.
            assertTrue("timed out; top is " + top(), System.nanoTime() < end);
            try {
                // Gives the background request threads time to deliver their responses.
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
            // Uses | rather than || so every kind of work runs on each pass; the loop repeats
            // while any of them did something, because one can trigger another.
            busy = finishActivities() | startActivities() | runServices() | completeDownloads() | announceDevices()
                    | turnScreen() | (top() != null && createSurfaces(top().getWindow().getDecorView()));
        }
    }

    /**
     * The step service is bound from the same process; as on a device, the service is created
     * before its binder is used.
     */
    private void prepareServices() {
        ServiceController<StepService> controller = Robolectric.buildService(StepService.class);
        services.put(StepService.class.getName(), controller);
        // The service is created on the first getService call and marked as running, so a later
        // startService does not create it a second time.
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
        // Starts are taken before stops, one intent per call.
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
            // Flags 0 and start id 1 on every start.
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

    /**
     * Another app (gallery, camera) answers intents of this action, also when offered in a
     * chooser, with RESULT_OK and the given data; unanswered intents to other apps are cancelled.
     */
    public void answer(String action, Intent result) {
        answers.put(action, result);
    }

    private boolean startActivities() {
        IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
        if (next == null) {
            return false;
        }
        // An explicit component is one of the app's own activities; an implicit intent started for
        // a result is answered here; any other implicit intent is dropped.
        if (next.intent.getComponent() != null) {
            start(next);
        } else if (next.requestCode >= 0) {
            Intent asked = next.intent;
            // Unwraps choosers, nested ones too, down to the intent offered.
            while (Intent.ACTION_CHOOSER.equals(asked.getAction())) {
                asked = asked.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            Intent result = answers.get(asked.getAction());
            // The system's Bluetooth prompt turns the adapter on when the user agrees.
            if (result != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(asked.getAction())) {
                BluetoothAdapter.getDefaultAdapter().enable();
            }
            // The result goes straight to the top activity, which stays where it is; with no
            // answer it gets RESULT_CANCELED and null data.
            ReflectionHelpers.callInstanceMethod(top(), "onActivityResult",
                    ClassParameter.from(int.class, next.requestCode),
                    ClassParameter.from(int.class, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK),
                    ClassParameter.from(Intent.class, result));
        }
        return true;
    }

    private void start(IntentForResult request) {
        Entry caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (caller != null) {
            // The caller is paused before the new activity is created and stopped after it, the
            // same order as on a device.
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
        // A caller that is already finishing is stopped by finishActivities instead.
        if (caller != null && !caller.activity.isFinishing()) {
            caller.controller.stop();
        }
    }

    private boolean finishActivities() {
        boolean changed = false;
        // Walks from the top down so that removing an entry does not shift the indexes still to
        // visit.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (!entry.activity.isFinishing()) {
                continue;
            }
            changed = true;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            Entry caller = i > 0 ? stack.get(i - 1) : null;
            // Only a finished top activity hands a result to a live caller and resumes it; entries
            // below the top were never resumed.
            if (wasTop && caller != null && !caller.activity.isFinishing()) {
                if (entry.requestCode >= 0) {
                    ReflectionHelpers.callInstanceMethod(caller.activity, "onActivityResult",
                            ClassParameter.from(int.class, entry.requestCode),
                            ClassParameter.from(int.class, shadowOf(entry.activity).getResultCode()),
                            ClassParameter.from(Intent.class, shadowOf(entry.activity).getResultIntent()));
                }
                caller.controller.restart().resume();
            }
            // Only the top entry was resumed, so only it needs a pause first.
            if (wasTop) {
                entry.controller.pause();
            }
            entry.controller.stop().destroy();
        }
        return changed;
    }

    private boolean announceDevices() {
        if (bluetoothDevices.isEmpty() || !BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            // Forgetting the announced devices lets the next discovery announce every device
            // again.
            announced.clear();
            return false;
        }
        boolean found = false;
        for (BluetoothDevice device : bluetoothDevices) {
            if (announced.add(device)) {
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
                found = true;
            }
        }
        return found;
    }

    /** The top activity receives a new intent, as when a notification for it is tapped. */
    public void newIntent(Intent intent) {
        stack.get(stack.size() - 1).controller.newIntent(intent);
        step();
    }

    /** The system recreates the top activity, as on a configuration change. */
    public void recreate() {
        Entry entry = stack.get(stack.size() - 1);
        entry.activity = entry.controller.recreate().visible().get();
        step();
    }

    /** The screen turns to the orientation the top activity asks for, which recreates it. */
    private boolean turnScreen() {
        Entry entry = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        int asked = entry == null ? -1 : entry.activity.getRequestedOrientation();
        boolean land = asked == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        // Only an explicit landscape or portrait request that differs from the current
        // configuration turns the screen.
        if (!land && asked != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || land == (app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            return false;
        }
        RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
        // The configuration change recreates the activity, so the entry takes the new instance.
        entry.activity = entry.controller.configurationChange().visible().get();
        return true;
    }

    /** The window of the top activity creates the surfaces of its shown surface views. */
    private boolean createSurfaces(View view) {
        boolean changed = false;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                changed |= createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof SurfaceView && view.isShown()) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            // Each surface is created only once, and the callbacks are copied because a callback
            // may change the list.
            if (surfaces.add(holder)) {
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                }
                changed = true;
            }
        }
        return changed;
    }

    private boolean completeDownloads() {
        // Reads the request map of Robolectric's download manager shadow through reflection.
        Map<Long, DownloadManager.Request> requests = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "requestMap");
        boolean changed = false;
        for (Map.Entry<Long, DownloadManager.Request> pending : new ArrayList<>(requests.entrySet())) {
            long id = pending.getKey();
            DownloadManager.Request request = pending.getValue();
            // The set of fetched requests is static, so a request fetched in an earlier launch is
            // never fetched again.
            if (!downloaded.add(request)) {
                continue;
            }
            changed = true;
            ShadowDownloadManager.ShadowRequest shadowRequest = shadowOf(request);
            // Fetches with java.net.URL, so both file and network URIs work.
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
