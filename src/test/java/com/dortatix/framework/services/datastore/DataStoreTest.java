package com.dortatix.framework.services.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dortatix.testing.Framework;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

    @Before
    public void boot() {
        Framework.start();
    }

    @Test
    public void setInsertsThenModifiesAndGetReadsBack() throws Exception {
        String args = "{\"namespace\":\"flow\",\"key\":\"step\",\"value\":\"it's 1\"}";
        assertEquals("inserted", Framework.call("dataStore", IPC.protocol.request.SetDBKeyValue, args).response());
        args = "{\"namespace\":\"flow\",\"key\":\"step\",\"value\":\"2\"}";
        assertEquals("modified", Framework.call("dataStore", IPC.protocol.request.SetDBKeyValue, args).response());
        assertEquals("2", Framework.call("dataStore", IPC.protocol.request.GetDBKeyValue,
                "{\"namespace\":\"flow\",\"key\":\"step\"}").response());
    }

    @Test
    public void setOfAKeyStoredWithoutValueModifiesIt() throws Exception {
        Framework.call("dataStore", IPC.protocol.request.SetDBKeyValue, "{\"namespace\":\"flow\",\"key\":\"step\"}");
        String args = "{\"namespace\":\"flow\",\"key\":\"step\",\"value\":\"2\"}";
        assertEquals("modified", Framework.call("dataStore", IPC.protocol.request.SetDBKeyValue, args).response());
        assertEquals("2", Framework.call("dataStore", IPC.protocol.request.GetDBKeyValue,
                "{\"namespace\":\"flow\",\"key\":\"step\"}").response());
    }

    @Test
    public void keyOfAnotherNamespaceIsNotFound() throws Exception {
        Framework.call("dataStore", IPC.protocol.request.SetDBKeyValue, "{\"namespace\":\"a\",\"key\":\"k\",\"value\":\"v\"}");
        Framework.Settled got = Framework.call("dataStore", IPC.protocol.request.GetDBKeyValue, "{\"namespace\":\"b\",\"key\":\"k\"}");
        assertFalse(got.succeeded);
        assertEquals("generalError", got.response());
    }
}
