package com.dortatix.framework.services.display;

import static com.dortatix.testing.Framework.await;
import static com.dortatix.testing.Framework.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dortatix.testing.Streams.events;
import static com.dortatix.testing.Streams.get;
import static com.dortatix.testing.Streams.stop;
import static com.dortatix.testing.Streams.until;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.frameworkhost.FrameworkHostService;
import com.dortatix.testing.Framework;

import app.bridge.Promise;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
    private ContentResolver resolver;

    @Before
    public void boot() {
        Framework.start();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void settingsAreWrittenAndReadBack() throws Exception {
        assertEquals(true, call("display", IPC.request.SET_BRIGHTNESS_LEVEL, "{\"level\":50}").response());
        assertEquals(127, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(49, call("display", IPC.request.GET_BRIGHTNESS_LEVEL, "{}").response());

        call("display", IPC.request.SET_AUTO_BRIGHTNESS_STATE, "{\"enable\":true}");
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(true, call("display", IPC.request.GET_AUTO_BRIGHTNESS_STATE, "{}").response());

        call("display", IPC.request.SET_SCREEN_TIMEOUT, "{\"timeout\":30000}");
        assertEquals(30000, call("display", IPC.request.GET_SCREEN_TIMEOUT, "{}").response());
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, Integer.MAX_VALUE);
        assertEquals(-1, call("display", IPC.request.GET_SCREEN_TIMEOUT, "{}").response());

        call("display", IPC.request.SET_TOUCH_FEEDBACK_STATE, "{\"turnOn\":true}");
        assertEquals(true, call("display", IPC.request.IS_TOUCH_FEEDBACK_ENABLED, "{}").response());

    }

    @Test
    public void brightnessStreamReportsChangesUntilStop() throws Exception {
        Promise stream = ServiceManager.serviceCall("display", IPC.request.LISTEN_TO_BRIGHTNESS_LEVEL_CHANGE, "{}");
        List<JSONObject> events = events(stream);
        while (shadowOf(resolver).getContentObservers(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS)).isEmpty()) {
            Thread.sleep(10);
        }
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 200);
        assertEquals("brightnessLevel", get(events, 0).getString("name"));
        assertEquals(200, events.get(0).getJSONObject("data").getInt("value"));
        stop(stream);
        assertTrue(await(stream).succeeded);
    }

    @Test
    public void statusBarGoesToTheDelegateOrIsNotSupported() throws Exception {
        Framework.Settled none = call("display", IPC.request.SET_STATUS_BAR_STYLE, "{\"style\":\"dark\"}");
        assertFalse(none.succeeded);
        assertEquals("notSupported", none.response());

        final String[] seen = new String[2];
        ((Display) ServiceManager.getService("display")).mDisplayDelegate = new DisplayDelegate() {
            public void setStatusBarColor(String color) { seen[0] = color; }
            public void setStatusBarStyle(IPC.StatusBarStyle style) { seen[1] = style.getRawValue(); }
        };
        assertTrue(call("display", IPC.request.SET_STATUS_BAR_BACKGROUND_COLOR, "{\"color\":\"#102030\"}").succeeded);
        assertTrue(call("display", IPC.request.SET_STATUS_BAR_STYLE, "{\"style\":\"light\"}").succeeded);
        assertEquals("#102030", seen[0]);
        assertEquals("light", seen[1]);
    }

    @Test
    public void keepScreenOnAndCutoutActOnTheCurrentActivity() throws Exception {
        FrameworkHostService.currentActivity = null;
        assertFalse(call("display", IPC.request.KEEP_SCREEN_ON, "{\"enable\":true}").succeeded);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameworkHostService.currentActivity = activity;
        assertTrue(call("display", IPC.request.KEEP_SCREEN_ON, "{\"enable\":true}").succeeded);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(0, call("display", IPC.request.GET_DISPLAY_CUTOUT_HEIGHT, "{}").response());
        FrameworkHostService.currentActivity = null;
    }

    @Test
    public void fullscreenBackgroundIsRelayedToTheRegisteredHandler() throws Exception {
        assertFalse(call("display", IPC.request.CHANGE_FULLSCREEN_BACKGROUND_STATE, "{\"action\":1,\"backgroundData\":{}}").succeeded);

        Promise handler = ServiceManager.serviceCall("display", IPC.request.REGISTER_FULLSCREEN_BACKGROUND_HANDLER, "{}");
        List<JSONObject> events = events(handler);
        while (((Display) ServiceManager.getService("display")).fullscreenBackgroundHandler == null) {
            Thread.sleep(10);
        }
        assertTrue(call("display", IPC.request.CHANGE_FULLSCREEN_BACKGROUND_STATE, "{\"action\":1,\"backgroundData\":{\"color\":\"red\"}}").succeeded);
        assertEquals("showBackground", get(events, 0).getString("name"));
        assertEquals("red", events.get(0).getJSONObject("data").getString("color"));
    }

    @Test
    public void appActivityEventsUntilStop() throws Exception {
        Promise stream = ServiceManager.serviceCall("display", IPC.request.LISTEN_TO_APP_ACTIVITY, "{}");
        List<JSONObject> events = events(stream);
        assertEquals("appMinimized", until(events, () -> LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent(IPC.DisplayIntentAction.onPauseAction))).getString("name"));
        stop(stream);
        assertTrue(await(stream).succeeded);
    }
}
