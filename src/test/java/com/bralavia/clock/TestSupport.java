package com.bralavia.clock;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bralavia.stubs.RingServer;

import java.io.File;
import java.net.BindException;
import java.net.URI;

/**
 * Shared by the tests: waiting for work that ends on the main looper, and the ring server
 * stand-in on the port that the "bralavia.host" setting names (the pom points it at loopback).
 */
public final class TestSupport {

    public interface Condition {
        boolean holds();
    }

    /** Idles the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(Condition condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the ring server stand-in once per test run, serving stubs/ringserver. */
    public static void startRingServer() throws Exception {
        int port = URI.create(System.getProperty("bralavia.host")).getPort();
        try {
            RingServer.start(port, new File("stubs/ringserver"));
        } catch (BindException alreadyRunning) {
            // an earlier test class started it
        }
    }
}
