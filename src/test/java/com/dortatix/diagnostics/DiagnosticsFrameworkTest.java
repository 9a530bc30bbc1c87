package com.dortatix.diagnostics;

import static com.dortatix.testing.DiagnosticsRun.answer;
import static com.dortatix.testing.DiagnosticsRun.execute;
import static com.dortatix.testing.DiagnosticsRun.launched;
import static com.dortatix.testing.DiagnosticsRun.result;
import static com.dortatix.testing.DiagnosticsRun.run;
import static com.dortatix.testing.DiagnosticsRun.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;

import com.dortatix.diagnostics.Battery.BatteryLevelTest;
import com.dortatix.framework.services.device.helpers.diagnostics.DiagnosticsPreviewActivity;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsEvents;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsProxy;
import com.dortatix.testing.Framework;

import app.bridge.Promise;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The diagnostics framework through the device execute call: a test started by name reaches its
 * screen (BatteryLevelTest) and its result settles the call.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsFrameworkTest {

    @Before
    public void boot() {
        Framework.start();
    }

    private static void battery(int level) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private static String reason(JSONObject result) throws Exception {
        JSONObject extra = result.getJSONArray("extra").getJSONObject(0);
        assertEquals("reason", extra.getString("name"));
        assertEquals("text", extra.getString("type"));
        return extra.getString("value");
    }

    @Test
    public void testRunsByNameAndItsResultSettlesTheCall() throws Exception {
        battery(80);
        Promise call = start(1, "BATTERY_LEVEL_QUALIFICATION");
        BatteryLevelTest screen = (BatteryLevelTest) launched();
        assertTrue(screen.m_nSessionID > 0);

        JSONObject result = result(call);
        assertEquals("pass", result.getString("result"));
        // the envelope: reason moved into extra, the test's own "Extra" stays at the top
        assertEquals("Test Success", reason(result));
        assertFalse(result.has("reason"));
        assertEquals("80", result.getString("Extra"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void testParamsOverrideTheDefaults() throws Exception {
        battery(40); // passes the default threshold 15, fails the caller's 50
        JSONObject result = run("BATTERY_LEVEL_QUALIFICATION", "testParam01", "50", "testTitle", "Level");
        assertEquals("fail", result.getString("result"));
        assertEquals("Test Failed", reason(result));
        assertEquals("50", TestLibraryActivity.m_jsonTestParams.getString("testParam01"));
        assertEquals(40, TestLibraryActivity.m_jsonTestParams.getInt("timeout"));
    }

    @Test
    public void previewStartsTheTestAndAutoSkipReportsAborted() throws Exception {
        battery(80);
        Promise call = start(1, "BATTERY_LEVEL_QUALIFICATION", "showPreview", "true", "testTitle", "Level");
        DiagnosticsPreviewActivity preview = (DiagnosticsPreviewActivity) launched();
        ViewGroup buttons = (ViewGroup) preview.findViewById(android.R.id.content);
        clickText(buttons, "Start");
        launched();
        assertEquals("pass", result(call).getString("result"));

        // code 2 (auto-skip) with params: no screen, aborted at once
        JSONObject skipped = result(start(2, "BATTERY_LEVEL_QUALIFICATION", "testParam01", "1"));
        assertEquals("aborted", skipped.getString("result"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static void clickText(View view, String text) {
        if (view instanceof android.widget.Button && text.contentEquals(((android.widget.Button) view).getText())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    @Test
    public void cancelSkipAndBackEndARunningTest() throws Exception {
        battery(80);
        Promise call = start(1, "BATTERY_LEVEL_QUALIFICATION");
        launched();
        JSONObject cancel = execute(3, new JSONArray());
        assertEquals(0, cancel.getJSONObject("result").getInt("errorCode"));
        assertEquals("aborted", result(call).getString("result"));

        call = start(1, "BATTERY_LEVEL_QUALIFICATION");
        launched();
        execute(29, new JSONArray());
        JSONObject skip = result(call);
        assertEquals("skip", skip.getString("result"));
        assertEquals("Test Skipped", reason(skip));

        call = start(1, "BATTERY_LEVEL_QUALIFICATION");
        launched().onBackPressed();
        JSONObject back = result(call);
        assertEquals("aborted", back.getString("result"));
        assertEquals("Back key pressed", reason(back));
    }

    @Test
    public void questionAnswersReachTheTestFromTheDialogAndFromTheCaller() throws Exception {
        battery(80);
        Promise call = start(1, "BATTERY_LEVEL_QUALIFICATION");
        BatteryLevelTest screen = (BatteryLevelTest) launched();
        JSONArray options = new JSONArray()
                .put(DiagnosticsProxy.Question.option("Yes", "1"))
                .put(DiagnosticsProxy.Question.option("No", "2"));
        BlockingQueue<JSONObject> answers = new ArrayBlockingQueue<>(2);

        screen.mDiagnosticsProxy.askUser("Title", "Did it?", "normal", options, answers::add, screen);
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("2", answers.poll(10, TimeUnit.SECONDS).getString("id"));

        // the caller answers through code 4: notification id, the question's id, the answer
        screen.mDiagnosticsProxy.askUser("Title", "Did it?", "normal", options, answers::add, screen);
        UUID question = null;
        for (UUID id : screen.mDiagnosticsProxy.m_sendWaiters.keySet()) {
            if (!screen.mDiagnosticsProxy.m_sendResponses.containsKey(id)) {
                question = id;
            }
        }
        JSONArray params = new JSONArray()
                .put(new JSONObject().put("value", String.valueOf(screen.m_nSessionID)))
                .put(new JSONObject().put("value", question.toString()))
                .put(new JSONObject().put("value", new JSONArray()
                        .put(new JSONObject().put("key", "caption").put("value", "Yes"))
                        .put(new JSONObject().put("key", "id").put("value", "1"))));
        assertEquals(0, execute(4, params).getJSONObject("result").getInt("errorCode"));
        assertEquals("1", answers.poll(10, TimeUnit.SECONDS).getString("id"));

        screen.onBackPressed();
        assertEquals("aborted", result(call).getString("result"));
    }

    @Test
    public void aSessionsEventsDoNotReachAnotherSession() throws Exception {
        battery(80);
        Promise call = start(1, "BATTERY_LEVEL_QUALIFICATION");
        BatteryLevelTest screen = (BatteryLevelTest) launched();
        int otherId = screen.m_nSessionID + 100;
        DiagnosticsEvents other = new DiagnosticsEvents(otherId);
        List<Object> seen = new ArrayList<>();
        other.OnPost(seen::add);
        other.OnDone(seen::add);

        // the running test's cancel and Done stay in its own session
        execute(3, new JSONArray().put(new JSONObject().put("value", String.valueOf(screen.m_nSessionID))));
        assertEquals("aborted", result(call).getString("result"));
        assertTrue(seen.isEmpty());
        // and the other session still gets its own events after that Done
        execute(3, new JSONArray().put(new JSONObject().put("value", String.valueOf(otherId))));
        assertEquals(1, seen.size());
        other.Done(new JSONObject());
    }

    @Test
    public void activityForResultAnswersNotFoundWhenNothingHandlesTheIntent() {
        int[] codes = {0};
        ActivityForResult.startActivityForResult(RuntimeEnvironment.getApplication(),
                new Intent("com.dortatix.nothing.handles.this"), new ActivityForResult.ActivityResultRunnable() {
                    @Override
                    public void run(int resultCode, Intent data) {
                        codes[0] = resultCode;
                    }
                });
        assertTrue(launched().isFinishing());
        assertEquals(ActivityForResult.ACTIVITY_NOT_FOUND, codes[0]);
    }
}
