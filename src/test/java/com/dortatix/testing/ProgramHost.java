package com.dortatix.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dortatix.MainActivity;
import com.dortatix.framework.kernel.Kernel;
import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.datastore.db.DataStoreHandler;
import com.dortatix.frameworkhost.FrameworkHostService;
import com.dortatix.sdk.AppActivity;

import app.dynamiclink.DynamicLinkHandler;
import app.sdk.events.SdkLoggingServiceHandler;
import app.sdk.events.SharedDispatch;
import app.task.WebViewTransport;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Android host's part of a start, in Robolectric: launches MainActivity with the launcher's
 * intent, starts the activity and the service the app asks for, lets the web view finish loading
 * the page (Robolectric runs no JS), and calls AndroidWebViewBridge from a bridge thread as the
 * page's JS does, handing each reply back through the page's callback.
 */
public final class ProgramHost {
    public static final long TIMEOUT_MS = 30000;

    public ActivityController<MainActivity> main;
    public ActivityController<AppActivity> app;
    public ServiceController<FrameworkHostService> service;
    public Intent started;
    public String pageUrl;
    public String seenUrl;
    public String lastResponseId;

    /** Launches MainActivity as the launcher does and runs the deep link handling. */
    public static ProgramHost launch(Intent intent) {
        reset();
        ProgramHost host = new ProgramHost();
        intent.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        host.main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        host.started = shadowOf(host.main.get()).getNextStartedActivity();
        return host;
    }

    /** Starts the AppActivity MainActivity asked for, its FrameworkHostService, and the page. */
    public ProgramHost showApp() {
        app = Robolectric.buildActivity(AppActivity.class, started).setup();
        Intent serviceIntent = shadowOf(app.get()).getNextStartedService();
        service = Robolectric.buildService(FrameworkHostService.class, serviceIntent).create().startCommand(0, 1);
        // the page finishes once it is loaded and frameworkLoaded has come (and initPromise's
        // callbacks, which may wait on this thread's looper, have all run)
        waitUntil(() -> !FrameworkHostService.initPromise.successValues.isEmpty()
                && app.get().webView.frameworkLoaded && web().getLastLoadedUrl() != null);
        pageUrl = web().getLastLoadedUrl();
        web().getWebViewClient().onPageFinished(app.get().webView, pageUrl);
        idle();
        return this;
    }

    public ShadowWebView web() {
        return shadowOf(app.get().webView);
    }

    public WebViewTransport bridge() {
        return app.get().webView.jsInterface;
    }

    /** Runs a bridge method on a thread of its own, as WebView's JS bridge does, and waits for it. */
    public void js(Runnable call) {
        Thread thread = new Thread(call, "JavaBridge");
        thread.start();
        waitUntil(() -> !thread.isAlive());
    }

    /** AndroidWebViewBridge.serviceCall as the page makes it; returns the call's context id. */
    public String startCall(String service, int commandId, String args) {
        String context = "call-" + System.nanoTime();
        seenUrl = web().getLastLoadedUrl();
        js(() -> bridge().serviceCall(context, service, commandId, args));
        return context;
    }

    /**
     * The next reply ({context, role, name, data}) for the call: each response id the bridge hands
     * to the page's callback is fetched as the page does; null if none comes within waitMs.
     */
    public JSONObject nextReply(String context, long waitMs) {
        long end = System.currentTimeMillis() + waitMs;
        String prefix = "javascript:" + bridge().functionName + "(\"";
        while (System.currentTimeMillis() < end) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else {
                sleep();
            }
            String url = web().getLastLoadedUrl();
            if (url != null && !url.equals(seenUrl) && url.startsWith(prefix)) {
                seenUrl = url;
                lastResponseId = url.substring(prefix.length(), url.length() - 2);
                JSONObject reply = WebViewTransport.toJson(bridge().fetchResponse(lastResponseId));
                if (reply != null && context.equals(reply.optString("context"))) {
                    return reply;
                }
            }
        }
        return null;
    }

    /** A whole call: the reply that ends it (role done or error), events handed to onEvent. */
    public JSONObject call(String service, int commandId, String args, Consumer<JSONObject> onEvent) {
        String context = startCall(service, commandId, args);
        while (true) {
            JSONObject reply = nextReply(context, TIMEOUT_MS);
            if (reply == null) {
                throw new AssertionError("no reply to " + service + " " + commandId + " in " + TIMEOUT_MS + " ms");
            }
            if (!"event".equals(reply.optString("role"))) {
                return reply;
            }
            if (onEvent != null) {
                onEvent.accept(reply);
            }
        }
    }

    /** Drops what a start leaves in statics (they outlive a test in this JVM): a new process each start. */
    public static void reset() {
        FrameworkHostService.isStarted.value = false;
        FrameworkHostService.initPromise.successValues.clear();
        FrameworkHostService.initPromise.successCallbacks.clear();
        FrameworkHostService.initPromise.failureValues.clear();
        FrameworkHostService.initPromise.failureCallbacks.clear();
        FrameworkHostService.broadcastReceiver = null;
        FrameworkHostService.currentActivity = null;
        Kernel.mInstance = null;
        ServiceManager.mInstance = null;
        DataStoreHandler.mInstance = null;
        AppActivity.currentActivity = null;
        DynamicLinkHandler.instance = null;
        SdkLoggingServiceHandler.instance = null;
        SharedDispatch.dispatcher.listener = null;
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background threads go on meanwhile. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep();
        }
        throw new AssertionError("host waited " + TIMEOUT_MS + " ms in vain");
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
