package com.dortatix.framework.services;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dortatix.framework.kernel.ServiceManager;

import app.bridge.Promise;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the framework as FrameworkHostService does and makes bridge calls the way the page's
 * calls arrive (ServiceManager.serviceCall with JSON args), running the main looper, where
 * replies land, until the reply comes.
 */
public final class ServersBridge {

    private ServersBridge() {
    }

    public static void start() {
        ServiceManager.mInstance = null;
        ServiceManager.initialize(RuntimeEnvironment.getApplication());
        idle(200);
    }

    /** The reply's serviceResponse; a failed call throws with its reply. */
    public static Object call(String service, Integer command, JSONObject args) throws Exception {
        Promise reply = ServiceManager.serviceCall(service, command, args.toString());
        long end = System.currentTimeMillis() + 20000;
        while (reply.successValues.isEmpty() && reply.failureValues.isEmpty() && System.currentTimeMillis() < end) {
            idle(20);
        }
        if (!reply.failureValues.isEmpty()) {
            throw new AssertionError("call failed: " + reply.failureValues.get(0));
        }
        if (reply.successValues.isEmpty()) {
            throw new AssertionError("no reply from " + service);
        }
        return new JSONObject((String) reply.successValues.get(0)).get("serviceResponse");
    }

    /** Runs the main looper for about the given time. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds (or 20 s pass). */
    public static boolean idleUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(20);
        }
        return condition.getAsBoolean();
    }
}
