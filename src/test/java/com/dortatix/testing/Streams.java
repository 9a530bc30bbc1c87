package com.dortatix.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.bridge.Promise;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/** Test helper for streaming bridge calls: their events, and the "stop" the page sends. */
public final class Streams {

    private Streams() {
    }

    /** Collects the events of a call made with ServiceManager.serviceCall (each {"serviceResponse": event}). */
    public static List<JSONObject> events(Promise call) {
        List<JSONObject> events = new CopyOnWriteArrayList<>();
        call.onEvent(value -> {
            try {
                events.add(new JSONObject((String) value).getJSONObject("serviceResponse"));
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
        return events;
    }

    /** Runs the main looper (where replies arrive) until the list holds more than index entries. */
    public static JSONObject get(List<JSONObject> events, int index) throws InterruptedException {
        long end = System.currentTimeMillis() + Framework.TIMEOUT_MS;
        while (events.size() <= index && System.currentTimeMillis() < end) {
            idle();
        }
        return events.get(index);
    }

    /**
     * Repeats the trigger (a device change the stream reports) until the stream's first event
     * arrives, since the call registers its listener on a service thread some time after it is made.
     */
    public static JSONObject until(List<JSONObject> events, Runnable trigger) throws InterruptedException {
        long end = System.currentTimeMillis() + Framework.TIMEOUT_MS;
        while (events.isEmpty() && System.currentTimeMillis() < end) {
            trigger.run();
            for (int i = 0; i < 20 && events.isEmpty(); i++) {
                idle();
            }
        }
        return events.get(0);
    }

    public static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    /** The caller notification that ends a stream, as the bridge sends it. */
    public static void stop(Promise call) throws JSONException {
        call.dispatch(new JSONObject("{\"notification\":{\"name\":\"stop\"}}"));
    }
}
