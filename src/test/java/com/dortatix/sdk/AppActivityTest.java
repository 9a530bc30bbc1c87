package com.dortatix.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dortatix.MainActivity;
import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.auth.Auth;
import com.dortatix.framework.services.logging.Logging;
import com.dortatix.framework.services.notification.pushNotification.SharedPreferencesHandler;
import com.dortatix.testing.ProgramHost;

import app.bridge.AesCrypto;
import app.sdk.events.JsonCallback2;
import app.sdk.events.SdkLoggingServiceHandler;
import app.sdk.events.ViewIds;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AppActivity hosting the web app, as the launcher starts it and the page's JS drives it. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @After
    public void tearDown() {
        ProgramHost.reset();
    }

    private static ProgramHost start() {
        return ProgramHost.launch(new Intent(Intent.ACTION_MAIN).putExtra("journeyId", "j1")).showApp();
    }

    @Test
    public void hostsPageAndInitialisesItOnceFrameworkLoaded() throws Exception {
        ProgramHost host = start();
        AppActivity app = host.app.get();

        assertEquals("file:///android_asset/www/index.html", host.pageUrl);
        assertEquals("j1", app.webView.flowInput.getJSONObject("autoLaunchFlow").getString("journeyId"));
        assertTrue(app.webView.frameworkLoaded);
        assertTrue(host.web().getLastLoadedUrl().contains("callDoneLoadingParameters"));
        assertEquals(View.GONE, app.findViewById(ViewIds.progressBar).getVisibility());
        assertTrue(host.web().getJavascriptInterface("AndroidWebViewBridge") == app.webView.jsInterface);
    }

    @Test
    public void windowCloseHandsOutputToLauncherAndFinishes() {
        ProgramHost host = start();

        host.js(() -> host.bridge().windowClose("{\"result\":\"passed\"}"));
        ProgramHost.idle();

        assertTrue(host.app.get().isFinishing());
        assertTrue(host.main.get().isFinishing());
    }

    @Test
    public void backKeyClosesPageUnlessDisabled() {
        ProgramHost host = start();
        SharedPreferencesHandler.saveBooleanValueInCache(host.app.get(), "setBackButtonDisabled", "disabled", true, true);
        String before = host.web().getLastLoadedUrl();

        host.app.get().onBackPressed();
        assertEquals(before, host.web().getLastLoadedUrl());

        SharedPreferencesHandler.saveBooleanValueInCache(host.app.get(), "setBackButtonDisabled", "disabled", false, true);
        host.app.get().onBackPressed();
        assertEquals("javascript:window.close()", host.web().getLastLoadedUrl());
    }

    @Test
    public void finishSplashRemovesSplashAndLogsItsStartAndEnd() throws Exception {
        ProgramHost host = start();
        AppActivity app = host.app.get();
        assertEquals(View.VISIBLE, app.findViewById(ViewIds.splashWebView).getVisibility());
        assertEquals(View.INVISIBLE, app.webView.getVisibility());

        host.js(() -> host.bridge().flowEvent("{\"eventName\":\"finishSplash\",\"data\":{}}"));
        ProgramHost.idle();

        assertEquals(View.GONE, app.findViewById(ViewIds.splashWebView).getVisibility());
        assertEquals(View.VISIBLE, app.webView.getVisibility());
        assertFalse(app.splashReady);
        // defaultSettings.json's version reaches the logged events as package_version
        assertEquals("00000001.00000000.00000000", SdkLoggingServiceHandler.getInstance().packageVersion.getString("normalized"));
        Logging logging = (Logging) ServiceManager.getService("logging");
        AesCrypto crypto = new AesCrypto("AES/CFB/PKCS7Padding", "AES", logging.mDatabaseSpecialChars);
        List<String> events = new ArrayList<>();
        ProgramHost.waitUntil(() -> {
            events.clear();
            // a connection of its own: Logging closes its own after each pass
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("logging.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor rows = db.query("logs", null, null, null, null, null, null)) {
                while (rows.moveToNext()) {
                    JSONObject event = new JSONObject(crypto.decrypt(new String(rows.getBlob(rows.getColumnIndexOrThrow("data")))));
                    events.add(event.getString("event_type") + " " + event.getJSONObject("package_version").getString("raw"));
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return events.size() == 2;
        });
        assertTrue(events.contains("splash_start 1.0.0"));
        assertTrue(events.contains("splash_end 1.0.0"));
    }

    @Test
    public void otherFlowEventsReachRegisteredListeners() {
        ProgramHost host = start();
        List<String> heard = new ArrayList<>();
        JsonCallback2 named = json -> heard.add("named " + json.optInt("step"));
        JsonCallback2 all = json -> heard.add("all " + json.optString("eventName"));
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(host.app.get());
        broadcasts.sendBroadcast(new Intent("sdkEventHandler").putExtra("action", "addEventListener")
                .putExtra("eventName", "stepDone").putExtra("eventId", "1").putExtra("funct", named));
        broadcasts.sendBroadcast(new Intent("sdkEventHandler").putExtra("action", "addEventListener")
                .putExtra("eventName", "*").putExtra("eventId", "2").putExtra("funct", all));
        ProgramHost.idle();

        host.js(() -> host.bridge().flowEvent("{\"eventName\":\"stepDone\",\"data\":{\"step\":3}}"));
        ProgramHost.idle();

        assertEquals(List.of("named 3", "all stepDone"), heard);
    }

    @Test
    public void restartBroadcastStartsTheNamedActivity() {
        ProgramHost host = start();

        LocalBroadcastManager.getInstance(host.app.get()).sendBroadcast(
                new Intent("com.dortatix.mceiotraceagent.RestartMe").putExtra("Activity", MainActivity.class.getName()));
        ProgramHost.idle();

        Intent restarted = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restarted.getComponent().getClassName());
        assertTrue((restarted.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void authAndLoggingTimersFollowTheApp() {
        ProgramHost host = start();
        Auth auth = (Auth) ServiceManager.getService("auth");
        Logging logging = (Logging) ServiceManager.getService("logging");

        host.app.pause().stop();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(auth.isTimerAlive());
        assertFalse(logging.isTimersAlive());

        host.app.restart().resume();
        ProgramHost.idle();
        assertTrue(auth.isTimerAlive());
        assertTrue(logging.isTimersAlive());
        auth.cancelTimerTask();
        logging.cancelTimers();
    }

    @Test
    public void invalidFlowInputIsLeftOut() {
        ProgramHost host = ProgramHost.launch(new Intent(Intent.ACTION_MAIN));
        host.started.putExtra("flowInput", "not json");
        host.showApp();

        assertNull(host.app.get().flowInput);
        assertNull(host.app.get().webView.flowInput);
        assertEquals("file:///android_asset/www/index.html", host.pageUrl);
    }

    /** A page's request for device resources, as WebView hands it to the chrome client. */
    static class Request extends PermissionRequest {
        final Uri origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        Request(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        public Uri getOrigin() { return origin; }
        public String[] getResources() { return resources; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    @Test
    public void onlyTheLoadedPageGetsTheCameraAndMicrophone() {
        ProgramHost host = start();
        AppActivity app = host.app.get();
        shadowOf(app.webView).pushEntryToHistory(host.pageUrl); // the page, as WebView reports it after a javascript: load
        // a page from a file reaches neither other files nor other origins
        assertFalse(app.webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(app.webView.getSettings().getAllowUniversalAccessFromFileURLs());
        Request own = new Request("file:///", PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_MIDI_SYSEX);
        shadowOf(app.webView).getWebChromeClient().onPermissionRequest(own);
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, own.granted);
        Request frame = new Request("https://ads.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(app.webView).getWebChromeClient().onPermissionRequest(frame);
        assertNull(frame.granted);
        assertTrue(frame.denied);
    }
}
