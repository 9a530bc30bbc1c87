package com.dortatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.sdk.AppActivity;
import com.dortatix.testing.ProgramHost;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program as its host does and prints what it shows. With
 * -Dstart.call='service,commandId,{json args}' it also makes that call through AndroidWebViewBridge
 * as the page's JS does and prints the reply. Launch extras: -Dstart.extras='{"journeyId":"j1"}'.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void start() throws Exception {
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

        String call = System.getProperty("start.call", "");
        if (!call.isEmpty()) {
            String[] parts = call.split(",", 3);
            System.out.println("bridge call: AndroidWebViewBridge.serviceCall(context, \"" + parts[0] + "\", " + parts[1] + ", '" + parts[2] + "')");
            JSONObject reply = host.call(parts[0], Integer.parseInt(parts[1].trim()), parts[2],
                    event -> System.out.println("event: " + event));
            System.out.println("reply: " + reply);
        }
    }
}
