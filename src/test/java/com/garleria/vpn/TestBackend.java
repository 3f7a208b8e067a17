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
        try {
            if (backend == null) {
                backend = new Backend(Paths.get("stubs/backend/data.json"), 0);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty(ApiClient.BACKEND_PROPERTY, "http://127.0.0.1:" + backend.port() + "/");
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
