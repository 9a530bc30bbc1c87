package com.dortatix.framework.services.guidance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.dortatix.diagnostics.R;
import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.device.execute.executables.ActivityForResult;
import com.dortatix.frameworkhost.FrameworkHostService;
import com.dortatix.testing.Framework;

import app.bridge.Promise;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The "guidance" run-guide call (command 1) as the bridge makes it, with the accessibility service
 * fed window events, clicks and node trees built on Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class GuidanceTest {

    private static final String SETTINGS = "com.android.settings";
    private InternalAccessibilityService service;

    /** A root node whose text search walks its (shadow) children, as the system's search does. */
    static class Root extends AccessibilityNodeInfo {
        @Override
        public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text) {
            List<AccessibilityNodeInfo> found = new ArrayList<>();
            if (!text.isEmpty()) collect(this, text.toLowerCase(), found);
            return found;
        }

        private static void collect(AccessibilityNodeInfo node, String text, List<AccessibilityNodeInfo> found) {
            if (node.getText() != null && node.getText().toString().toLowerCase().contains(text)) found.add(node);
            for (int i = 0; i < node.getChildCount(); i++) collect(node.getChild(i), text, found);
        }
    }

    @Before
    public void setUp() {
        Framework.start();
        FrameworkHostService.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        service = Robolectric.buildService(InternalAccessibilityService.class).create().get();
        setAccessibility(true);
    }

    private void setAccessibility(boolean on) {
        android.content.ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Secure.putInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, on ? 1 : 0);
        Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.dortatix/" + InternalAccessibilityService.class.getName());
    }

    private static String guide(int stepTimeout, String... steps) throws Exception {
        JSONArray instructions = new JSONArray();
        for (int i = 0; i < steps.length; i++) {
            instructions.put(new JSONObject().put("order", i + 1).put("entryName", steps[i]).put("instruction", "Tap " + steps[i]));
        }
        JSONObject params = new JSONObject().put("baseline", "Settings").put("instructions", instructions).put("stepTimeout", stepTimeout);
        return new JSONObject().put("instructions", params).toString();
    }

    /** Starts the call and runs the main looper until the service holds the session. */
    private Promise runGuide(String args) {
        Promise call = ServiceManager.serviceCall("guidance", IPC.request.RUN_GUIDE_ME, args);
        awaitSession();
        return call;
    }

    private void awaitSession() {
        long end = System.currentTimeMillis() + Framework.TIMEOUT_MS;
        while (service.mGuideMeFlowQueue == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("session started", service.mGuideMeFlowQueue);
    }

    /** Shows a screen holding one row (the text's parent) with the given text, and reports it. */
    private void showScreen(String text) {
        Root root = new Root();
        root.setBoundsInScreen(new Rect(0, 0, 1080, 1920));
        AccessibilityNodeInfo row = AccessibilityNodeInfo.obtain();
        row.setBoundsInScreen(new Rect(0, 400, 1080, 520));
        AccessibilityNodeInfo label = AccessibilityNodeInfo.obtain();
        label.setText(text);
        label.setClassName("android.widget.TextView");
        label.setBoundsInScreen(new Rect(100, 420, 500, 500));
        shadowOf(row).addChild(label);
        shadowOf(root).addChild(row);
        shadowOf(service).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(SETTINGS);
        service.onAccessibilityEvent(event);
    }

    private void click(String text) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
        event.setPackageName(SETTINGS);
        event.getText().add(text);
        service.onAccessibilityEvent(event);
    }

    private static JSONObject answer(Promise call) throws Exception {
        Framework.Settled settled = Framework.await(call);
        assertTrue(String.valueOf(settled.value), settled.succeeded);
        return (JSONObject) settled.response();
    }

    @Test
    public void runGuideWalksTheStepsAndAnswersWithThePerformedSteps() throws Exception {
        Promise call = runGuide(guide(30000, "Wi-Fi", "Internet"));
        Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_SETTINGS, ((Intent) launched.getParcelableExtra(ActivityForResult.EXTRA_INTENT)).getAction());
        showScreen("Wi-Fi");
        assertNotNull("focus overlay drawn", service.mGuideLayout);
        TextView menuText = service.mMenuGuideLayout.findViewById(R.id.guideme_menu_collapsed_instructions);
        assertEquals("Tap Wi-Fi", menuText.getText().toString());
        click("Wi-Fi");
        showScreen("Internet");
        assertEquals("Tap Internet", menuText.getText().toString());
        click("Internet");
        service.mFinishGuideLayout.findViewById(R.id.alert_button_1_guideme).performClick();

        JSONObject result = answer(call);
        assertEquals("GuideCompleted", result.getString("finishGuideReason"));
        assertEquals("ReturnToApp", result.getString("finishGuideSelectedAction"));
        JSONArray steps = result.getJSONArray("performedSteps");
        assertEquals(2, steps.length());
        assertEquals("Internet", steps.getJSONObject(1).getString("entryName"));
    }

    @Test
    public void runGuideWithoutTheAccessibilityServiceFailsWithMissingPermission() throws Exception {
        setAccessibility(false);
        Framework.Settled settled = Framework.call("guidance", IPC.request.RUN_GUIDE_ME, guide(30000, "Wi-Fi"));
        assertFalse(settled.succeeded);
        assertEquals("missingPermission", settled.response());
    }

    @Test
    public void stepTimeoutEndsTheGuide() throws Exception {
        Promise call = runGuide(guide(300, "Wi-Fi"));
        showScreen("Wi-Fi");
        JSONObject result = answer(call);
        assertEquals("Timeout", result.getString("finishGuideReason"));
        assertEquals(0, result.getJSONArray("performedSteps").length());
    }

    @Test
    public void wrongClickShowsOopsThenRestartAndExitFromTheMenu() throws Exception {
        Promise call = runGuide(guide(30000, "Wi-Fi"));
        List<Object> events = new ArrayList<>();
        call.onEvent(events::add);
        showScreen("Wi-Fi");
        click("Bluetooth");
        TextView header = service.mFinishGuideLayout.findViewById(R.id.alert_header_guideme);
        assertEquals("Oops!", header.getText().toString());

        service.mFinishGuideLayout.findViewById(R.id.alert_button_1_guideme).performClick();
        awaitSession();
        JSONObject event = new JSONObject((String) events.get(0)).getJSONObject("serviceResponse");
        assertEquals("guideEvent", event.getString("name"));
        assertEquals("MistakenlyClicked", event.getJSONObject("data").getString("finishGuideReason"));

        showScreen("Wi-Fi");
        service.mMenuGuideLayout.findViewById(R.id.guideme_menu_exit_guide_button).performClick();
        assertEquals("MenuExitButton", answer(call).getString("finishGuideReason"));
    }

    @Test
    public void guideShowingTheInstructionsBoxAtTheEndCompletesAfterTheLastStep() throws Exception {
        JSONObject args = new JSONObject(guide(30000, "Wi-Fi"));
        args.getJSONObject("instructions").put("showInstructionsBoxOnGuideEnd", true);
        Promise call = runGuide(args.toString());
        showScreen("Wi-Fi");
        click("Wi-Fi");
        service.mFinishGuideLayout.findViewById(R.id.alert_button_1_guideme).performClick();

        assertEquals("GuideCompleted", answer(call).getString("finishGuideReason"));
    }
}
