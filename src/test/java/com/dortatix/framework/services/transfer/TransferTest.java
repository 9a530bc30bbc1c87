package com.dortatix.framework.services.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.role.RoleManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.os.Looper;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.transfer.P2PWiFiDirect.WiFiDirect;
import com.dortatix.framework.services.transfer.handlers.CalendarHandler;
import com.dortatix.framework.services.transfer.handlers.CallLogHandler;
import com.dortatix.framework.services.transfer.handlers.ContactHandler;
import com.dortatix.framework.services.transfer.handlers.JSONArrayHandler;
import com.dortatix.framework.services.transfer.handlers.SmsHandler;
import com.dortatix.framework.services.transfer.handlers.TransferHandler;

import app.bridge.Promise;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowWifiInfo;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * Transfer started as ServiceManager starts a service, its commands called as the bridge calls
 * them (Service.call with JSON args, replies on the main looper). Content comes from SQLite-backed
 * providers registered under the system authorities, and files in the shadow external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    static final String[] DATA = {"READ_CONTACTS", "WRITE_CONTACTS", "READ_SMS", "READ_CALL_LOG", "WRITE_CALL_LOG",
            "READ_CALENDAR", "WRITE_CALENDAR", "READ_MEDIA_IMAGES", "READ_MEDIA_VIDEO", "READ_MEDIA_AUDIO"};
    Application app;
    Provider contacts, sms, calls, calendar, media;

    /** A content provider over an in-memory SQLite table per path; columns are added as used. */
    public static class Provider extends ContentProvider {
        SQLiteDatabase db;

        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            return true;
        }

        String table(Uri uri, List<String> columns) {
            List<String> path = new ArrayList<>(uri.getPathSegments());
            String table = path.isEmpty() ? "root" : path.get(0).equals("data") ? "data" : String.join("_", path);
            columns.addAll(Arrays.asList("mimetype", "contact_id", "raw_contact_id", "volume_name", "_data"));
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY)");
            for (String column : columns) {
                try { db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column); } catch (RuntimeException exists) { }
            }
            return table;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert(table(uri, new ArrayList<>(values.keySet())), null, values));
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String table = table(uri, new ArrayList<>(Arrays.asList(projection != null ? projection : new String[0])));
            String kind = uri.getPathSegments().size() > 1 && table.equals("data") ? uri.getPathSegments().get(1) : null;
            if (kind != null) { // data/phones, data/emails, data/postals
                selection = "mimetype = 'vnd.android.cursor.item/" + (kind.equals("postals") ? "postal-address_v2" : kind.substring(0, kind.length() - 1) + "_v2") + "'" + (selection != null ? " AND " + selection : "");
            }
            return db.query(table, projection, selection, args, null, null, sort);
        }

        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        int count(String sql) {
            try (Cursor c = db.rawQuery(sql, null)) { c.moveToFirst(); return c.getInt(0); }
        }
    }

    /** One bridge call: its events (serviceResponse values) and its end. */
    static class Call {
        final Promise promise;
        final List<JSONObject> events = new ArrayList<>();
        Object done, error;

        Call(Promise promise) {
            this.promise = promise;
            promise.onEvent(e -> { synchronized (events) { events.add(response(e).optJSONObject("serviceResponse")); } });
            promise.onSuccess(v -> done = response(v).opt("serviceResponse"));
            promise.onFailure(v -> error = response(v).opt("serviceResponse"));
        }

        List<JSONObject> named(String name) {
            List<JSONObject> found = new ArrayList<>();
            synchronized (events) { for (JSONObject e : events) if (e != null && name.equals(e.optString("name"))) found.add(e); }
            return found;
        }

        static JSONObject response(Object reply) {
            try { return new JSONObject((String) reply); } catch (Exception e) { throw new RuntimeException(e); }
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ServiceManager.mInstance = new ServiceManager(app);
        WiFiDirect.instance = null;
        TransferHandler.transferCanceled = false;
        TransferLink.refreshGalleryForEach = false;
        ContactHandler.contactsCacheThread = null;
        ContactHandler.contactsCache.clear();
        ContactHandler.isSourceDevice = true;
        contacts = Robolectric.setupContentProvider(Provider.class, "com.android.contacts");
        sms = Robolectric.setupContentProvider(Provider.class, "sms");
        calls = Robolectric.setupContentProvider(Provider.class, "call_log");
        calendar = Robolectric.setupContentProvider(Provider.class, "com.android.calendar");
        media = Robolectric.setupContentProvider(Provider.class, "media");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    Transfer start() {
        Transfer transfer = new Transfer();
        transfer.setContext(app);
        transfer.initialize(ServiceManager.getInstance());
        return transfer;
    }

    static Call call(Transfer transfer, Integer command, String args) {
        return new Call(transfer.call(command, args));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static Call ended(Call call) throws InterruptedException {
        waitFor(() -> call.done != null || call.error != null);
        return call;
    }

    static void notify(Call call, String name, Object notification) throws Exception {
        call.promise.dispatch(new JSONObject().put("name", name).put("notification", notification));
    }

    /** Pings until the pong comes back, as the page does: a ping sent before the link is up is dropped. */
    static void ping(Call link, String uuid, ZMQ.Socket rawIn, ZMQ.Socket rawOut) throws Exception {
        for (int n = 1; link.named("pong").isEmpty(); n++) {
            assertTrue("no pong", n < 20);
            notify(link, "ping", uuid);
            if (rawIn != null) {
                byte[] frame = rawIn.recv(0);
                if (frame == null) continue;
                assertEquals("aB" + uuid + "ping", new String(frame)); // type hex, chunk letter, uuid, payload
                rawOut.send("3{\"name\":\"pong\",\"data\":\"" + uuid + "\"}");
            }
            long end = System.currentTimeMillis() + 1000;
            waitFor(() -> !link.named("pong").isEmpty() || System.currentTimeMillis() > end);
        }
    }

    void grant(String... permissions) {
        for (String p : permissions) shadowOf(app).grantPermissions("android.permission." + p);
    }

    List<JSONObject> listed(Transfer transfer, String storages, String types) throws Exception {
        Call list = ended(call(transfer, IPC.request.LIST_ITEMS, "{\"storageTypes\":" + storages + ",\"contentTypes\":" + types + ",\"sendEventForXValues\":2}"));
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject event : list.named("contentAvailable")) {
            JSONArray data = event.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) items.add(data.getJSONObject(i));
        }
        return items;
    }

    void addSms(String body) {
        ContentValues v = new ContentValues();
        v.put("address", "+200"); v.put("body", body); v.put("date", "1000"); v.put("type", 1); v.put("read", 1);
        app.getContentResolver().insert(Uri.parse("content://sms"), v);
    }

    @Test
    public void listsTypesItemsAndSizes() throws Exception {
        grant(DATA);
        Transfer transfer = start();
        assertEquals("[0,1,2,3,4,5,6,7,8,10]", ended(call(transfer, IPC.request.GET_SUPPORTED_CONTENT_TYPES, "{}")).done.toString());
        for (int i = 0; i < 3; i++) addSms("sms " + i);
        File image = new File(Environment.getExternalStorageDirectory(), "DCIM/a.jpg");
        ContentValues v = new ContentValues();
        v.put("_data", image.getPath()); v.put("_size", 1234); v.put("volume_name", "external_primary"); v.put("_display_name", "a.jpg");
        app.getContentResolver().insert(Uri.parse("content://media/external/images/media"), v);

        List<JSONObject> items = listed(transfer, "[0,1]", "[1,2]");
        assertEquals(4, items.size()); // external storage is the SD card: no sms there, and the image is on the primary volume
        assertEquals("sms 2", items.get(2).getJSONObject("details").getString("body"));
        assertEquals(image.getPath(), items.get(3).getJSONObject("details").getString("path"));
        JSONObject sizes = (JSONObject) ended(call(transfer, IPC.request.GET_QUANTITY_AND_SIZE, "{\"storageTypes\":[0],\"contentTypes\":[1,2]}")).done;
        assertEquals(3, sizes.getJSONObject("0").getJSONObject("1").getInt("quantity"));
        assertEquals(1234, sizes.getJSONObject("0").getJSONObject("2").getLong("size"));
    }

    @Test
    public void smsDateSentIsListedWhole() throws Exception {
        grant(DATA);
        ContentValues v = new ContentValues();
        v.put("address", "+200"); v.put("body", "sent"); v.put("date", "1000"); v.put("date_sent", 1700000000000L);
        app.getContentResolver().insert(Uri.parse("content://sms"), v);
        List<JSONObject> items = listed(start(), "[0]", "[1]");
        assertEquals(1700000000000L, items.get(0).getJSONObject("details").getLong("dateSent"));
    }

    @Test
    public void missingPermissionIsReportedPerType() throws Exception {
        List<JSONObject> items = listed(start(), "[0]", "[0]");
        assertEquals(1, items.size());
        assertEquals(Transfer.ContentStatus.MissingPermission.ordinal(), items.get(0).getInt("status"));
    }

    @Test
    public void twoDevicesTransferContentOverCurve() throws Exception {
        grant(DATA);
        ShadowEnvironment.addExternalDir("sdcard"); // all-files access is checked against it
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        ContentValues v = new ContentValues();
        v.put("contact_id", 7); v.put("account_type", "local");
        app.getContentResolver().insert(Uri.parse("content://com.android.contacts/raw_contacts"), v);
        v = new ContentValues();
        v.put("contact_id", 7); v.put("mimetype", "vnd.android.cursor.item/name"); v.put("data1", "Ada Lovelace");
        app.getContentResolver().insert(Uri.parse("content://com.android.contacts/data"), v);
        v = new ContentValues();
        v.put("contact_id", 7); v.put("mimetype", "vnd.android.cursor.item/phone_v2"); v.put("data1", "+100"); v.put("data2", 2);
        app.getContentResolver().insert(Uri.parse("content://com.android.contacts/data"), v);
        v.put("mimetype", "vnd.android.cursor.item/email_v2"); v.put("data1", "ada@example.org"); v.put("data2", 2); // work
        app.getContentResolver().insert(Uri.parse("content://com.android.contacts/data"), v);
        addSms("hello");
        v = new ContentValues();
        v.put("number", "+300"); v.put("duration", 5); v.put("date", 2000L); v.put("type", 3);
        app.getContentResolver().insert(Uri.parse("content://call_log/calls"), v);
        v = new ContentValues();
        v.put("title", "Meet"); v.put("dtstart", 3000L); v.put("dtend", 4000L);
        app.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), v);
        File image = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg");
        image.getParentFile().mkdirs();
        byte[] bytes = new byte[150000]; // three data frames
        new java.util.Random(1).nextBytes(bytes);
        Files.write(image.toPath(), bytes);
        v = new ContentValues();
        v.put("_data", image.getPath()); v.put("_size", bytes.length); v.put("volume_name", "external_primary"); v.put("_display_name", "photo.jpg");
        app.getContentResolver().insert(Uri.parse("content://media/external/images/media"), v);

        Transfer source = start(), target = start();
        JSONArray items = new JSONArray();
        for (JSONObject item : listed(source, "[0]", "[0,1,2,5,6]")) items.put(item.put("uuid", UUID.randomUUID().toString()));
        assertEquals(5, items.length());

        Call server = call(target, IPC.request.OPEN_TRANSFER_LINK_SERVER, "{\"preferredConnectionTypes\":[0]}");
        waitFor(() -> !server.named("ready").isEmpty());
        JSONObject details = (JSONObject) ended(call(target, IPC.request.GET_LINK_DETAILS, "{}")).done;
        assertEquals("127.0.0.1", details.getJSONObject("details").getString("address"));
        Call link = call(source, IPC.request.LINK_DEVICE, new JSONObject().put("linkDetails", details).toString());
        waitFor(() -> !link.named("ready").isEmpty());
        ping(link, "6d0b6f3e-0000-4000-8000-000000000001", null, null);
        notify(link, "transfer", items);
        waitFor(() -> link.named("transferResult").size() == 5);
        for (JSONObject result : link.named("transferResult")) {
            assertEquals(result.toString(), 0, result.getJSONObject("data").getJSONArray("results").getJSONObject(0).getInt("transferStatus"));
        }
        assertEquals(5, server.named("itemsArrived").size());

        // what the target wrote, next to the source's own rows
        waitFor(() -> contacts.count("SELECT count(*) FROM data WHERE data1 = '+100' AND raw_contact_id IS NOT NULL") == 1);
        assertEquals(1, contacts.count("SELECT count(*) FROM data WHERE data1 = 'Ada Lovelace' AND raw_contact_id IS NOT NULL"));
        assertEquals(1, contacts.count("SELECT count(*) FROM data WHERE data1 = 'ada@example.org' AND data2 = 2 AND raw_contact_id IS NOT NULL"));
        assertEquals(2, sms.count("SELECT count(*) FROM root WHERE body = 'hello' AND address = '+200'"));
        assertEquals(2, calls.count("SELECT count(*) FROM calls WHERE number = '+300' AND type = 3"));
        assertEquals(2, calendar.count("SELECT count(*) FROM events WHERE title = 'Meet' AND dtstart = 3000"));
        assertTrue(Arrays.equals(bytes, Files.readAllBytes(image.toPath())));

        notify(link, "ping", "00000000-0000-0000-0000-000000000001"); // cancel
        waitFor(() -> !server.named("cancel").isEmpty());
        assertTrue(TransferHandler.transferCanceled);
        notify(link, "close", null);
        assertEquals("", ended(server).done);
        ended(call(source, IPC.request.CONTROL, "{\"command\":{\"name\":\"transferStart\"}}"));
        assertTrue(!TransferHandler.transferCanceled && source.linkClient == null);
    }

    /** Links the source to a raw Curve target listening on in and answering on out, and answers the first ping for uuid. */
    Call linkToRawTarget(Transfer source, ZMQ.Socket in, ZMQ.Socket out, String uuid) throws Exception {
        ZMQ.Curve.KeyPair keys = ZMQ.Curve.generateKeyPair();
        for (ZMQ.Socket s : new ZMQ.Socket[]{in, out}) {
            s.setCurveServer(true); s.setCurvePublicKey(keys.publicKey.getBytes()); s.setCurveSecretKey(keys.secretKey.getBytes());
        }
        int port = in.bindToRandomPort("tcp://127.0.0.1", 6000, 6900);
        out.bind("tcp://127.0.0.1:" + (port + 1));
        Call link = call(source, IPC.request.LINK_DEVICE, "{\"linkDetails\":{\"type\":0,\"details\":{\"address\":\"127.0.0.1\",\"port\":" + port + ",\"serverPublicKey\":\"" + keys.publicKey + "\"}}}");
        waitFor(() -> !link.named("ready").isEmpty());
        in.setReceiveTimeOut(1000);
        ping(link, uuid, in, out);
        in.setReceiveTimeOut(10000);
        return link;
    }

    @Test
    public void wireRulesAgainstARawTarget() throws Exception {
        Transfer source = start();
        try (ZContext z = new ZContext()) {
            ZMQ.Socket in = z.createSocket(SocketType.PULL), out = z.createSocket(SocketType.PUSH);
            String uuid = "11111111-2222-3333-4444-555555555555";
            Call link = linkToRawTarget(source, in, out, uuid);

            JSONArray batch = new JSONArray();
            char[] body = new char[40000];
            Arrays.fill(body, 'x');
            for (String id : new String[]{uuid, "66666666-7777-8888-9999-000000000000"}) {
                batch.put(new JSONObject().put("uuid", id).put("type", 1).put("details", new JSONObject().put("body", new String(body))));
            }
            notify(link, "transfer", batch);
            StringBuilder payload = new StringBuilder();
            String letters = "";
            for (byte[] frame = in.recv(0); ; frame = in.recv(0)) {
                String text = new String(frame);
                if (text.startsWith("a")) continue; // a late ping
                assertEquals("1", text.substring(0, 1));
                assertEquals(uuid, text.substring(2, 38)); // the array travels under its first item's uuid
                letters += text.charAt(1);
                if (text.charAt(1) == 'E') break;
                assertTrue(frame.length <= 65536);
                payload.append(text.substring(38));
            }
            assertEquals("BDE", letters);
            assertEquals(batch.toString(), payload.toString());
            out.send("1{\"status\":\"5\",\"uuids\":" + new JSONArray().put(uuid).put("66666666-7777-8888-9999-000000000000") + ",\"batchSize\":2}");
            waitFor(() -> !link.named("transferResult").isEmpty());
            JSONArray results = link.named("transferResult").get(0).getJSONObject("data").getJSONArray("results");
            assertEquals(2, results.length());
            assertEquals(TransferableContentItemStatus.InsufficientStorage.ordinal(), results.getJSONObject(1).getInt("transferStatus"));
        }
    }

    @Test
    public void fileShorterThanItsListedSizeEndsAfterItsLastByte() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/short.jpg"); // MediaStore lists 2000 bytes
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[1000]);
        Transfer source = start();
        try (ZContext z = new ZContext()) {
            ZMQ.Socket in = z.createSocket(SocketType.PULL), out = z.createSocket(SocketType.PUSH);
            String uuid = "11111111-2222-3333-4444-555555555555";
            Call link = linkToRawTarget(source, in, out, uuid);
            notify(link, "transfer", new JSONArray().put(new JSONObject().put("uuid", uuid).put("type", 2).put("details",
                    new JSONObject().put("path", file.getPath()).put("id", "1").put("name", "short.jpg").put("size", 2000))));
            String letters = "";
            while (!letters.endsWith("E") && letters.length() < 10) { // without the end-of-file stop: D frames for ever
                byte[] frame = in.recv(0);
                assertNotNull("no frame in 10 s after " + letters, frame);
                if (frame[0] != 'a') letters += (char) frame[1]; // skip a late ping
            }
            assertEquals("BDE", letters);
        }
    }

    @Test
    public void testsTheConnectionAsTargetAndSource() throws Exception {
        Call target = call(start(), IPC.request.TEST_CONNECTION, "{\"isTarget\":true}");
        waitFor(() -> !target.named("ready").isEmpty());
        JSONObject details = target.named("ready").get(0).getJSONObject("data");
        Call source = call(start(), IPC.request.TEST_CONNECTION, new JSONObject().put("isTarget", false).put("linkDetails", details).toString());
        assertEquals(true, ended(source).done);
        assertEquals(true, ended(target).done);
    }

    @Test
    public void defaultSmsApp() throws Exception {
        Transfer transfer = start();
        assertEquals(false, ended(call(transfer, IPC.request.IS_DEFAULT_SMS_APP_ENABLED, "{}")).done);
        com.dortatix.frameworkhost.FrameworkHostService.currentActivity = null; // no activity on top: the request starts as a new task
        shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_SMS);
        assertEquals(true, ended(call(transfer, IPC.request.REQUEST_DEFAULT_SMS_APP, "{}")).done);
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(app).getNextStartedActivity().getAction());
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        assertEquals(true, ended(call(transfer, IPC.request.IS_DEFAULT_SMS_APP_ENABLED, "{}")).done);
        assertEquals("notSupported", ended(call(transfer, IPC.request.REVERT_DEFAULT_SMS_APP, "{}")).error);
    }

    @Test
    public void wifiDirectGroupAndLinkDetails() throws Exception {
        Transfer transfer = start();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        assertEquals(true, ended(call(transfer, IPC.request.IS_WIFI_DIRECT_ENABLED, "{}")).done);
        assertEquals("missingPermission", ended(call(transfer, IPC.request.WIFI_DIRECT_CREATE_DESTROY_GROUP, "{\"createGroup\":true}")).error);
        grant("NEARBY_WIFI_DEVICES");
        assertEquals(true, ended(call(transfer, IPC.request.WIFI_DIRECT_CREATE_DESTROY_GROUP, "{\"createGroup\":true}")).done);

        WifiP2pManager.Channel channel = WiFiDirect.getInstance(app).channel;
        WifiP2pManager manager = (WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE);
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = true;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        shadowOf(manager).setConnectionInfo(channel, info);
        WifiP2pGroup group = new WifiP2pGroup();
        group.setNetworkName("DIRECT-transfer");
        shadowOf(manager).setGroupInfo(channel, group);
        assertEquals("DIRECT-transfer", ended(call(transfer, IPC.request.GET_WIFI_DIRECT_GROUP_NAME, "{}")).done);

        Call server = call(transfer, IPC.request.OPEN_TRANSFER_LINK_SERVER, "{\"preferredConnectionTypes\":[0]}");
        waitFor(() -> !server.named("ready").isEmpty());
        JSONObject details = (JSONObject) ended(call(transfer, IPC.request.GET_WIFI_DIRECT_LINK_DETAILS, "{}")).done;
        assertEquals(Transfer.LinkConnectionType.WifiDirect.value, details.getInt("type"));
        assertEquals("127.0.0.1", details.getJSONObject("details").getString("address"));
    }

    @Test
    public void secondWifiDirectLinkDetailsCallIsAnswered() throws Exception {
        Transfer transfer = start();
        ended(call(transfer, IPC.request.IS_WIFI_DIRECT_ENABLED, "{}"));
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = true;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        shadowOf((WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE)).setConnectionInfo(WiFiDirect.getInstance(app).channel, info);
        Call server = call(transfer, IPC.request.OPEN_TRANSFER_LINK_SERVER, "{\"preferredConnectionTypes\":[0]}");
        waitFor(() -> !server.named("ready").isEmpty());
        Object first = ended(call(transfer, IPC.request.GET_WIFI_DIRECT_LINK_DETAILS, "{}")).done;
        assertEquals(String.valueOf(first), String.valueOf(ended(call(transfer, IPC.request.GET_WIFI_DIRECT_LINK_DETAILS, "{}")).done)); // the page asks again: the running server's details
    }

    /** Opens the target's LAN link server and pushes raw frames to it over Curve, as a source device's app does. */
    Call receive(Transfer target, ZContext z, String... frames) throws Exception {
        Call server = call(target, IPC.request.OPEN_TRANSFER_LINK_SERVER, "{\"preferredConnectionTypes\":[0]}");
        waitFor(() -> !server.named("ready").isEmpty());
        JSONObject details = ((JSONObject) ended(call(target, IPC.request.GET_LINK_DETAILS, "{}")).done).getJSONObject("details");
        ZMQ.Curve.KeyPair keys = ZMQ.Curve.generateKeyPair();
        ZMQ.Socket out = z.createSocket(SocketType.PUSH), feedback = z.createSocket(SocketType.PULL);
        for (ZMQ.Socket s : new ZMQ.Socket[]{out, feedback}) {
            s.setCurvePublicKey(keys.publicKey.getBytes()); s.setCurveSecretKey(keys.secretKey.getBytes());
            s.setCurveServerKey(details.getString("serverPublicKey").getBytes());
        }
        out.connect("tcp://127.0.0.1:" + details.getInt("port"));
        feedback.connect("tcp://127.0.0.1:" + (details.getInt("port") + 1)); // the target's feedback sends wait for it
        for (String frame : frames) out.send(frame);
        return server;
    }

    @Test
    public void receivedFileWithoutExtensionBesideAnExistingOneIsStored() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard"); // all-files access is checked against it
        File existing = new File("sdcard/DCIM/TransferredContent/IMG_0001"), stored = new File(existing.getPath() + "_0");
        existing.getParentFile().mkdirs();
        existing.createNewFile();
        String uuid = "11111111-2222-3333-4444-555555555555";
        JSONObject item = new JSONObject().put("uuid", uuid).put("type", 2).put("details", new JSONObject()
                .put("path", "/var/mobile/Media/DCIM/IMG_0001").put("id", "1").put("name", "IMG_0001").put("size", 3)); // from an iPhone
        try (ZContext z = new ZContext()) {
            Call server = receive(start(), z, "2B" + uuid + item, "2D" + uuid + "abc", "2E" + uuid);
            waitFor(() -> !server.named("itemsArrived").isEmpty());
            assertEquals(0, server.named("itemsArrived").get(0).getJSONObject("data").getJSONArray("results").getJSONObject(0).getInt("status"));
            assertEquals("abc", new String(Files.readAllBytes(stored.toPath())));
        } finally {
            stored.delete();
            for (File f = existing; f != null && f.delete(); f = f.getParentFile()) { } // and the folders it made, once empty
        }
    }

    @Test
    public void recurringCalendarEventIsWrittenWithItsDuration() throws Exception {
        grant("WRITE_CALENDAR");
        String uuid = "11111111-2222-3333-4444-555555555555";
        JSONArray events = new JSONArray().put(new JSONObject().put("uuid", uuid).put("type", 6).put("details", new JSONObject()
                .put("title", "Standup").put("dateStart", 5000L).put("duration", "P1800S").put("recurrenceRule", "FREQ=DAILY"))); // no end time
        try (ZContext z = new ZContext()) {
            Call server = receive(start(), z, "6B" + uuid + events, "6E" + uuid);
            waitFor(() -> !server.named("itemsArrived").isEmpty());
        }
        try (Cursor row = app.getContentResolver().query(Uri.parse("content://com.android.calendar/events"), new String[]{"dtend", "duration"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertTrue("the provider refuses a row with both an end and a duration", row.isNull(0));
            assertEquals("P1800S", row.getString(1));
        }
    }

    @Test
    public void controlMessages() throws Exception {
        Transfer transfer = start();
        Call listener = call(transfer, IPC.request.CONTROL, "{\"command\":{\"name\":\"setSourceFlowEventListener\"}}");
        waitFor(() -> transfer.sourceFlowEventListener != null);
        ended(call(transfer, IPC.request.CONTROL, "{\"command\":{\"name\":\"sourceFlowEvent\",\"data\":{\"eventName\":\"step\",\"eventData\":{\"n\":1}}}}"));
        waitFor(() -> !listener.named("step").isEmpty());
        assertEquals(1, listener.named("step").get(0).getJSONObject("data").getInt("n"));

        ended(call(transfer, IPC.request.CONTROL, "{\"command\":{\"name\":\"refreshGalleryBehavior\",\"data\":{\"behavior\":\"each\"}}}"));
        assertTrue(TransferLink.refreshGalleryForEach);
        ended(call(transfer, IPC.request.CONTROL, "{\"command\":{\"name\":\"scanBlackList\",\"data\":[{\"type\":2,\"blackList\":[\"%/Cache/%\"]}]}}"));
        grant("READ_MEDIA_IMAGES");
        ContentValues v = new ContentValues();
        for (String path : new String[]{"/storage/emulated/0/Cache/x.jpg", "/storage/emulated/0/DCIM/y.jpg"}) {
            v.put("_data", path); v.put("volume_name", "external_primary");
            app.getContentResolver().insert(Uri.parse("content://media/external/images/media"), v);
        }
        List<JSONObject> items = listed(transfer, "[0]", "[2]");
        assertEquals(1, items.size());
        assertEquals("/storage/emulated/0/DCIM/y.jpg", items.get(0).getJSONObject("details").getString("path"));

        assertEquals(0, ((JSONObject) ended(call(transfer, IPC.request.CONTROL, "{\"command\":{\"name\":\"getExtractorStatus\"}}")).done).getInt("contactsExtractorQueueSize"));
        assertEquals("", ended(call(transfer, IPC.request.CONTROL, "{\"command\":{\"name\":\"nope\"}}")).error);
    }

    @Test
    public void receivedBatchTextThatDoesNotParseIsAnError() {
        grant(DATA);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        String cut = "[{\"uuid\":\"u1\",\"details\":{\"body\":\"hel";
        for (JSONArrayHandler handler : new JSONArrayHandler[]{new SmsHandler(cut), new CallLogHandler(cut), new CalendarHandler(cut), new ContactHandler(cut)}) {
            assertEquals(handler.getClass().getSimpleName(), TransferableContentItemStatus.GeneralError, handler.writeContentItem(app, new ArrayList<>()));
        }
    }
}
