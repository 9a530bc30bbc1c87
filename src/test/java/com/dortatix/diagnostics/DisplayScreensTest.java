package com.dortatix.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.dortatix.diagnostics.DisplayTests.GestureSwipeTestActivity;
import com.dortatix.diagnostics.DisplayTests.TouchAccuracy;
import com.dortatix.diagnostics.DisplayTests.TouchScreenTestActivity;
import com.dortatix.diagnostics.DisplayTests.ZoomTestActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsEvents;
import com.dortatix.testing.DiagnosticsRun;
import com.dortatix.testing.Framework;

import app.bridge.Promise;

import de.greenrobot.event.EventBus;

import java.time.Duration;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The display test screens, each started by its test name with its params; the user's touches are
 * motion events dispatched to the screen, the user answers through the question dialog and the
 * result is what the call settles with.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayScreensTest {
    private static final int YES = AlertDialog.BUTTON_POSITIVE;
    private static final int NO = AlertDialog.BUTTON_NEGATIVE;
    private Application app;

    @Before
    public void boot() {
        Framework.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
    }

    private static Promise start(String test, String... keyValues) {
        return DiagnosticsRun.start(1, test, keyValues);
    }

    private static JSONObject result(Promise call) {
        return DiagnosticsRun.result(call);
    }

    private static void assertResult(String expected, String expectedReason, JSONObject result) throws JSONException {
        assertEquals(result.toString(), expected, result.getString("result"));
        if (expectedReason != null) {
            assertEquals(expectedReason, result.getJSONArray("extra").getJSONObject(0).getString("value"));
        }
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits (real time, the screens' timers are executors) while the main looper runs. */
    private static void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    /** Counts the results the screens report (done), whichever session. */
    public static class Dones {
        public int count;

        public void onEvent(DiagnosticsEvents.DoneEvent event) {
            count++;
        }
    }

    /** A user's fingers on a screen: each event is 10 ms after the last. */
    private static final class Fingers {
        private final Activity screen;
        private long down;
        private long time = 1000;

        Fingers(Activity screen) {
            this.screen = screen;
        }

        /** One event with the fingers at x0, y0, x1, y1...; pointer is the index a POINTER_ action is about. */
        Fingers pointer(int action, int pointer, float... xy) {
            time += 10;
            if (action == MotionEvent.ACTION_DOWN) {
                down = time;
            }
            int n = xy.length / 2;
            MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
            for (int i = 0; i < n; i++) {
                props[i] = new MotionEvent.PointerProperties();
                props[i].id = i;
                props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
                coords[i] = new MotionEvent.PointerCoords();
                coords[i].x = xy[2 * i];
                coords[i].y = xy[2 * i + 1];
                coords[i].pressure = 1;
                coords[i].size = 1;
            }
            MotionEvent event = MotionEvent.obtain(down, time, action | (pointer << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                    n, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
            screen.dispatchTouchEvent(event);
            event.recycle();
            return this;
        }

        Fingers touch(int action, float... xy) {
            return pointer(action, 0, xy);
        }

        /** One finger from (x0, y0) to (x1, y1) in four quick steps. */
        Fingers swipe(float x0, float y0, float x1, float y1) {
            touch(MotionEvent.ACTION_DOWN, x0, y0);
            for (int i = 1; i <= 3; i++) {
                touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 3, y0 + (y1 - y0) * i / 3);
            }
            return touch(MotionEvent.ACTION_UP, x1, y1);
        }

        /** Two fingers one above the other around (x, y), from distance d0 to d1. */
        Fingers pinch(float x, float y, float d0, float d1) {
            touch(MotionEvent.ACTION_DOWN, x, y - d0 / 2);
            pointer(MotionEvent.ACTION_POINTER_DOWN, 1, x, y - d0 / 2, x, y + d0 / 2);
            for (int i = 1; i <= 6; i++) {
                float d = d0 + (d1 - d0) * i / 6;
                touch(MotionEvent.ACTION_MOVE, x, y - d / 2, x, y + d / 2);
            }
            pointer(MotionEvent.ACTION_POINTER_UP, 1, x, y - d1 / 2, x, y + d1 / 2);
            return touch(MotionEvent.ACTION_UP, x, y - d1 / 2);
        }
    }

    @Test
    public void deadPixelsCycleColoursAsksAndReportsOnce() throws JSONException {
        Promise call = start("DISPLAY_DEAD_PIXELS_INTERACTIVE", "testParam02", "1", "testParam04", "100",
                "alertTimeout", "1");
        DiagnosticsRun.launched();
        Dones dones = new Dones();
        EventBus.getDefault().register(dones);
        idleFor(1000);
        DiagnosticsRun.answer(YES);
        assertResult("pass", null, result(call));
        runFor(1500);
        assertEquals(1, dones.count);
    }

    @Test
    public void deadPixelsTimeoutFailsWithoutAskingLater() throws JSONException {
        Promise call = start("DISPLAY_DEAD_PIXELS_INTERACTIVE", "timeout", "1", "alertTimeout", "1");
        DiagnosticsRun.launched();
        Dones dones = new Dones();
        EventBus.getDefault().register(dones);
        assertResult("fail", "Timeout", result(call));
        idleFor(15000);
        runFor(1500);
        assertEquals(1, dones.count);
    }

    @Test
    public void dimmingDimsThenAsksAndFailsOnNo() throws JSONException {
        Promise call = start("DISPLAY_SCREEN_DIMMING_INTERACTIVE", "testParam01", "1");
        DiagnosticsRun.launched();
        DiagnosticsRun.answer(NO);
        assertResult("fail", "Test Failed", result(call));
    }

    @Test
    public void discolorationAsksAndPassesOnYes() throws JSONException {
        Promise call = start("DISPLAY_SCREEN_DISCOLORATION_INTERACTIVE", "testParam03", "0");
        DiagnosticsRun.launched();
        DiagnosticsRun.answer(YES);
        assertResult("pass", null, result(call));
    }

    @Test
    public void swipesInAllFourDirectionsPass() throws JSONException {
        Promise call = start("DISPLAY_SWIPE_GESTURE_INTERACTIVE");
        GestureSwipeTestActivity screen = (GestureSwipeTestActivity) DiagnosticsRun.launched();
        new Fingers(screen).swipe(250, 200, 50, 200).swipe(50, 200, 250, 200)
                .swipe(160, 150, 160, 390).swipe(160, 390, 160, 150);
        assertTrue(screen.m_gd.DoneTest(GestureSwipeTestActivity.mSwipeArr));
        assertResult("pass", null, result(call));
    }

    @Test
    public void ghostScreenPassesUntouchedAndFailsOnAGhostTouch() throws JSONException {
        Promise call = start("DISPLAY_GHOST_SCREEN_INTERACTIVE", "testParam01", "500");
        DiagnosticsRun.launched();
        idleFor(1000);
        assertResult("pass", null, result(call));

        call = start("DISPLAY_GHOST_SCREEN_INTERACTIVE");
        new Fingers(DiagnosticsRun.launched()).touch(MotionEvent.ACTION_DOWN, 100, 300);
        assertResult("fail", "Test Failed", result(call));
    }

    @Test
    public void multiTouchPassesWithThreeFingers() throws JSONException {
        Promise call = start("DISPLAY_MULTITOUCH_INTERACTIVE", "testParam01", "3");
        new Fingers(DiagnosticsRun.launched()).touch(MotionEvent.ACTION_DOWN, 50, 200)
                .pointer(MotionEvent.ACTION_POINTER_DOWN, 1, 50, 200, 150, 200)
                .pointer(MotionEvent.ACTION_POINTER_DOWN, 2, 50, 200, 150, 200, 250, 200)
                .touch(MotionEvent.ACTION_MOVE, 55, 200, 155, 200, 255, 200);
        assertResult("pass", null, result(call));
    }

    /** Taps the middle of each target as it moves, or the screen's corner. */
    private static void tapTargets(TouchAccuracy screen, int taps, boolean onTarget) {
        Fingers fingers = new Fingers(screen);
        for (int i = 0; i < taps; i++) {
            fingers.touch(MotionEvent.ACTION_DOWN,
                    onTarget ? screen.x + (screen.x_left_middle + screen.x_right_middle) / 2 : 1,
                    onTarget ? screen.y + (screen.y_up_middle + screen.y_down_middle) / 2 : 1)
                    .touch(MotionEvent.ACTION_UP, 0f, 0f);
        }
    }

    @Test
    public void touchAccuracyPassesOnTheTargetsAndFailsBesideThem() throws JSONException {
        Promise call = start("DISPLAY_TOUCH_ACCURACY_INTERACTIVE", "testParam03", "3", "testParam02", "false");
        tapTargets((TouchAccuracy) DiagnosticsRun.launched(), 3, true);
        assertResult("pass", null, result(call));

        call = start("DISPLAY_TOUCH_ACCURACY_INTERACTIVE", "testParam03", "3", "testParam02", "false");
        tapTargets((TouchAccuracy) DiagnosticsRun.launched(), 3, false);
        assertResult("fail", "Test Failed", result(call));
    }

    @Test
    public void touchScreenPassesOnceEnoughIsPainted() throws JSONException {
        Promise call = start("DISPLAY_TOUCHSCREEN_INTERACTIVE", "testParam03", "10", "timeout", "20");
        Fingers fingers = new Fingers(DiagnosticsRun.launched());
        fingers.touch(MotionEvent.ACTION_DOWN, 30, 100);
        for (int i = 0; i < 30 && call.successValues.isEmpty(); i++) {
            int painted = TouchScreenTestActivity.counter;
            fingers.touch(MotionEvent.ACTION_MOVE, 30 + 60 * (i % 5), 100 + 60 * (i / 5));
            long end = System.currentTimeMillis() + 2000;
            while (TouchScreenTestActivity.counter == painted && System.currentTimeMillis() < end) {
                runFor(5);
            }
        }
        assertResult("pass", null, result(call));
        assertTrue(TouchScreenTestActivity.filled_area * 10 >= TouchScreenTestActivity.area);
    }

    @Test
    public void zoomPassesAfterPinchingOutAndIn() throws JSONException {
        Promise call = start("DISPLAY_ZOOM_GESTURE_INTERACTIVE");
        new Fingers(DiagnosticsRun.launched()).pinch(160, 235, 100, 400).pinch(160, 235, 400, 100);
        assertTrue(ZoomTestActivity.mDonePinching[0] && ZoomTestActivity.mDonePinching[1]);
        assertResult("pass", null, result(call));
    }
}
