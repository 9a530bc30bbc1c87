package com.dortatix.framework.services.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.testing.Framework;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    @Test
    public void tokenComesFromTheAuthStore() throws Exception {
        Framework.putStoreValue("services_auth", "token", "t-123");
        Framework.start();
        JSONObject token = (JSONObject) Framework.call("auth", IPC.protocol.request.GET_AUTH_TOKEN, "{}").response();
        assertEquals("t-123", token.getString("token"));
    }

    @Test
    public void noTokenFails() throws Exception {
        Framework.putStoreValue("services_auth", "token", "");
        Framework.start();
        assertFalse(Framework.call("auth", IPC.protocol.request.GET_AUTH_TOKEN, "{}").succeeded);
    }

    @Test
    public void timerTaskRunsUntilCancelled() {
        Framework.start();
        Auth auth = (Auth) ServiceManager.getService("auth");
        assertFalse(auth.isTimerAlive());
        auth.initTimerTask();
        assertTrue(auth.isTimerAlive());
        auth.cancelTimerTask();
        assertFalse(auth.isTimerAlive());
    }
}
