package com.garleria.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garleria.vpn.api.ApiClient;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.backend.Backend;

/**
 * The backend stand-in on a free port of this machine, with the app pointed at it; and a wait that
 * runs the main looper, for work the app hands to background threads.
 */
public final class TestBackend {

    private static Backend backend;

    public static synchronized void start() {
        useRetrofitsAndroidPlatform();
        try {
            if (backend == null) {
                backend = new Backend(Paths.get("stubs/backend/data.json"), 0);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty(ApiClient.BACKEND_PROPERTY, "http://127.0.0.1:" + backend.port() + "/");
    }

    /**
     * Retrofit picks its platform once, from java.vm.name. As on a device, its Android platform
     * hands a call's callback to the main thread; on the JVM it would run on OkHttp's thread.
     */
    private static void useRetrofitsAndroidPlatform() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, TestBackend.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
