package com.dortatix.framework.services.hid;

import static com.dortatix.testing.Framework.await;
import static com.dortatix.testing.Framework.call;
import static com.dortatix.testing.Streams.events;
import static com.dortatix.testing.Streams.get;
import static com.dortatix.testing.Streams.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.testing.Framework;
import com.dortatix.testing.Streams;

import app.bridge.Promise;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HIDTest {
    private Application app;

    @Before
    public void boot() {
        Framework.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void powerAndVolumeKeysAreAlwaysAvailable() throws Exception {
        JSONArray keys = (JSONArray) call("hid", IPC.request.GET_AVAILABLE_PHYSICAL_KEYS, "{}").response();
        assertEquals(HID.PhysicalKeys.Power.ordinal(), keys.getInt(0));
        assertEquals(HID.PhysicalKeys.VolumeDown.ordinal(), keys.getInt(1));
        assertEquals(HID.PhysicalKeys.VolumeUp.ordinal(), keys.getInt(2));
    }

    @Test
    public void keyPressesComeFromKeyPressActivityUntilStop() throws Exception {
        Promise stream = ServiceManager.serviceCall("hid", IPC.request.LISTEN_TO_KEY_PRESS, "{\"physicalKeys\":[5],\"durationMs\":-1}");
        List<JSONObject> events = events(stream);
        Intent started = null;
        long end = System.currentTimeMillis() + 5000;
        while (started == null && System.currentTimeMillis() < end) {
            Streams.idle();
            started = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(KeyPressActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("[5]", started.getStringExtra("keysToListen"));

        KeyPressActivity activity = Robolectric.buildActivity(KeyPressActivity.class, started).setup().get();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        JSONObject event = get(events, 0);
        assertEquals("keyPressed", event.getString("name"));
        assertEquals("VolumeUp", event.getJSONObject("data").getString("keyName"));

        stop(stream);
        assertTrue(await(stream).succeeded);
        Streams.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aKeyTheDeviceLacksIsNotSupported() throws Exception {
        assertEquals("notSupported", call("hid", IPC.request.LISTEN_TO_KEY_PRESS, "{\"physicalKeys\":[5,8],\"durationMs\":100}").response());
    }
}
