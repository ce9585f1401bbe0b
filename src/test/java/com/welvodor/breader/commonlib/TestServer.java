package com.welvodor.breader.commonlib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.colossus.common.utils.PreferenceUtils;
import com.welvodor.stubserver.StubServer;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Starts the stub server with the app pointed at it, and waits for background work.
 */
public final class TestServer {

    private TestServer() {
    }

    public static StubServer start() throws Exception {
        StubServer server = StubServer.start(0);
        PreferenceUtils.put("KEY_FORCE_API_HOST", server.baseUrl());
        return server;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Waits (ten seconds at most) for background work to post to the main looper, then runs it. */
    public static void awaitPost() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 10000; looper.isIdle() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        looper.idle();
    }
}
