package com.dortatix.framework.services.keystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dortatix.testing.Framework;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeystoreTest {

    @Test
    public void getKeysForServicesIsDeprecated() throws Exception {
        Framework.start();
        Framework.Settled keys = Framework.call("keystore", IPC.protocol.request.GET_KEYS_FOR_SERVICES,
                "{\"domain\":\"d\",\"services\":[\"host\"]}");
        assertFalse(keys.succeeded);
        assertEquals("deprecated", keys.response());
    }
}
