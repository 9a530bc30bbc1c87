package com.dortatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dortatix.sdk.AppActivity;
import com.dortatix.testing.ProgramHost;

import app.sdk.events.EnabledFlag;
import app.sdk.events.EventDispatcher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Launch and deep link: MainActivity -> DynamicLinkHandler -> executeFlow -> AppActivity's extras. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        ProgramHost.reset();
    }

    private static JSONObject autoLaunchFlow(ProgramHost host) throws Exception {
        assertEquals(AppActivity.class.getName(), host.started.getComponent().getClassName());
        assertTrue(host.started.getSerializableExtra("promise") instanceof EventDispatcher);
        assertTrue(((EnabledFlag) host.started.getSerializableExtra("options")).enabled);
        return new JSONObject((String) host.started.getSerializableExtra("flowInput")).getJSONObject("autoLaunchFlow");
    }

    @Test
    public void launcherExtrasGiveJourneyAndLogData() throws Exception {
        ProgramHost host = ProgramHost.launch(new Intent(Intent.ACTION_MAIN)
                .putExtra("journeyId", "j1").putExtra("agentSocketName", "agent-7"));

        JSONObject flow = autoLaunchFlow(host);
        assertEquals("j1", flow.getString("journeyId"));
        assertFalse(flow.has("path"));
        JSONObject logData = flow.getJSONObject("logData");
        assertEquals("agent-7", logData.getString("agentSocketName"));
        assertEquals("unknown", logData.getString("callingApplication"));
    }

    @Test
    public void plainLaunchGivesOnlyLogData() throws Exception {
        ProgramHost host = ProgramHost.launch(new Intent(Intent.ACTION_MAIN));

        JSONObject flow = autoLaunchFlow(host);
        assertEquals(1, flow.length());
        assertEquals("{\"callingApplication\":\"unknown\"}", flow.getJSONObject("logData").toString());
    }

    @Test
    public void linkParametersExtraGivesCategoryPath() throws Exception {
        Bundle linkParameters = new Bundle();
        linkParameters.putString("categoryId", "42");
        linkParameters.putString("journeyId", "j2");
        ProgramHost host = ProgramHost.launch(new Intent(Intent.ACTION_MAIN)
                .putExtra("linkParameters", linkParameters).putExtra("journeyId", "ignored"));

        JSONObject flow = autoLaunchFlow(host);
        assertEquals("categories/42", flow.getString("path"));
        assertEquals("j2", flow.getString("journeyId"));
    }

    @Test
    public void dynamicLinkQueryBecomesLinkParameters() throws Exception {
        ProgramHost host = ProgramHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://dortatix.page.link/?link=" + Uri.encode("https://app.example/start?categoryId=7") + "&amv=210324000")));

        JSONObject flow = autoLaunchFlow(host);
        assertEquals("categories/7", flow.getString("path"));
        JSONObject logData = flow.getJSONObject("logData");
        assertEquals(210324000, logData.getInt("minAppVersion"));
        assertEquals("https://app.example/start?categoryId=7", logData.getString("deepLink"));
    }

    @Test
    public void linkNeedingNewerVersionOpensStore() {
        ProgramHost host = ProgramHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://dortatix.page.link/?link=" + Uri.encode("https://app.example/start") + "&amv=210324001")));

        assertEquals(Intent.ACTION_VIEW, host.started.getAction());
        assertEquals("market://details?id=com.dortatix", host.started.getDataString());
        assertTrue(host.main.get().isFinishing());
    }
}
