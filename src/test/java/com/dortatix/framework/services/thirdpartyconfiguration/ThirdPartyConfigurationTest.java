package com.dortatix.framework.services.thirdpartyconfiguration;

import static org.junit.Assert.assertEquals;

import com.dortatix.testing.Framework;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyConfigurationTest {

    @Test
    public void getStoresAnswersTheRemoteConfigStores() throws Exception {
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("diagnostics", "{\"context\":\"retail\",\"store\":{\"timeout\":30}}");
        defaults.put("broken", "not json");
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(defaults);
        Framework.start();

        JSONObject stores = (JSONObject) Framework.call("thirdPartyConfiguration", IPC.protocol.request.GET_STORES, "{}").response();

        assertEquals("retail", stores.getJSONObject("diagnostics").getString("context"));
        assertEquals(30, stores.getJSONObject("diagnostics").getJSONObject("store").getInt("timeout"));
        assertEquals(1, stores.length());
        assertEquals(false, Framework.call("thirdPartyConfiguration", IPC.protocol.request.FEATURE_ENABLED, "{}").response());
    }
}
