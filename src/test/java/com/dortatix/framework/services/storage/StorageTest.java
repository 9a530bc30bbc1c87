package com.dortatix.framework.services.storage;

import static com.dortatix.testing.Framework.await;
import static com.dortatix.testing.Framework.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.app.usage.UsageStatsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Process;
import android.os.storage.StorageManager;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.device.execute.executables.ActivityForResult;
import com.dortatix.testing.Framework;
import com.dortatix.testing.Streams;

import app.bridge.Promise;
import app.common.bridge.protocol.device.DeviceProtocol;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageStatsManager;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StorageTest.StatsByUid.class)
public class StorageTest {
    private Application app;

    /** Robolectric's storage stats by package, also answered by uid (as the device does). */
    @Implements(StorageStatsManager.class)
    public static class StatsByUid extends ShadowStorageStatsManager {
        @Implementation
        protected StorageStats queryStatsForUid(UUID uuid, int uid) throws Exception {
            String name = RuntimeEnvironment.getApplication().getPackageManager().getNameForUid(uid);
            return queryStatsForPackage(uuid, name, Process.myUserHandle());
        }
    }

    /** MediaStore stand-in: one SQLite table per content path. */
    public static class Media extends ContentProvider {
        SQLiteDatabase db;

        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            for (String table : new String[]{"images", "audio", "video", "file"}) {
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, volume_name TEXT)");
            }
            return true;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(1), null, values));
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return db.query(uri.getPathSegments().get(1), projection, selection, args, null, null, sort);
        }

        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void boot() {
        Framework.start();
        app = RuntimeEnvironment.getApplication();
    }

    private StatsByUid statsManager() {
        return org.robolectric.shadow.api.Shadow.extract(app.getSystemService(StorageStatsManager.class));
    }

    private void image(String path, long size, String volume) {
        ContentValues v = new ContentValues();
        v.put("_data", path);
        v.put("_size", size);
        v.put("volume_name", volume);
        app.getContentResolver().insert(Uri.parse("content://media/external/images/media"), v);
    }

    @Test
    public void contentIsCountedPerStorageAndType() throws Exception {
        String args = "{\"storageTypes\":[0,1],\"contentTypes\":[1,4]}";
        assertEquals("missingPermission", call("storage", IPC.request.GET_STORAGE_CONTENT_LIST, args).response());

        Robolectric.setupContentProvider(Media.class, "media");
        image("/storage/emulated/0/a.jpg", 100, "external_primary");
        image("/storage/emulated/0/b.jpg", 250, "external_primary");
        image("/storage/1A2B-3C4D/c.jpg", 50, "1a2b-3c4d");
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        JSONObject list = (JSONObject) call("storage", IPC.request.GET_STORAGE_CONTENT_LIST, args).response();
        assertEquals("{\"quantity\":2,\"size\":350}", list.getJSONObject("0").getJSONObject("1").toString());
        assertEquals("{\"quantity\":1,\"size\":50}", list.getJSONObject("1").getJSONObject("1").toString());
        assertEquals("{\"quantity\":0,\"size\":0}", list.getJSONObject("1").getJSONObject("4").toString());
    }

    @Test
    public void documentsOnTheSdCardAreNotCountedAsInternal() throws Exception {
        Robolectric.setupContentProvider(Media.class, "media");
        ContentValues v = new ContentValues();
        v.put("_data", "/storage/emulated/0/a.pdf"); v.put("_size", 10); v.put("volume_name", "external_primary");
        app.getContentResolver().insert(Uri.parse("content://media/external/file"), v);
        v.put("_data", "/storage/1A2B-3C4D/b.csv"); v.put("_size", 20); v.put("volume_name", "1a2b-3c4d");
        app.getContentResolver().insert(Uri.parse("content://media/external/file"), v);
        JSONObject list = (JSONObject) call("storage", IPC.request.GET_STORAGE_CONTENT_LIST, "{\"storageTypes\":[0],\"contentTypes\":[3]}").response();
        assertEquals("{\"quantity\":1,\"size\":10}", list.getJSONObject("0").getJSONObject("3").toString());
    }

    @Test
    public void extendedDetailsCountThePrimaryVolumesMediaByType() throws Exception {
        Robolectric.setupContentProvider(Media.class, "media");
        image("/storage/emulated/0/a.jpg", 100, "external_primary");
        image("/storage/1A2B-3C4D/c.jpg", 50, "1a2b-3c4d");
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        JSONObject memory = ((JSONObject) call("device", DeviceProtocol.Info.getDeviceInfoRequest, "{\"values\":[{\"key\":12}]}").response())
                .getJSONArray("values").getJSONObject(0).getJSONObject("value").getJSONObject("DeviceMemory");
        assertEquals(100, memory.getLong("Image"));
        assertEquals(memory.getLong("Used") - 100 - memory.getLong("Apps"), memory.getLong("Other"));
    }

    @Test
    public void cacheSizesAndLastUsedApps() throws Exception {
        PackageInfo user = new PackageInfo();
        user.packageName = "com.example.user";
        user.applicationInfo = new ApplicationInfo();
        user.applicationInfo.packageName = user.packageName;
        user.applicationInfo.uid = 12345;
        user.applicationInfo.storageUuid = StorageManager.UUID_DEFAULT;
        shadowOf(app.getPackageManager()).installPackage(user);
        shadowOf(app.getPackageManager()).setNameForUid(12345, user.packageName);
        for (ApplicationInfo info : app.getPackageManager().getInstalledApplications(0)) {
            shadowOf(app.getPackageManager()).setNameForUid(info.uid, info.packageName);
            statsManager().addStorageStats(StorageManager.UUID_DEFAULT, info.packageName, Process.myUserHandle(), new StorageStats());
        }
        StorageStats stats = new StorageStats();
        ReflectionHelpers.setField(stats, "codeBytes", 1000L);
        ReflectionHelpers.setField(stats, "dataBytes", 200L);
        ReflectionHelpers.setField(stats, "cacheBytes", 30L);
        statsManager().addStorageStats(StorageManager.UUID_DEFAULT, user.packageName, Process.myUserHandle(), stats);
        ((ShadowUsageStatsManager) org.robolectric.shadow.api.Shadow.extract(app.getSystemService(Context.USAGE_STATS_SERVICE)))
                .addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName(user.packageName).setFirstTimeStamp(1600000000000L).setLastTimeStamp(1700000000000L)
                        .setLastTimeUsed(1700000000000L).build());

        JSONArray caches = (JSONArray) call("storage", IPC.request.GET_CACHE_SIZE, "{}").response();
        boolean found = false;
        for (int i = 0; i < caches.length(); i++) {
            if (caches.getJSONObject(i).toString().contains(user.packageName)) {
                found = true;
                assertTrue(caches.getJSONObject(i).toString(), caches.getJSONObject(i).toString().contains("30"));
            }
        }
        assertTrue(caches.toString(), found);

        JSONArray apps = (JSONArray) call("storage", IPC.request.GET_LAST_USED_APPS_LIST, "{}").response();
        assertEquals(1, apps.length());
        assertEquals(user.packageName, apps.getJSONObject(0).getString("packageName"));
        assertEquals(1700000000000L, apps.getJSONObject(0).getLong("lastUsed"));
        assertEquals(1230, apps.getJSONObject(0).getLong("size"));
    }

    @Test
    public void sdCardAndGalleryScreen() throws Exception {
        assertEquals(false, call("storage", IPC.request.IS_SDCARD_INSERTED, "{}").response());


        android.content.ComponentName gallery = new android.content.ComponentName("com.example.gallery", "com.example.gallery.Gallery");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gallery, filter);
        Promise open = ServiceManager.serviceCall("storage", IPC.request.OPEN_DEVICE_GALLERY, "{}");
        Intent started = null;
        long end = System.currentTimeMillis() + 5000;
        while (started == null && System.currentTimeMillis() < end) {
            Streams.idle();
            started = shadowOf(app).getNextStartedActivity();
        }
        Activity screen = Robolectric.buildActivity(ActivityForResult.class, started).setup().get();
        Intent forGallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        if (forGallery.getAction() == null) { // the ActivityForResult start itself comes first
            forGallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        }
        assertEquals(Intent.ACTION_MAIN, forGallery.getAction());
        shadowOf(screen).receiveResult(forGallery, Activity.RESULT_CANCELED, null);
        // the result is handed on once the app is back in front (AppActivity's onResume action)
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app)
                .sendBroadcast(new Intent(com.dortatix.framework.services.display.IPC.DisplayIntentAction.onResumeAction));
        assertTrue(await(open).succeeded);
    }
}
