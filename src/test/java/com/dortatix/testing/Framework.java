package com.dortatix.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dortatix.framework.kernel.InstallAgent;
import com.dortatix.framework.kernel.Kernel;
import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.datastore.db.DataStoreHandler;
import com.dortatix.frameworkhost.FrameworkHostService;

import app.bridge.Promise;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: boots the framework in Robolectric as FrameworkHostService does (Kernel.initialize:
 * InstallAgent copies assets/configuration, then ServiceManager starts every ServiceName service)
 * and makes bridge calls, idling the main looper (where Service delivers its replies) meanwhile.
 */
public final class Framework {

    public static final long TIMEOUT_MS = 30000;

    /** A settled promise: whether it succeeded, and its value. */
    public static final class Settled {
        public final boolean succeeded;
        public final Object value;

        Settled(boolean succeeded, Object value) {
            this.succeeded = succeeded;
            this.value = value;
        }

        /** The {"serviceResponse": ...} reply a service call settles with. */
        public JSONObject reply() throws JSONException {
            return new JSONObject((String) value);
        }

        public Object response() throws JSONException {
            return reply().get("serviceResponse");
        }
    }

    private Framework() {
    }

    /**
     * Boots a fresh framework on this test's application and waits until every service has
     * started (as far as it starts). Statics left by an earlier test are dropped first.
     */
    public static ServiceManager start() {
        reset();
        Settled started = await(Kernel.initialize(RuntimeEnvironment.getApplication(), null));
        if (!started.succeeded) {
            throw new AssertionError("framework did not start");
        }
        return ServiceManager.getInstance();
    }

    /** Drops the framework statics an earlier test left, so the next Kernel.initialize starts afresh. */
    public static void reset() {
        Kernel.mInstance = null;
        ServiceManager.mInstance = null;
        DataStoreHandler.mInstance = null;
        // AppActivity sets this before it starts FrameworkHostService; InstallAgent reads it.
        FrameworkHostService.statusText = "-210324000";
    }

    /**
     * Sets a value in a configuration store before start(): installs the shipped stores as
     * InstallAgent does (so the boot marker makes start() keep them) and rewrites the store file.
     */
    public static void putStoreValue(String store, String key, Object value) throws Exception {
        FrameworkHostService.statusText = "-210324000";
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "configuration");
        if (!new File(RuntimeEnvironment.getApplication().getFilesDir(), "boot").exists()) {
            await(InstallAgent.initialize(RuntimeEnvironment.getApplication()));
        }
        File file = new File(dir, store + ".json");
        JSONObject json = file.exists()
                ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                : new JSONObject();
        json.put(key, value);
        dir.mkdirs();
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** ServiceManager.serviceCall as the bridge makes it, settled. */
    public static Settled call(String service, int command, String argsJson) {
        return await(ServiceManager.serviceCall(service, command, argsJson));
    }

    /** Waits for the promise to settle while running the main looper; fails after TIMEOUT_MS. */
    public static Settled await(Promise promise) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (promise) {
                if (!promise.successValues.isEmpty()) {
                    return new Settled(true, promise.successValues.get(0));
                }
                if (!promise.failureValues.isEmpty()) {
                    return new Settled(false, promise.failureValues.get(0));
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("promise did not settle in " + TIMEOUT_MS + " ms");
    }
}
