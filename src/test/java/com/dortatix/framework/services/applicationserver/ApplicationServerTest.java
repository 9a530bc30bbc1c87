package com.dortatix.framework.services.applicationserver;

import static org.junit.Assert.assertEquals;

import com.dortatix.testing.Framework;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationServerTest {

    @Test
    public void basePathIsTheMceScheme() throws Exception {
        Framework.start();
        JSONObject basePath = (JSONObject) Framework.call("applicationServer", IPC.protocol.request.GET_BASE_PATH, "{}").response();
        assertEquals("mce://", basePath.getString("basePath"));
    }
}
