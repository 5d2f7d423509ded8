package com.garnelor.breakdownservicedriverapp;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * The shared test helper for the backend stand-in (stubs/server/backend): one server per JVM on a free port of
 * 127.0.0.1, with the app pointed at it through the system property roadservice.backend.
 */
public final class TestBackend {

    private static BackendServer server;

    private TestBackend() {}

    /** Starts the server once (fresh data) and points WebServiceUtils at it; later calls return the same server. */
    public static synchronized BackendServer start() {
        if (server == null) {
            try {
                server = new BackendServer(0).start();
            } catch (IOException e) {
                throw new IllegalStateException("backend stand-in did not start", e);
            }
            System.setProperty("roadservice.backend", server.baseUrl());
            // services built before the property was set would still name the real hosts
            for (String name : new String[] {"breakdownService", "tssService", "fleetService", "versionCheckService", "mapboxService"}) {
                try {
                    Field f = WebServiceUtils.class.getDeclaredField(name);
                    f.setAccessible(true);
                    f.set(null, null);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return server;
    }

    /** Reloads the server's state from its data file, so a test starts from known data. */
    public static void reset() {
        start().reset();
    }

    /**
     * Lets the requests in flight be answered and their callbacks run: idles the main looper until the server has
     * answered nothing new for 300 ms.
     */
    public static void settle() {
        int seen = -1;
        for (int quiet = 0; quiet < 30; ) {
            ShadowLooper.idleMainLooper();
            sleep();
            int now = start().served();
            quiet = now == seen ? quiet + 1 : 0;
            seen = now;
        }
    }

    /**
     * Retrofit runs each request on its own thread and posts the callback to the main looper: idles the main
     * looper until done is true, failing after 10 s.
     */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not done within 10 s");
            ShadowLooper.idleMainLooper();
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AssertionError(e);
        }
    }
}
