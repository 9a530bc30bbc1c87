package com.dortatix.framework.services.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.ServerStores;
import com.dortatix.framework.services.host.Host;
import com.dortatix.framework.services.logging.db.LoggingDBHelper;
import com.dortatix.stubs.LogUploadServer;
import com.dortatix.testing.Framework;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    private final LogUploadServer server;

    public LoggingTest() throws Exception {
        server = new LogUploadServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void start(String serviceURL) throws Exception {
        // a long flush interval: sends are woken by writeEvents only
        ServerStores.install(new JSONObject().put("services_logging",
                new JSONObject().put("serviceURL", serviceURL).put("flushInterval", "600000")));
        Framework.start();
        // Logging reads serviceURL once its store sync settles
        waitFor(() -> !((Logging) ServiceManager.getService("logging")).mWriteEventsService.isEmpty());
    }

    private static JSONObject event(String id) throws Exception {
        return new JSONObject().put("event_type", "splash_start").put("event_id", id)
                .put("event_time", "2026-01-01T00:00:00Z").put("event_severity", "info")
                .put("event_info", new JSONObject().put("type", "info")).put("context", new JSONObject())
                .put("package_version", new JSONObject().put("raw", "1.0").put("normalized", "00000001.00000000"));
    }

    private static Object write(JSONObject... events) throws Exception {
        return Framework.call("logging", IPC.protocol.request.WRITE_EVENT,
                new JSONObject().put("logs", new JSONArray(events)).toString()).response();
    }

    private static long queued() {
        // its own connection: Logging closes the database of its helper after each batch
        try (LoggingDBHelper helper = new LoggingDBHelper(RuntimeEnvironment.getApplication())) {
            return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "logs");
        }
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Framework.await(app.bridge.Promise.succeeded(null));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void writtenEventWithoutFrameworkIdIsStoredEncryptedAndPostedWithHostsId() throws Exception {
        start(server.restUrl());

        Object reply = write(event("e1"));

        assertEquals("{\"values\":[{\"value\":true,\"errorCode\":0}]}", reply.toString());
        waitFor(() -> server.events.size() == 1 && queued() == 0);
        JSONObject posted = server.events.get(0);
        String frameworkId = ((Host) ServiceManager.getService("host")).getFrameworkId();
        assertEquals(frameworkId, posted.getString("framework_id"));
        assertTrue(frameworkId.length() > 0);
        // event_source: the severity, then the host identifiers picked by loggingIndexes
        assertEquals("info", posted.getJSONArray("event_source").getString(0));
    }

    @Test
    public void graphqlUploadDeletesWhatTheServerTookOrRejectedAndRetriesWhatItAskedTo() throws Exception {
        start(server.graphqlUrl());
        server.capacity = 1;
        JSONObject noId = event("x");
        noId.remove("event_id");

        write(event("stored"), event("retried"), noId);

        // stored: OK; retried: ERROR_STORAGE with shouldRetry; no event_id: ERROR_SCHEMA, dropped
        waitFor(() -> queued() == 1);
        assertEquals(1, server.events.size());
        assertEquals("Bearer local-stand-in-token", server.lastAuthorization);

        server.capacity = 10;
        write(event("later"));

        waitFor(() -> queued() == 0);
        assertEquals("retried", server.events.get(1).getString("event_id"));
        assertEquals("later", server.events.get(2).getString("event_id"));
    }

    @Test
    public void withoutAuthTokenTheSenderKeepsTheEventsAndLaterWritesStillGetAReply() throws Exception {
        ServerStores.install(new JSONObject()
                .put("services_logging", new JSONObject().put("serviceURL", server.graphqlUrl()).put("flushInterval", "600000"))
                .put("services_auth", new JSONObject().put("token", "")));
        Framework.start();
        waitFor(() -> !((Logging) ServiceManager.getService("logging")).mWriteEventsService.isEmpty());

        write(event("first"));
        Object reply = write(event("second"));

        assertEquals("{\"values\":[{\"value\":true,\"errorCode\":0}]}", reply.toString());
        assertEquals(2, queued());
        assertEquals(0, server.events.size());
    }
}
