package com.dortatix.framework.services.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.util.Log;

import com.dortatix.testing.Framework;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HostTest {

    @Before
    public void boot() {
        Framework.start();
    }

    @Test
    public void frameworkInfoCarriesTheStoredFrameworkId() throws Exception {
        JSONObject info = (JSONObject) Framework.call("host", IPC.protocol.request.GET_FRAMEWORK_INFO, "{}").response();
        assertEquals("android", info.getString("name"));
        assertEquals(36, info.getString("frameworkId").length());

        JSONObject stored = (JSONObject) Framework.call("configuration", 0,
                "{\"configurationStoreName\":\"framework_id\",\"configurationStoreKey\":\"framework_id\"}").response();
        assertEquals(info.getString("frameworkId"), stored.getString("value"));
    }

    @Test
    public void identifiersComeFromStoreWithDeviceAppended() throws Exception {
        JSONObject identifiers = (JSONObject) Framework.call("host", IPC.protocol.request.GET_IDENTIFIERS, "{}").response();
        assertEquals("[\"android\",\"" + Build.MANUFACTURER + "\",\"" + Build.MODEL + "\"]",
                identifiers.getJSONArray("device").toString());
    }

    @Test
    public void localeIsTheDefaultLocale() throws Exception {
        JSONObject locale = (JSONObject) Framework.call("host", IPC.protocol.request.GET_LOCALE, "{}").response();
        assertEquals(Locale.getDefault().getLanguage(), locale.getString("language"));
        assertEquals(Locale.getDefault().getCountry(), locale.getString("region"));
    }

    @Test
    public void writeSystemLogLogsTheMessage() throws Exception {
        assertTrue(Framework.call("host", IPC.protocol.request.GET_WRITE_TO_SYSTEM_LOG, "{\"msg\":\"hello log\"}").succeeded);
        assertTrue(ShadowLog.getLogsForTag("sdk").stream()
                .anyMatch(item -> item.type == Log.DEBUG && item.msg.equals("hello log")));
    }
}
