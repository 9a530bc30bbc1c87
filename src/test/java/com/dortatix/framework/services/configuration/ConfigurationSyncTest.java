package com.dortatix.framework.services.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.ServerStores;
import com.dortatix.stubs.ConfigurationSyncServer;
import com.dortatix.testing.Framework;
import com.dortatix.testing.ProgramHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationSyncTest {

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void syncWritesTheStoresTheServerAnswersAndKeepsTheOneItLeavesOut() throws Exception {
        File serverStores = Files.createTempDirectory("sync-stores").toFile();
        Files.write(new File(serverStores, "ui.json").toPath(), "{\"theme\":\"dark\"}".getBytes(StandardCharsets.UTF_8));
        ConfigurationSyncServer server = new ConfigurationSyncServer(serverStores);
        try {
            ServerStores.install(new JSONObject().put("services_configuration", new JSONObject().put("serviceURL", server.serviceUrl())));
            File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "configuration");
            // "flags" is a store the server does not have: the answer leaves it out
            Files.write(new File(local, "flags.json").toPath(), "{\"beta\":true}".getBytes(StandardCharsets.UTF_8));
            Framework.start();

            String args = new JSONObject().put("domains", new JSONArray().put("ui").put("flags"))
                    .put("identifiers", new JSONObject()).put("domainsVersions", new JSONObject()).toString();
            Framework.Settled synced = Framework.call("configuration", IPC.protocol.request.SYNC, args);

            assertTrue(synced.succeeded);
            JSONObject ui = new JSONObject(read(new File(local, "ui.json")));
            assertEquals("dark", ui.getString("theme"));
            assertEquals("{\"beta\":true}", read(new File(local, "flags.json")));
            assertEquals(new JSONArray().put("ui").put("flags").toString(), server.lastRequest.getJSONArray("domains").toString());

            // unchanged on the server: the stored checksum goes back and the local store is not rewritten
            Files.write(new File(local, "ui.json").toPath(), ui.put("local", 1).toString().getBytes(StandardCharsets.UTF_8));
            assertTrue(Framework.call("configuration", IPC.protocol.request.SYNC, args).succeeded);
            assertEquals(ui.getString("__checksum"), server.lastRequest.getJSONObject("checksums").getString("ui"));
            assertEquals(1, new JSONObject(read(new File(local, "ui.json"))).getInt("local"));

            // changed on the server: the updated value is read after the sync has written it
            Files.write(new File(serverStores, "ui.json").toPath(), "{\"theme\":\"light\"}".getBytes(StandardCharsets.UTF_8));
            Configuration configuration = (Configuration) ServiceManager.getService("configuration");
            JSONObject[] theme = {null};
            Thread caller = new Thread(() -> theme[0] = configuration.syncAndGetUpdatedKey("ui", "theme"));
            caller.start();
            ProgramHost.waitUntil(() -> !caller.isAlive());
            assertEquals("light", theme[0].getString("value"));
        } finally {
            server.stop();
        }
    }
}
