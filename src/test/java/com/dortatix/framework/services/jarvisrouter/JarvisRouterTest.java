package com.dortatix.framework.services.jarvisrouter;

import static org.junit.Assert.assertEquals;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.testing.Framework;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JarvisRouterTest {

    @Test
    public void executeRequestRelaysToTheNamedService() throws Exception {
        Framework.start();
        JarvisRouter router = (JarvisRouter) ServiceManager.getService("jarvisRouter");
        JSONObject reply = Framework.await(router.executeRequest("host", 2, "{}")).reply();
        assertEquals(Locale.getDefault().getLanguage(), reply.getJSONObject("serviceResponse").getString("language"));
    }
}
