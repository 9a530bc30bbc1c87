package com.dortatix.framework.services.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dortatix.testing.Framework;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    @Before
    public void boot() {
        Framework.start();
    }

    @Test
    public void setValueThenGetValue() throws Exception {
        Object set = Framework.call("configuration", IPC.protocol.request.SET_VALUE,
                "{\"configurationStoreName\":\"services_host\",\"configurationStoreKey\":\"shop\","
                        + "\"configurationStoreValue\":{\"id\":7},\"updateWebService\":false}").response();
        assertEquals("{\"values\":[{\"value\":true,\"errorCode\":0}]}", set.toString());

        JSONObject got = (JSONObject) Framework.call("configuration", IPC.protocol.request.GET_VALUE,
                "{\"configurationStoreName\":\"services_host\",\"configurationStoreKey\":\"shop\"}").response();
        assertEquals(7, got.getJSONObject("value").getInt("id"));
    }

    @Test
    public void getStoreReturnsAnInstalledStore() throws Exception {
        JSONObject store = ((JSONObject) Framework.call("configuration", IPC.protocol.request.GET_STORE,
                "{\"configurationStoreName\":\"services_logging\"}").response()).getJSONObject("store");
        assertEquals("50", store.getString("batchSize"));
    }

    @Test
    public void getStoreOfMissingStoreFails() {
        assertFalse(Framework.call("configuration", IPC.protocol.request.GET_STORE,
                "{\"configurationStoreName\":\"no_such_store\"}").succeeded);
    }
}
