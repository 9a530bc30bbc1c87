package com.dortatix.framework.services.diagnostics;

import static com.dortatix.testing.Framework.await;
import static com.dortatix.testing.Streams.events;
import static com.dortatix.testing.Streams.get;
import static org.junit.Assert.assertEquals;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.testing.Framework;

import app.bridge.Promise;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    @Test
    public void testsAreRelayedToTheLibraryHandlerAndItsResultsBack() throws Exception {
        Framework.start();
        // the test library (the page's side) registers its handler
        Promise handler = ServiceManager.serviceCall("diagnostics", IPC.protocol.request.REGISTER_DIAGNOSTICS_LIBRARY_TESTS_HANDLER, "{}");
        List<JSONObject> toLibrary = events(handler);
        while (((Diagnostics) ServiceManager.getService("diagnostics")).diagnosticsTestLibraryHandler == null) {
            Thread.sleep(10);
        }

        Promise run = ServiceManager.serviceCall("diagnostics", IPC.protocol.request.RUN_DIAGNOSTICS_LIBRARY_TESTS,
                "{\"tests\":[{\"name\":\"BATTERY_LEVEL\"}],\"meta\":{\"flow\":\"f1\"}}");
        List<JSONObject> toCaller = events(run);
        JSONObject request = get(toLibrary, 0);
        assertEquals("runTests", request.getString("name"));
        assertEquals("BATTERY_LEVEL", request.getJSONObject("data").getJSONArray("tests").getJSONObject(0).getString("name"));
        assertEquals("f1", request.getJSONObject("data").getJSONObject("meta").getString("flow"));
        String context = request.getJSONObject("data").getString("context");

        // a test event from the library reaches the caller; another run's event does not
        handler.dispatch(new JSONObject().put("name", "testEvent").put("notification", new JSONObject()
                .put("context", "other").put("name", "started").put("id", "0")));
        handler.dispatch(new JSONObject().put("name", "testEvent").put("notification", new JSONObject()
                .put("context", context).put("name", "started").put("id", "1").put("data", new JSONObject().put("step", 1))));
        JSONObject event = get(toCaller, 0);
        assertEquals("{\"name\":\"testEvent\",\"data\":{\"name\":\"started\",\"id\":\"1\",\"data\":{\"step\":1}}}", event.toString());

        // the caller's answer reaches the library with the run's context
        run.dispatch(new JSONObject().put("name", "testNotification").put("notification", new JSONObject()
                .put("name", "answer").put("data", new JSONObject().put("value", "yes"))));
        JSONObject answer = get(toLibrary, 1);
        assertEquals("answer", answer.getString("name"));
        assertEquals("yes", answer.getJSONObject("data").getString("value"));
        assertEquals(context, answer.getJSONObject("data").getString("context"));

        handler.dispatch(new JSONObject().put("name", "testResults").put("notification", new JSONObject()
                .put("context", context).put("results", new org.json.JSONArray().put(new JSONObject().put("result", "pass")))));
        assertEquals("{\"results\":[{\"result\":\"pass\"}]}", await(run).response().toString());
        assertEquals(1, toCaller.size());
    }
}
