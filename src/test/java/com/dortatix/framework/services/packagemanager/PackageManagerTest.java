package com.dortatix.framework.services.packagemanager;

import static com.dortatix.testing.Framework.await;
import static com.dortatix.testing.Framework.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.Base64;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.device.execute.executables.ActivityForResult;
import com.dortatix.testing.Framework;
import com.dortatix.testing.Streams;
import com.sun.net.httpserver.HttpServer;

import app.bridge.Promise;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageManagerTest {
    private static final String PM = "packageManager";
    private Application app;
    private File base;

    @Before
    public void boot() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a web app installed before start: package.json and its descriptor
        base = new File(app.getFilesDir(), "applications/demo");
        base.mkdirs();
        Files.write(new File(base, "package.json").toPath(), "{\"main\":\"index.html\",\"name\":\"demo\",\"version\":\"1.0\"}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(base, "mcepackagedesc").toPath(), "{\"build\":1}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(base, "old.js").toPath(), new byte[]{1});
        Framework.start();
    }

    @Test
    public void webAppPackagesAreListedDescribedAndUpdated() throws Exception {
        JSONObject app0 = ((JSONObject) call(PM, IPC.protocol.request.LIST_APPS, "{}").response()).getJSONArray("installedApps").getJSONObject(0);
        assertEquals("demo", app0.getString("name"));
        assertEquals("1.0", app0.getString("version"));
        assertEquals(new File(base, "index.html").getPath(), app0.getString("entryPath"));
        assertEquals("{\"packageInfo\":{\"entry\":\"index.html\"}}", call(PM, IPC.protocol.request.GET_PACKAGE_INFO, "{\"packageName\":\"demo\"}").response().toString());
        assertEquals("{\"descriptor\":{\"build\":1}}", call(PM, IPC.protocol.request.GET_DESCRIPTOR, "{\"packageName\":\"demo\"}").response().toString());
        assertFalse(call(PM, IPC.protocol.request.GET_DESCRIPTOR, "{\"packageName\":\"none\"}").succeeded);
        assertEquals("notSupported", call(PM, IPC.protocol.request.INSTALL_APP, "{\"appName\":\"x\",\"appPath\":\"y\"}").response());

        // the update: a zip served on loopback
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<html>2</html>".getBytes(StandardCharsets.UTF_8));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/update.zip", exchange -> {
            exchange.sendResponseHeaders(200, zip.size());
            exchange.getResponseBody().write(zip.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            // a reply other than OK is no update
            JSONObject missing = new JSONObject().put("packageName", "demo").put("updatePath", "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.zip")
                    .put("deleteList", new JSONArray()).put("packageDescriptor", new JSONObject().put("build", 1));
            assertFalse(call(PM, IPC.protocol.request.APPLY_CHANGES, missing.toString()).succeeded);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/update.zip";
            JSONObject args = new JSONObject().put("packageName", "demo").put("updatePath", url)
                    .put("deleteList", new JSONArray().put("old.js")).put("packageDescriptor", new JSONObject().put("build", 2));
            assertEquals("{\"result\":true}", call(PM, IPC.protocol.request.APPLY_CHANGES, args.toString()).response().toString());
        } finally {
            server.stop(0);
        }
        assertEquals("<html>2</html>", new String(Files.readAllBytes(new File(base, "index.html").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(base, "old.js").exists());
        assertFalse(new File(base.getParentFile(), "update.zip").exists());
        assertEquals("{\"descriptor\":{\"build\":2}}", call(PM, IPC.protocol.request.GET_DESCRIPTOR, "{\"packageName\":\"demo\"}").response().toString());
    }

    @Test
    public void deviceAppsAndDeviceState() throws Exception {
        PackageInfo system = new PackageInfo();
        system.packageName = "com.example.system";
        system.applicationInfo = new ApplicationInfo();
        system.applicationInfo.packageName = system.packageName;
        system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(system);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pkgList = new String[]{system.packageName};
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));

        assertEquals("com.dortatix", call(PM, IPC.protocol.request.GET_PACKAGE_NAME, "{}").response());
        assertEquals(true, call(PM, IPC.protocol.request.IS_SYSTEM_APP, "{\"packageName\":\"com.example.system\"}").response());
        assertEquals(false, call(PM, IPC.protocol.request.IS_SYSTEM_APP, "{\"packageName\":\"com.dortatix\"}").response());
        JSONObject running = ((JSONArray) call(PM, IPC.protocol.request.GET_RUNNING_SERVICES, "{}").response()).getJSONObject(0);
        assertEquals(system.packageName, running.getString("packageName"));
        assertTrue(running.getBoolean("isSystemApp"));

        byte[] png = Base64.decode((String) call(PM, IPC.protocol.request.GET_APP_ICON, "{\"packageName\":\"com.dortatix\"}").response(), Base64.DEFAULT);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));

        assertEquals(false, call(PM, IPC.protocol.request.IS_DEVICE_SECURED, "{}").response());
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        assertEquals(true, call(PM, IPC.protocol.request.IS_DEVICE_SECURED, "{}").response());

        assertEquals(false, call(PM, IPC.protocol.request.IS_ADMIN_ENABLED, "{\"packageName\":\"mdm\"}").response());
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(new ComponentName("com.example.mdm", "Admin"));
        assertEquals(true, call(PM, IPC.protocol.request.IS_ADMIN_ENABLED, "{\"packageName\":\"mdm\"}").response());

        String accounts = "{\"packageNames\":[\"google\"]}";
        assertEquals("missingPermission", call(PM, IPC.protocol.request.GET_ACCOUNT_BY_PACKAGE_NAME, accounts).response());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        assertEquals(false, call(PM, IPC.protocol.request.GET_ACCOUNT_BY_PACKAGE_NAME, accounts).response());
        shadowOf(AccountManager.get(app)).addAccount(new Account("me", "com.google"));
        assertEquals(true, call(PM, IPC.protocol.request.GET_ACCOUNT_BY_PACKAGE_NAME, accounts).response());

        shadowOf(app).grantPermissions(Manifest.permission.KILL_BACKGROUND_PROCESSES);
        assertTrue(call(PM, IPC.protocol.request.FORCE_CLOSE_APP, "{\"packageName\":\"com.example.system\"}").succeeded);
    }

    @Test
    public void deleteAppAsksTheUserThroughTheUninstallScreen() throws Exception {
        String args = "{\"packageName\":\"com.example.app\"}";
        assertEquals("missingPermission", call(PM, IPC.protocol.request.DELETE_APP, args).response());
        shadowOf(app).grantPermissions(Manifest.permission.REQUEST_DELETE_PACKAGES);
        Promise delete = ServiceManager.serviceCall(PM, IPC.protocol.request.DELETE_APP, args);
        Intent started = null;
        long end = System.currentTimeMillis() + 5000;
        while (started == null && System.currentTimeMillis() < end) {
            Streams.idle();
            started = shadowOf(app).getNextStartedActivity();
        }
        ComponentName uninstaller = new ComponentName("com.android.packageinstaller", "UninstallerActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(uninstaller);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_UNINSTALL_PACKAGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(uninstaller, filter);
        Activity screen = Robolectric.buildActivity(ActivityForResult.class, started).setup().get();
        Intent uninstall = shadowOf(screen).getNextStartedActivityForResult().intent;
        if (uninstall.getAction() == null) { // the ActivityForResult start itself comes first
            uninstall = shadowOf(screen).getNextStartedActivityForResult().intent;
        }
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.example.app", uninstall.getDataString());
        shadowOf(screen).receiveResult(uninstall, Activity.RESULT_OK, null);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app)
                .sendBroadcast(new Intent(com.dortatix.framework.services.display.IPC.DisplayIntentAction.onResumeAction));
        assertEquals(true, await(delete).response());
    }
}
