/*
 * Resets static state between tests and waits on the main looper. reset stops the previous stub
 * server, shuts down the thread pools of both ApiClient singletons, resets the loopers, starts a
 * new server, nulls singleton fields by reflection and points ApiClient.baseUrl at the new server.
 * The clients are read and their pools drained before their fields are cleared, because after that
 * they can no longer be reached.
 */
package com.taltalia.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taltalia.coach.ApiClient;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowPausedLooper;

import stubserver.StubServer;

/**
 * What the tests share: a fresh stand-in server for each test, app singletons dropped so that they
 * bind to the test's own application, and a wait that lets the main looper deliver callbacks.
 */
public final class TestHost {

    /**
     * Null before the first reset; each reset replaces it with a freshly started server.
     */
    public static StubServer server;

    private TestHost() {
    }

    public static StubServer reset() {
        // What the last test left running must not answer into this one.
        if (server != null) {
            server.stop();
        }
        // A null field means that client was never built, so there is nothing to stop.
        for (String name : new String[]{"instance", "plainInstance"}) {
            ApiClient client = (ApiClient) get("com.taltalia.coach.ApiClient", name);
            if (client != null) {
                client.cancelAllRequests(true);
                // shutdownNow interrupts running requests, and the wait bounds how long a request
                // still running can hold up the next test.
                client.getThreadPool().shutdownNow();
                try {
                    client.getThreadPool().awaitTermination(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        ShadowPausedLooper.resetLoopers();
        server = StubServer.start(0, null);
        clear("com.taltalia.coach.ApiClient", "instance", "plainInstance", "cookieStore");
        clear("com.taltalia.coach.DatabaseHelper", "instance");
        clear("com.taltalia.coach.DayDataCenter", "instance");
        clear("com.taltalia.coach.ImageUploader", "instance");
        clear("com.taltalia.network.food.FoodDatabaseHelper", "instance");
        clear("com.taltalia.everyday.session.ImageLoader", "instance");
        clear("com.taltalia.everyday.session.RunningDataCache", "instance");
        clear("com.taltalia.everyday.steps.StepDetector", "instance");
        // PushManager's instance is static and final, so its fields are nulled instead; the next
        // initialize and registerPushIntentService calls set them again.
        clearFields(com.igexin.sdk.PushManager.getInstance(), "context", "intentService");
        ApiClient.baseUrl = server.baseUrl();
        return server;
    }

    /**
     * Any reflective failure, including a missing class, becomes an IllegalStateException, unlike
     * in clear.
     */
    private static Object get(String className, String field) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Nulls static fields; a class absent from the classpath is skipped, but a missing field still
     * throws.
     */
    private static void clear(String className, String... fields) {
        try {
            Class<?> type = Class.forName(className);
            for (String name : fields) {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ClassNotFoundException e) {
            // not in the build yet
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * getDeclaredField looks only at the target's own class, not its superclasses.
     */
    private static void clearFields(Object target, String... fields) {
        try {
            for (String name : fields) {
                Field field = target.getClass().getDeclaredField(name);
                field.setAccessible(true);
                field.set(target, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until done holds, for up to ten seconds of real time. */
    public static void await(BooleanSupplier done) {
        long end = System.nanoTime() + 10_000_000_000L;
        // The condition is tested before idling, so one that already holds returns at once; the
        // sleep gives background threads time to post to the main looper.
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
