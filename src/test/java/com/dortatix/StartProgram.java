package com.dortatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.ServerStores;
import com.dortatix.sdk.AppActivity;
import com.dortatix.stubs.ConfigurationSyncServer;
import com.dortatix.stubs.LogUploadServer;
import com.dortatix.testing.ProgramHost;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program as its host does and prints what it shows. With
 * -Dstart.call='service,commandId,{json args}' it also makes that call through AndroidWebViewBridge
 * as the page's JS does and prints the reply; several calls go one after another, split by ';'.
 * Launch extras: -Dstart.extras='{"journeyId":"j1"}'. The log upload and configuration sync
 * stand-ins listen where the shipped stores point (the sync one serves the store folder
 * -Dstart.stores=DIR, else an empty one); what they received is printed after the calls.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void start() throws Exception {
        JSONObject logging = ServerStores.shipped("services_logging");
        String stores = System.getProperty("start.stores", "");
        LogUploadServer uploads = new LogUploadServer(new URL(logging.getString("serviceURL")).getPort());
        ConfigurationSyncServer sync = new ConfigurationSyncServer(
                stores.isEmpty() ? Files.createTempDirectory("stores").toFile() : new File(stores),
                new URL(ServerStores.shipped("services_configuration").getString("serviceURL")).getPort());
        try {
            start(uploads, sync, logging.getLong("flushInterval"));
        } finally {
            uploads.stop();
            sync.stop();
        }
    }

    private void start(LogUploadServer uploads, ConfigurationSyncServer sync, long flushInterval) throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        JSONObject extras = new JSONObject(System.getProperty("start.extras", "{}"));
        for (java.util.Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            launch.putExtra(key, extras.getString(key));
        }
        ProgramHost host = ProgramHost.launch(launch).showApp();
        AppActivity top = host.app.get();
        System.out.println("activity on top: " + top.getClass().getName() + (top.isFinishing() ? " (finishing)" : ""));
        System.out.println("web view loaded: " + host.pageUrl);
        System.out.println("flow input: " + top.flowInput);
        System.out.println("frameworkLoaded: " + top.webView.frameworkLoaded);
        Map<?, ?> statuses = (Map<?, ?>) ((JSONObject) ServiceManager.getInstance().monitor().lastEvent.get(0)).get("status");
        for (ServiceManager.ServiceName name : ServiceManager.ServiceName.values()) {
            System.out.println("  " + name + ": " + statuses.get(name.name()));
        }
        assertEquals(AppActivity.class.getName(), host.started.getComponent().getClassName());
        assertTrue(host.pageUrl.startsWith("file:///android_asset/www/index.html"));

        String calls = System.getProperty("start.call", "");
        for (String call : calls.isEmpty() ? new String[0] : calls.split(";(?=\\s*\\w+,\\s*\\d+,)")) {
            String[] parts = call.trim().split(",", 3);
            System.out.println("bridge call: AndroidWebViewBridge.serviceCall(context, \"" + parts[0] + "\", " + parts[1] + ", '" + parts[2] + "')");
            JSONObject reply = host.call(parts[0], Integer.parseInt(parts[1].trim()), parts[2],
                    event -> System.out.println("event: " + event));
            System.out.println("reply: " + reply);
        }
        long end = System.currentTimeMillis() + (calls.contains("logging,") ? flushInterval : 0);
        while (System.currentTimeMillis() < end) {
            ProgramHost.idle();
            Thread.sleep(20);
        }
        System.out.println("log upload stand-in received: " + uploads.events);
        System.out.println("configuration sync stand-in's last request: " + sync.lastRequest);
    }
}
