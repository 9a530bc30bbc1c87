/*
 * Runs both ends of a device-to-device content transfer over ZeroMQ PUSH/PULL socket pairs. As
 * target, a server task on threadPool reads frames from a PULL socket whose 38-byte header holds a
 * hex type digit, a chunk letter and a 36-char uuid. It routes each frame to a per-uuid
 * TransferHandler in receivingItemsMap and answers on a paired PUSH socket. As source, linkDevice
 * runs "transfer", "ping", "noMoreItems" and "close" notifications one at a time, pushes items as
 * B/D/E chunk sequences, and a feedback thread turns the target's replies into events. All sockets
 * are kept in the shared sockets map keyed by address, and teardown must stop the feedback thread
 * before closing sockets and recreating the ZContext.
 */
package com.dortatix.framework.services.transfer;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.os.Environment;

import app.bridge.Promise;
import app.logging.LogUtil;

import com.dortatix.framework.services.device.helpers.connectivity.ConnectivityInfo;
import com.dortatix.framework.services.transfer.P2PWiFiDirect.WiFiDirect;
import com.dortatix.framework.services.transfer.handlers.ContactHandler;
import com.dortatix.framework.services.transfer.handlers.JSONArrayHandler;
import com.dortatix.framework.services.transfer.handlers.TransferHandler;
import com.dortatix.framework.services.transfer.handlers.TransferHandlerUtils;
import com.dortatix.framework.services.transfer.handlers.WallpaperHandler;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferLink {

    /**
     * Receive timeout in milliseconds for every PULL socket; recv returns null after 4 seconds,
     * which lets the loops recheck their keep-running flags, and handleCloseTarget uses the same
     * value as its join limit.
     */
    public static final int LINK_SERVER_RECV_TIMEOUT = 4 * 1000;
    /**
     * Base of the WiFi Direct port; the constructor adds a random 0–999, so the in socket lands on
     * 5000–5999 and the out socket on the port above it.
     */
    public static final int TARGET_WIFI_DIRECT_IN_SOCKET = 5000;
    /**
     * Base of the LAN/hotspot port; startLinkServerOverLAN adds a random 0–999 for the PULL socket
     * and uses the next port for the PUSH feedback socket, e.g. 4321 and 4322.
     */
    public static final int TARGET_LAN_IN_SOCKET = 4000;
    /**
     * Events queued by addToEmitQ and flushed by emitFromEmitQ; every access is synchronized on
     * this list.
     */
    public final ArrayList<JSONObject> emitQ = new ArrayList<>();
    /**
     * Target's CURVE public key; when it is non-null, getSocket installs it as the server key on
     * every LAN/hotspot socket this device opens as source.
     */
    public final String mServerPublicKey;
    public final Context mContext;
    /**
     * Two-thread pool that runs the link server loops; closeLink and the close handler shut it
     * down, after which it accepts no further tasks.
     */
    public final ExecutorService threadPool;
    /**
     * Single thread, so source-side notifications run one at a time and in the order they arrive.
     */
    public final ExecutorService linkNotifyThreadPool;
    /**
     * Every socket this link opened, keyed by its tcp address string; getSocket returns the
     * existing entry for a repeated address, and closeSockets closes and clears them all.
     */
    public final HashMap<String, ZMQ.Socket> sockets;
    /**
     * Chosen once per instance; the WiFi Direct in socket uses this port and the out socket uses
     * this port plus one.
     */
    public final int wifiDirectPort;
    /**
     * Filled by startLinkServerOverLAN with the connection type, IPv4 address, in port and public
     * key; getLinkDetails returns it.
     */
    public final TransferLinkDetails serverLinkDetails = new TransferLinkDetails();
    /**
     * Filled by the WiFi Direct setup thread and handed back through wifiDirectEmitter, also on a
     * repeated start while the server runs.
     */
    public final TransferLinkDetails wifiDirectLinkDetails = new TransferLinkDetails();
    /**
     * Set once the source has forwarded "noMoreItems"; a later "close" then only tears down this
     * side instead of forwarding "close" to the target.
     */
    public boolean noMoreItemsSent = false;
    /**
     * Makes startLinkServerOverWifiDirect return the existing details instead of opening a second
     * socket pair; set before the server loop is queued and cleared when that loop ends.
     */
    public boolean wifiDirectServerRunning;
    /**
     * UUIDs whose reception failed; the server loop drops every later frame carrying one of them.
     * Created on first use.
     */
    public HashSet<String> errorItemsSet;
    /**
     * Loop condition of the link server tasks; volatile because other threads clear it, and a pool
     * thread notices within one receive timeout.
     */
    public volatile boolean serverThreadKeepRunning;
    /**
     * Target-side handlers for items still being received, keyed by uuid; getReceivingItemHandler
     * creates the map on first use, before handleFirstChunk writes to it.
     */
    public ConcurrentHashMap<String, TransferHandler> receivingItemsMap;
    public ZContext zContext;
    /**
     * Source-side feedback reader; startTargetFeedbackThread only creates one while this is null,
     * and joinFeedbackThread sets it back to null.
     */
    public Thread targetFeedbackThread;
    /**
     * Loop flag of the feedback thread; cleared by joinFeedbackThread or by the thread itself when
     * a message fails to parse.
     */
    public volatile boolean targetFeedbackThreadKeepRunning;
    // refresh the gallery for each item while it is received
    public static boolean refreshGalleryForEach = false;

    /**
     * Static, so the choice applies to every TransferLink; when false the gallery is refreshed
     * once for the whole external storage on "noMoreItems" or "close" instead of per file.
     */
    public static void setRefreshGalleryBehavior(boolean forEach) {
        LogUtil.logDebugAlt("[TransferLink] (setRefreshGalleryBehavior) forEach: " + forEach);
        refreshGalleryForEach = forEach;
    }

    /**
     * The ordinal is written as the single leading digit of every feedback message, followed by
     * JSON, so both ends depend on this order; this code sends only ordinals 1 to 3.
     */
    public enum FeedbackMessageType {
        Reserved, ItemArrivedFeedback, InfileProgressFeedback, ControlFeedback
    }

    /**
     * Chunk letters stored at header offset 1: B starts an item and carries its JSON, D and L
     * carry data, E ends the item, and the receiver skips V frames.
     */
    public enum ChunkIndicator {B, D, E,A, L, V}


    /**
     * Fixed-size pool; tasks beyond numOfThreads wait in the queue until a thread is free.
     */
    private ExecutorService initThreadPool(int numOfThreads) {

        return Executors.newFixedThreadPool(numOfThreads);
    }

    /**
     * Replaces zContext with a fresh context so later createSocket calls work after teardown;
     * callers close the tracked sockets before this runs.
     */
    public void reInitZMQContext() {
        LogUtil.logDebugAlt("[TransferLink] (reInitZMQContext) start");
        if (zContext != null) {
            zContext.close();
            try {
                // the context is closed a second time; a failure here is only logged
                zContext.close();
            } catch (Exception ex) {
                LogUtil.logError("[TransferLink] (reInitZMQContext) Exception: " + ex);
            }

        }
        // A new context is created even when none existed before.
        zContext = new ZContext();
        LogUtil.logDebugAlt("[TransferLink] (reInitZMQContext) end");
    }

    /**
     * No socket is opened here; sockets are created when a server is started or a source first
     * sends.
     */
    public TransferLink(Context context, String serverPublicKey) {
        mContext = context;
        targetFeedbackThread = null;
        targetFeedbackThreadKeepRunning = false;
        zContext = new ZContext();

        threadPool = initThreadPool(2);
        linkNotifyThreadPool = initThreadPool(1);
        serverThreadKeepRunning = false;
        sockets = new HashMap<>();

        mServerPublicKey = serverPublicKey;
        // init wifi direct port
        Random random = new Random();
        // e.g. nextInt returns 250, so the WiFi Direct in socket uses 5250 and the out socket
        // 5251.
        wifiDirectPort = TARGET_WIFI_DIRECT_IN_SOCKET + random.nextInt(1000);
        wifiDirectServerRunning = false;
    }

    /**
     * The order matters: the feedback thread must stop reading before its socket is closed, and
     * the sockets are closed before the context is replaced.
     */
    public void initLink() {
        LogUtil.logDebugAlt("[TransferLink] (initLink) start");
        joinFeedbackThread();
        closeSockets();
        reInitZMQContext();
        LogUtil.logDebugAlt("[TransferLink] (initLink) end");
    }

    /**
     * Clears both loop flags so the server loop and the feedback thread exit at their next check;
     * only the feedback thread is joined here, not the server tasks on threadPool.
     */
    public void joinFeedbackThread() {
        LogUtil.logDebugAlt("[TransferLink] (joinFeedbackThread) start");
        targetFeedbackThreadKeepRunning = false;
        serverThreadKeepRunning = false;

        // make sure that the feedback thread has stopped before closing the socket
        if (targetFeedbackThread != null && targetFeedbackThread.isAlive()) {
            try {
                // Join has no time limit and returns once the thread's pending recv times out,
                // which takes up to LINK_SERVER_RECV_TIMEOUT.
                targetFeedbackThread.join();
            } catch (Exception ex) {
                LogUtil.logError("[TransferLink] (joinFeedbackThread) failed to join targetFeedbackThread" + ex);
            }
        }

        // Reset so that startTargetFeedbackThread can create a new feedback thread on the next
        // ping.
        targetFeedbackThread = null;
        LogUtil.logDebugAlt("[TransferLink] (joinFeedbackThread) end");

    }

    /**
     * Duplicate uuids are harmless because the set keeps one entry per uuid.
     */
    private void addItemToErrorSet(String uuid) {
        if (errorItemsSet == null) {
            errorItemsSet = new HashSet();
        }
        errorItemsSet.add(uuid);
    }

    /**
     * Groups content items by the enum ordinal in "type", keeping input order per group, e.g.
     * [{type:2},{type:5},{type:2}] gives {2:[first,third],5:[second]}. A null array yields an
     * empty map, and a JSONException stops the loop, returning the groups built so far.
     */
    private ConcurrentHashMap<Transfer.SupportedTypes, JSONArray> groupJSONArrayByTypes(JSONArray array) {
        ConcurrentHashMap<Transfer.SupportedTypes, JSONArray> contentItemsGroupedByType = new ConcurrentHashMap<>();
        if (array != null) {
            try {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject contentItem = array.getJSONObject(i);
                    // The "type" field is an index into SupportedTypes; a value outside the enum
                    // range throws ArrayIndexOutOfBoundsException, which is not caught here.
                    Transfer.SupportedTypes type = Transfer.SupportedTypes.values()[contentItem.getInt("type")];

                    if (!contentItemsGroupedByType.containsKey(type)) {
                        contentItemsGroupedByType.put(type, new JSONArray());
                    }
                    contentItemsGroupedByType.get(type).put(contentItem);
                }
            } catch (JSONException e) {
                LogUtil.logError("[TransferLink] (sortJSONArrayByTypes) Exception: " + e);
            }
        }

        return contentItemsGroupedByType;
    }

    /**
     * Broadcasts queued events in insertion order and empties the queue while holding the lock, so
     * a concurrent addToEmitQ waits until the flush is done.
     */
    public void emitFromEmitQ(Promise emitter) {
        synchronized (emitQ) {
            if (emitQ.size() > 0) LogUtil.logError("[TransferLink] emitFromEmitQ size:" + emitQ.size());
            for (int i = 0; i < emitQ.size(); i++) { emitter.broadcast(emitQ.get(i)); }
            emitQ.clear();
        }

    }

    /**
     * The elapsed time logged covers only the wait for the emitQ lock and the add.
     */
    public void addToEmitQ(JSONObject data) {
        long a = System.currentTimeMillis();
        synchronized (emitQ) {
            emitQ.add(data);
            LogUtil.logError("[TransferLink] addToEmitQ: " + (System.currentTimeMillis() - a));
        }

    }

    /**
     * Returns true only when a non-empty uuid had a handler in receivingItemsMap and that entry
     * was removed.
     */
    private boolean removeUuidItemFromMap(String uuid) {
        if (uuid != null && uuid.length() > 0) {

            if (receivingItemsMap.containsKey(uuid)) {
                if (receivingItemsMap.remove(uuid) != null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Sends a payload-less E frame to close the item on the target and returns [uuid, status,
     * "E"], where status is "0" when the send succeeded and "1" when it failed or the socket was
     * null.
     */
    private String[] writeLastChunk(int contentType, String uuid, ZMQ.Socket targetSocket) {

        // Yields one hex digit for ordinals below 16, which matches the receiver reading the type
        // from header offset 0.
        String typeHex = Integer.toHexString(contentType);
        boolean isEnded = false;

        byte[] msg = TransferHandlerUtils.getCombinedByteArray(typeHex, uuid, ChunkIndicator.E.toString(), null);
        if (targetSocket != null) {
            isEnded =  targetSocket.send(msg,0);
        }
        // [1] is 0 when the last chunk was sent, 1 otherwise
        return new String[] {
                uuid,
                isEnded ? String.valueOf(0) : String.valueOf(1),
                ChunkIndicator.E.toString()
        };
    }

    /**
     * Builds
     * {"name":"transferResult","data":{"batchSize":n,"results":[{"uuid","transferStatus"}...]}},
     * reporting a null status as the GeneralError ordinal. Returns false without broadcasting for
     * a null or empty list; the feedback thread and the source's failure callbacks both use it.
     */
    public boolean emitTransferResult(Promise emitter, ArrayList<String> uuid, TransferableContentItemStatus status, int batchSize)
    {
        LogUtil.logError("[TransferLink] (emitTransferResult)");
        JSONObject itemArrivedMessage = new JSONObject();
        JSONArray results = new JSONArray();
        JSONObject transferMessage = new JSONObject();

        if (uuid == null || uuid.size() == 0) {
            LogUtil.logError("[TransferLink] (sendTransferResultEvent) Ignoring empty uuid!");
            return false;
        } else {
            try {
                for ( String _uuid : uuid) {
                    JSONObject result = new JSONObject();
                    result.put("uuid", _uuid);
                    result.put("transferStatus", status != null ? status.ordinal() : TransferableContentItemStatus.GeneralError.ordinal());
                    results.put(result);
                }

                LogUtil.logError("[TransferLink] (sendTransferResultEvent) Sending event: " + results);

                transferMessage.put("batchSize",batchSize);
                transferMessage.put("results", results);
                itemArrivedMessage.put("name", "transferResult");
                itemArrivedMessage.put("data", transferMessage);
            } catch (JSONException e) {
                LogUtil.logError("[TransferLink] (sendTransferResultEvent) failed to build event " + e);
            }

            // If building the JSON threw, the partly filled message is still broadcast.
            emitter.broadcast(itemArrivedMessage);
            return true;
        }
    }

    /**
     * Adds the status ordinal and the type as a string to the handler's item JSON in place, wraps
     * it in an itemsArrived event with batchSize 0 and broadcasts it; with a null contentItem an
     * empty object is broadcast.
     */
    private void emitItemArrivedEvent(JSONObject contentItem,TransferableContentItemStatus status, int type, Promise emitter) {

        JSONObject transferMessage = new JSONObject();
        JSONObject itemArrivedMessage = new JSONObject();

        if (contentItem != null) {
            try {

                contentItem.put("status", status.ordinal());
                contentItem.put("type", type+"");
                JSONArray results = new JSONArray().put(contentItem);

                transferMessage.put("results",results);
                transferMessage.put("batchSize",0);
                itemArrivedMessage.put("name", "itemsArrived");
                itemArrivedMessage.put("data", transferMessage);

            } catch (JSONException e) {
                LogUtil.logError("[TransferLink] (sendItemsArrivedEvent) failed to send items arrived event " + e);
            }
        }

        LogUtil.logError("[TransferLink] (sendItemsArrivedEvent) Sending itemsArrived event");
        emitter.broadcast(itemArrivedMessage);

    }

    /**
     * Batch form of the itemsArrived event: one result per uuid, all sharing the same status and
     * type, with the JSONArrayHandler batch size passed through. An empty list gives an empty
     * results array.
     */
    private void emitItemsArrivedEvent(ArrayList<String> uuidList,TransferableContentItemStatus status, int type, Promise emitter, int batchSize) {

        JSONObject itemArrivedMessage = new JSONObject();
        JSONArray results = new JSONArray();
        JSONObject messageData = new JSONObject();

        try{
            for (String uuid : uuidList) {
                JSONObject result = new JSONObject();
                result.put("uuid", uuid);
                result.put("status", status.ordinal());
                result.put("type", type+"");
                results.put(result);
            }

            itemArrivedMessage.put("name", "itemsArrived");
            messageData.put("results",results);
            messageData.put("batchSize",batchSize);
            itemArrivedMessage.put("data", messageData);


        }catch (JSONException e) {
            LogUtil.logError("[TransferLink] (emitItemsArrivedEvent) failed to send items arrived event " + e);
        }

        LogUtil.logError("[TransferLink] (emitItemsArrivedEvent) Emitting itemsArrived event");
        emitter.broadcast(itemArrivedMessage);
    }

    /**
     * Frames a control message as the Control type digit, chunk B, the notification uuid and the
     * control name as payload, which the target reads back from offset 38. Flag 1 is ZMQ.DONTWAIT,
     * so the send returns false instead of blocking when it cannot be queued.
     */
    private boolean sendControlToTarget(String name, ZMQ.Socket targetSocket, String notificationUUID) {

        LogUtil.logError("[TransferLink] (handleControlItem) Sending control item to target: " + name);
        Transfer.SupportedTypes type = Transfer.SupportedTypes.Control;
        String typeHex = Integer.toHexString(type.ordinal());
        byte[] msg = TransferHandlerUtils.getCombinedByteArray(typeHex, notificationUUID, ChunkIndicator.B.toString(),name);

        return targetSocket.send(msg,1);
    }

    /**
     * A single refresh over the whole external storage once the source has no more items.
     */
    private void handleNoMoreItemsTarget() {
        LogUtil.logDebugAlt("[TransferLink] handleNoMoreItemsTarget ");
        TransferHandlerUtils.refreshGallery(mContext, Environment.getExternalStorageDirectory().getPath());
    }

    /**
     * Deletes the received file for image, audio, video and document items and drops the handler;
     * other types are only removed from the map, and an unknown uuid does nothing.
     */
    private void removeItemFromTargetDevice(String uuid) {
        TransferHandler itemToRemoveHandler = getReceivingItemHandler(uuid);

        if (itemToRemoveHandler == null) {
            return;
        }

        try {
            Transfer.SupportedTypes type = itemToRemoveHandler.getHandlerContentType();

            if (Transfer.SupportedTypes.Images.equals(type) || Transfer.SupportedTypes.Audio.equals(type) || Transfer.SupportedTypes.Video.equals(type) || Transfer.SupportedTypes.Documents.equals(type)) {
                itemToRemoveHandler.removeFileFromDevice(itemToRemoveHandler.getFilePath());
            }

            receivingItemsMap.remove(uuid);

        } catch (Exception e) {
            LogUtil.logError("[TransferLink] (removeItemFromTargetDevice) failed to remove item " + e);
        }
    }

    /**
     * Handles a control name sent by the source and returns true only for "close", which makes the
     * server loop exit; unknown names are only logged.
     */
    private boolean handleControlItemFromSource(String name, String notificationUUID, Promise emitter, ZMQ.Socket targetSocket) {
        LogUtil.logDebugAlt("[TransferLink] (handleControlItemFromSource) Received Control item: " + name + " uuid: " + notificationUUID);
        boolean stopLinkServer = false;
        if (name.equals("noMoreItems")) {

            // The reply goes out first so the source's feedback thread can react; this server
            // thread then pauses 2 s before refreshing the gallery and reads no frames meanwhile.
            sendControlFeedbackToSource(targetSocket, "noMoreItems", null);

            try {
                Thread.sleep(2000);
            } catch (Exception ex) {
                LogUtil.logError("[TransferLink] (handleControlItemFromSource) failed to sleep, Exception: " + ex);
            }
            handleNoMoreItemsTarget();
        } else if (name.equals("close")) {

            // "close" is also answered with "noMoreItems", which makes the source's feedback
            // thread run handleNoMoreItemsSource and close its own side.
            sendControlFeedbackToSource(targetSocket, "noMoreItems", null);
            // Not joined, since closeLink waits for threadPool to terminate and this code runs on
            // one of its threads.
            handleCloseTarget(false);

            try {
                JSONObject close = new JSONObject().put("name", "close");

                emitter.dispatch(close);
            } catch (JSONException e) {
            }
            // Returning true ends the server loop, which then completes the emitter.
            stopLinkServer = true;
        } else if (name.equals("ping")) {

            // The uuid is echoed as the pong data, so the source can match the reply to its ping.
            sendControlFeedbackToSource(targetSocket, "pong", notificationUUID);

            // Only this fixed notification uuid also raises a "cancel" event on the target side.
            if (notificationUUID.equals("00000000-0000-0000-0000-000000000001")) {
                emitter.emitEvent("cancel", new JSONObject());
            }

        } else {
            LogUtil.logError("[TransferLink] (handleControlItemFromSource) Received UNKNOWN Control item: " + name + " uuid: " + notificationUUID);
        }

        return stopLinkServer;
    }

    /**
     * Closes every tracked socket and empties the map, so getSocket creates new sockets
     * afterwards.
     */
    private void closeSockets() {
        if (sockets != null) {
            for (Map.Entry<String, ZMQ.Socket> item : sockets.entrySet()) {
                ZMQ.Socket socket = item.getValue();
                if (socket != null) {
                    socket.close();
                }
            }
            sockets.clear();
        }
    }

    /**
     * Tears the link down on a new thread so the caller, often a socket loop, is not blocked: stop
     * the feedback thread, close sockets, shut threadPool down with a 5 s wait, recreate the
     * context, then clean up WiFi Direct. The started thread is returned so callers can join it.
     */
    private Thread closeLink() {

        Thread closeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.logDebugAlt("[TransferLink] (closeLink) start");
                joinFeedbackThread();

                closeSockets();

                try {
                    // After shutdown the pool rejects new tasks, including a server loop trying to
                    // requeue itself.
                    threadPool.shutdown();
                    boolean result = threadPool.awaitTermination(5, TimeUnit.SECONDS);
                    LogUtil.logError("[TransferLink] (closeLink) threadPool-bTerminated:" + result);
                } catch (Exception e) {
                    // just ignore this
                }

                // Runs after the sockets are closed so the new context starts with no sockets.
                reInitZMQContext();
                // WiFi Direct cleanup only runs when that subsystem was initialized.
                if (WiFiDirect.getInstance(mContext).isInitialized()) {
                    WiFiDirect.getInstance(mContext).stopServiceDiscoveryThread();
                    WiFiDirect.getInstance(mContext).clean();
                }

                LogUtil.logDebugAlt("[TransferLink] (closeLink) end");
            }
        });
        closeThread.start();

        return closeThread;
    }

    /**
     * The feedback flag only appears in the log; both paths close the link the same way.
     */
    private void handleCloseSource(boolean feedback) {
        LogUtil.logDebugAlt("[TransferLink] handleCloseSource fromFeedback:"+feedback);
        closeLink();
    }

    /**
     * Refreshes the gallery before closing; with joinThread the caller waits up to
     * LINK_SERVER_RECV_TIMEOUT for the close thread, and returns anyway after that.
     */
    private void handleCloseTarget(boolean joinThread) {
        LogUtil.logDebugAlt("[TransferLink] (handleCloseTarget)");
        TransferHandlerUtils.refreshGallery(mContext, Environment.getExternalStorageDirectory().getPath());
        Thread t = closeLink();
        if (joinThread) {
            synchronized (t) {
                try {
                    t.join(TransferLink.LINK_SERVER_RECV_TIMEOUT);
                } catch (Exception e) {
                    LogUtil.logError("[TransferLink] (handleCloseTarget) Exception: " + e);
                }
            }

        }
        LogUtil.logError("[TransferLink] (handleCloseTarget) end");
    }

    /**
     * Sends a control item on the source's out PUSH socket, creating it if needed; any failure is
     * only logged.
     */
    private void transferControlToTarget(ZContext context, TransferLinkDetails linkDetails, JSONObject item, String uuid) {
        LogUtil.logDebugAlt("[TransferLink] (transferControlToTarget) handleItemPromise" + uuid + " Socket:" +getAddress(false, linkDetails.address, linkDetails.port));
        try {
            sendControlToTarget(item.optString("name"), getSocket(context, linkDetails, true),uuid);
        } catch (Exception e) {
            LogUtil.logDebugAlt("[TransferLink] (transferControlToTarget) handleItemPromise" + e);
        }
    }

    /**
     * Sends the ControlFeedback digit followed by {"name","data"}, e.g.
     * "3{\"name\":\"pong\",\"data\":\"<uuid>\"}". With null data, org.json omits the "data" key,
     * and the source then reads it as an empty string.
     */
    private boolean sendControlFeedbackToSource(ZMQ.Socket targetSocket, String name, String data) {
        JSONObject controlFeedbackData = new JSONObject();
        try {
            controlFeedbackData
                    .put("name", name)
                    .put("data", data);
        } catch (JSONException ex) {
            // do nothing
        }

        String msgStr = new StringBuilder("")
                .append(FeedbackMessageType.ControlFeedback.ordinal())
                .append(controlFeedbackData).toString();
        // Encoded with the platform default charset; the source decodes it with new String, which
        // uses the same default.
        byte[] msgBytes = msgStr.getBytes();

        boolean ret = targetSocket.send(msgBytes);
        LogUtil.logError("[TransferLink] (sendControlFeedbackToSource) sending " +
                name + " : " + msgStr + " ret:" + ret);
        return ret;
    }

    /**
     * Fills the caller's feedbackDataOut with id, size, name and type so the same object can be
     * reused for the target-side inFileProgress event; the message is the InfileProgressFeedback
     * digit followed by that JSON.
     */
    private boolean sendInFileProgressFeedbackToSource(
            ZMQ.Socket targetSocket,
            String uuid, String name, int type, long receivedLength,
            JSONObject feedbackDataOut) {
        String typeStr = "" + type;
        try {
            feedbackDataOut
                    .put("id", uuid)
                    .put("size", receivedLength)
                    .put("name", name)
                    .put("type", typeStr);
        } catch (JSONException ex) {
            // do nothing
        }

        String msgStr = new StringBuilder("")
                .append(FeedbackMessageType.InfileProgressFeedback.ordinal())
                .append(feedbackDataOut).toString();
        byte[] msgBytes = msgStr.getBytes();
        boolean ret = targetSocket.send(msgBytes);
        LogUtil.logError("[TransferLink] (sendInFileProgressFeedbackToSource) sending inFileProgressFeedback: " + msgStr + " ret:" + ret);
        return ret;
    }

    /**
     * Sends the ItemArrivedFeedback digit followed by
     * {"status":"<ordinal>","uuids":[...],"batchSize":n}; the uuids list wins over the single
     * uuid, and if both are null the uuids array is empty.
     */
    private boolean sendItemArrivedFeedbackToSource(ZMQ.Socket targetSocket, TransferableContentItemStatus status,
            String uuid, ArrayList<String> uuids, int batchSize) {
        String uuidLog = "[TransferLink] (sendItemArrivedFeedbackToSource) uuid: " + (uuid != null ? (Object) uuid : (Object) uuids);
        JSONObject itemArrivedFeedbackData = new JSONObject();
        JSONArray uuidsJsonArr = new JSONArray();
        if (uuids != null) {
            for (String itemUuid : uuids) {
                uuidsJsonArr.put(itemUuid);
            }
        } else if (uuid != null) {
            uuidsJsonArr.put(uuid);
        }
        try {
            itemArrivedFeedbackData
                    .put("status", "" + status.ordinal())
                    .put("uuids", uuidsJsonArr)
                    .put("batchSize", batchSize);
        } catch (JSONException ex) {
            LogUtil.logError("[TransferLink] (sendItemArrivedResponse) exception sending feedback uuids " + uuidsJsonArr);
        }

        String msgStr = new StringBuilder("")
                .append(FeedbackMessageType.ItemArrivedFeedback.ordinal())
                .append(itemArrivedFeedbackData).toString();
        boolean ret = targetSocket.send(msgStr.getBytes());
        int sentLength = msgStr.getBytes().length;
        return ret;
    }

    // start link as target
    public void startLinkServer(Promise emitter, Transfer.LinkConnectionType[] preferredConnectionTypes) {
        // Target entry point: picks the first LAN or Hotspot entry in the preference list, with an
        // empty list meaning LAN, and fails the emitter when none fits, e.g. for [WifiDirect]. It
        // then opens the sockets, registers the close handler and emits "ready".
        LogUtil.logDebugAlt("[TransferLink] (startLinkServer)");
        // set our current role as target
        ContactHandler.isSourceDevice = false;

        Transfer.LinkConnectionType connectionType = null;
        if (preferredConnectionTypes.length == 0) {
            connectionType = Transfer.LinkConnectionType.LAN;
        }

        // An earlier closeLink may have closed the context, and sockets cannot be created on a
        // closed one.
        if (zContext.isClosed()) {
            zContext = new ZContext();
        }

        // With an empty array the loop does not run and the LAN default stays.
        for (Transfer.LinkConnectionType type : preferredConnectionTypes) {


            if (Transfer.LinkConnectionType.LAN != type && Transfer.LinkConnectionType.Hotspot != type) {
                continue;
            }
            connectionType = type;
            break;
        }

        if (connectionType == null) {
            emitter.fail("None of the preferred types are supported");
            return;
        }

        // A "close" event stops the server loop, shuts threadPool down with a 5 s wait, closes the
        // target and waits up to LINK_SERVER_RECV_TIMEOUT for that, then completes the emitter.
        emitter.addHandler(new Promise.Callback() {
            @Override
            public void onTrigger(Object data) {

                String name = ((JSONObject) data).optString("name");
                if (name.equals("close")) {
                    LogUtil.logError("[TransferLink] (startLinkServerOverLAN) On Close");

                    serverThreadKeepRunning = false;
                    try {
                        threadPool.shutdown();
                        boolean result = threadPool.awaitTermination(5, TimeUnit.SECONDS);
                        LogUtil.logError("[TransferLink] (threadPool) bTerminated: " + result);
                    } catch (Exception e) {
                        // just ignore this
                    }

                    handleCloseTarget(true);
                    emitter.succeed(null);
                }
            }
        });
        // Returns after the sockets are bound and the server task is queued, so serverLinkDetails
        // is filled before "ready" is emitted.
        startLinkServerOverLAN(emitter, connectionType);


        emitter.emitEvent("ready", new JSONObject());
    }

    /**
     * Binds a PULL socket on a random port and a PUSH socket on the next port, both as CURVE
     * servers with one new key pair. It then queues the server loop and records the Wi-Fi IPv4
     * address, in port and public key in serverLinkDetails for the source to connect with.
     */
    private void startLinkServerOverLAN(Promise emitter, Transfer.LinkConnectionType connectionType) {
        LogUtil.logDebugAlt("[TransferLink] (startLinkServerOverLAN) connectionType: " + connectionType);
        ZMQ.Socket inSocket = zContext.createSocket(SocketType.PULL);
        Random rnd = new Random();
        // e.g. nextInt returns 517, giving in port 4517 and out port 4518.
        int port = TARGET_LAN_IN_SOCKET + rnd.nextInt(1000);
        String inAddr = "tcp://*:" + port;
        sockets.put(inAddr, inSocket);

        // A fresh key pair per session; its public key is published through serverLinkDetails and
        // the source passes it in as mServerPublicKey.
        ZMQ.Curve.KeyPair encKeys = Transfer.internalGenerateEncKeys();
        if (Transfer.LinkConnectionType.LAN == connectionType || Transfer.LinkConnectionType.Hotspot == connectionType) {

            // CURVE options are set before bind because ZeroMQ applies security options when the
            // socket binds or connects.
            inSocket.setCurveServer(true);
            inSocket.setCurvePublicKey(encKeys.publicKey.getBytes(StandardCharsets.UTF_8));
            inSocket.setCurveSecretKey(encKeys.secretKey.getBytes(StandardCharsets.UTF_8));
        }

        inSocket.bind(inAddr);
        inSocket.setReceiveTimeOut(LINK_SERVER_RECV_TIMEOUT);

        // init send socket
        ZMQ.Socket outSocket = zContext.createSocket(SocketType.PUSH);
        String outAddr = "tcp://*:" + (port + 1);
        sockets.put(outAddr, outSocket);
        if (Transfer.LinkConnectionType.LAN == connectionType || Transfer.LinkConnectionType.Hotspot == connectionType) {
            // apply the server's encryption keys
            outSocket.setCurveServer(true);
            outSocket.setCurvePublicKey(encKeys.publicKey.getBytes(StandardCharsets.UTF_8));
            outSocket.setCurveSecretKey(encKeys.secretKey.getBytes(StandardCharsets.UTF_8));
        }
        outSocket.bind(outAddr);

        // The server loop starts before the address is looked up, so a lookup failure fails the
        // emitter while the sockets stay open.
        startLinkServer(inSocket, inAddr, outSocket, outAddr, emitter, false);

        final String[] ipAddress = {""};
        if (Transfer.LinkConnectionType.LAN == connectionType || Transfer.LinkConnectionType.Hotspot == connectionType) {
            WifiInfo wifiInfo = ConnectivityInfo.getWifiInfo(mContext);
            try {
                // WifiInfo.getIpAddress packs the IPv4 address little-endian into an int, so
                // writing it little-endian restores dotted order, e.g. 0x0101A8C0 gives bytes C0
                // A8 01 01, which is 192.168.1.1.
                byte[] res = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(wifiInfo.getIpAddress()).array();
                ipAddress[0] = InetAddress.getByAddress(res).getHostAddress();

            } catch (Exception ex) {
                // reject the promise here!
                emitter.fail(null);
                LogUtil.logError("[TransferLink] (startLinkServerOverLAN) Failed to get ipAddress: " + ex);
            }
        }

        // On address failure the address stays as the empty string.
        serverLinkDetails.type = connectionType;
        serverLinkDetails.address = ipAddress[0];
        serverLinkDetails.port = port;
        if (Transfer.LinkConnectionType.LAN == connectionType || Transfer.LinkConnectionType.Hotspot == connectionType) {
            serverLinkDetails.serverPublicKey = encKeys.publicKey;
        }
    }

    /**
     * Groups the arguments of startLinkServerOverWifiDirect for the setup thread.
     */
    public static class WifiDirectServerParams {
        public Promise serverEmitter;
        public Promise wifiDirectEmitter;
        public String address;
        public boolean isGroupOwner;

        public WifiDirectServerParams(String address, boolean isGroupOwner, Promise serverEmitter, Promise wifiDirectEmitter) {
            this.address = address;
            this.serverEmitter = serverEmitter;
            this.wifiDirectEmitter = wifiDirectEmitter;
            this.isGroupOwner = isGroupOwner;
        }
    }

    /**
     * Returns the existing details when the WiFi Direct server already runs. Otherwise a
     * background thread opens the socket pair, where the group owner binds on all interfaces and
     * the client connects to the given address, and then starts the server loop.
     */
    public void startLinkServerOverWifiDirect ( final boolean isGroupOwner, final String address,
            final Promise serverEmitter, final Promise wifiDirectEmitter) {
        if (wifiDirectServerRunning) {
            LogUtil.logDebugAlt("[TransferLink] startLinkServerOverWifiDirect already running");
            wifiDirectEmitter.succeed(wifiDirectLinkDetails.toJSONObject());
            return;
        }

        LogUtil.logDebugAlt("[TransferLink] startLinkServerOverWifiDirect");
        WifiDirectServerParams params = new WifiDirectServerParams(address, isGroupOwner, serverEmitter, wifiDirectEmitter);

        Thread wifiDirectSetupThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.logDebugAlt("[TransferLink] (feedback) ServerOverWifiDirect doInBackground");
                try {
                    // The group owner acts as server, so every non-owner connects instead of
                    // binding.
                    boolean isClient = !params.isGroupOwner;
                    String address = params.address;
                    Promise serverEmitter = params.serverEmitter;
                    Promise wifiDirectEmitter = params.wifiDirectEmitter;

                    String inAddr = getAddress(params.isGroupOwner, params.address, wifiDirectPort);
                    String outAddr = getAddress(params.isGroupOwner, address, wifiDirectPort + 1);
                    LogUtil.logDebugAlt("[TransferLink] (feedback) ServerOverWifiDirect inAddr: " + inAddr + " outAddr: " + outAddr);

                    // No CURVE keys are set on the WiFi Direct sockets.
                    ZMQ.Socket inSocket = zContext.createSocket(SocketType.PULL);
                    boolean inSocketBind = false;
                    if (isClient) {
                        inSocketBind = inSocket.connect(inAddr);
                    } else {
                        inSocketBind = inSocket.bind(inAddr);
                    }
                    sockets.put(inAddr, inSocket);
                    inSocket.setReceiveTimeOut(LINK_SERVER_RECV_TIMEOUT);

                    ZMQ.Socket outSocket = zContext.createSocket(SocketType.PUSH);
                    wifiDirectLinkDetails.type = Transfer.LinkConnectionType.WifiDirect;
                    wifiDirectLinkDetails.address = address;
                    wifiDirectLinkDetails.port = wifiDirectPort;

                    boolean outSocketConnect;
                    if (isClient) {
                        outSocketConnect = outSocket.connect(outAddr);
                    } else {
                        outSocketConnect = outSocket.bind(outAddr);
                    }

                    sockets.put(outAddr, outSocket);

                    LogUtil.logDebugAlt("[TransferLink] (feedback)ServerOverWifiDirect isClient:" + isClient
                            + " inAddr:" + inAddr
                            + " inSocketBind:" + inSocketBind
                            + " outAddr:" + outAddr
                            + " outSocketConnect:" + outSocketConnect
                    );

                    // Set before the loop is queued so a concurrent start takes the early-return
                    // path.
                    wifiDirectServerRunning = true;
                    startLinkServer(inSocket, inAddr, outSocket, outAddr, serverEmitter, true);
                    // Reported after the server task is queued, with the WiFi Direct details
                    // filled above.
                    wifiDirectEmitter.succeed(wifiDirectLinkDetails.toJSONObject());

                } catch (Exception ex) {
                    LogUtil.logDebugAlt("[TransferLink] (startLinkServerOverWifiDirect):" + ex);
                    // Any setup exception fails the WiFi Direct promise with its text.
                    params.wifiDirectEmitter.fail(ex.toString());
                }
            }
        });
        wifiDirectSetupThread.start();
    }

    /**
     * Queues the target receive loop on threadPool. Each frame's header is parsed; error uuids and
     * V chunks are skipped, content frames go to the item handlers and control frames to
     * handleControlItemFromSource. The loop ends on "close", a ZMQException, a cleared flag or
     * another exception, which first requeues a fresh copy, and then completes the emitter.
     */
    private void startLinkServer(
            final ZMQ.Socket inSocket,
            final String inAddr,
            final ZMQ.Socket outSocket,
            final String outAddr,
            final Promise emitter,
            final boolean isServerWifiDirectConnection
    ) {
        // Set before queueing so the task does not see a stale false and exit at once.
        serverThreadKeepRunning = true;

        // An array lets the anonymous Runnable increment the counter; requeued copies share it, so
        // threads are named "Transfer 1", "Transfer 2" and so on.
        final int threadName[] = new int[]{1};
        Runnable linkServerTask = new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("Transfer " + threadName[0]++);
                while (serverThreadKeepRunning && !Thread.currentThread().isInterrupted()) {

                    try {

                        System.currentTimeMillis();
                        // Blocks up to LINK_SERVER_RECV_TIMEOUT and returns null on timeout.
                        byte[] replyBytes = inSocket.recv(0);

                        if (replyBytes == null) {
                            // revisit exceptions if messages are not received afterwards
                            LogUtil.logDebugAlt("[TransferLink] LinkServer recv null continue, inAddr: " + inAddr
                                    + " outAddr: " + outAddr);
                            continue;
                        }
                        LogUtil.logDebugAlt("[TransferLink] LinkServer recv GotData:" + replyBytes.length + " done at:" +System.currentTimeMillis());
                        //improve: convert the whole byte string and retrieve all the needed Strings from it

                        String header = new String(Arrays.copyOf(replyBytes, 38));
                        // Header layout: offset 0 is one hex type digit, offset 1 the chunk
                        // letter, offsets 2–37 the uuid, e.g. "3B" plus a 36-char uuid. Frames
                        // shorter than 38 bytes are zero-padded by Arrays.copyOf.
                        int contentType = Integer.parseInt(header.substring(0, 1), 16);
                        String currentChunk = header.substring(1, 2);
                        String uuid = header.substring(2, 38);

                        // Frames for an item that already failed are dropped until the source
                        // stops sending them.
                        if (errorItemsSet != null && errorItemsSet.contains(uuid)){
                            LogUtil.logError("[TransferLink] LinkServer map of ERROR contains this UUID - IGNORING!: ");
                            continue;
                        }

                        if (ChunkIndicator.V.toString().equals(currentChunk)) {
                            LogUtil.logDebugAlt("[TransferLink]LinkServer Ignoring current chunk: " + currentChunk);
                            continue;
                        }

                        // The text after the header is decoded only for JSON types and B chunks;
                        // binary D and L chunks reach the handler as raw replyBytes.
                        String item = "";
                        boolean isJsonData = TransferHandlerUtils.isJsonType(contentType);
                        if (isJsonData || ChunkIndicator.B.toString().equals(currentChunk)) {
                            item = new String(replyBytes).substring(38);
                        }
                        Transfer.SupportedTypes controlType = Transfer.SupportedTypes.Control;

                        if (contentType != controlType.ordinal()) {
                            Thread.currentThread().getName();

                            // No handler means this uuid has not started yet; handleFirstChunk
                            // returns GeneralError for any chunk other than B, so data for an
                            // unknown uuid takes the error path.
                            TransferHandler itemHandler = getReceivingItemHandler(uuid);
                            TransferableContentItemStatus handleItemResult;
                            if (itemHandler == null) {
                                //first chunk B
                                handleItemResult = handleFirstChunk(uuid, contentType, item, isJsonData, currentChunk);
                            } else {
                                // Don't send feedback for json types
                                handleItemResult = handleReceivedItem(itemHandler, currentChunk, replyBytes, contentType, item, emitter);
                                // Progress is reported only for D chunks of file items, and only
                                // when the handler asks for it.
                                if (ChunkIndicator.D.toString().equals(currentChunk) && !isJsonData && itemHandler.shouldSendInFileProgress()) {
                                    // send inFileProgressFeedback when the handler asks for it
                                    JSONObject inFileProgressFeedbackData = new JSONObject();
                                    // The same JSON object is filled for the source and then
                                    // wrapped into the local event.
                                    sendInFileProgressFeedbackToSource(outSocket, uuid, itemHandler.getName(), contentType, itemHandler.getInFileProgress(), inFileProgressFeedbackData);
                                    //send event to source
                                    JSONObject inFileProgressEvent = new JSONObject();
                                    inFileProgressEvent
                                            .put("name", "inFileProgress")
                                            .put("data", inFileProgressFeedbackData);

                                    emitter.broadcast(inFileProgressEvent);
                                }
                                // On E, JSON arrays are written in one step and reported per uuid
                                // with their batch size, while file items are acknowledged and
                                // their handler is removed from receivingItemsMap.
                                if (ChunkIndicator.E.toString().equals(currentChunk)) {
                                    if (itemHandler instanceof JSONArrayHandler) {
                                        ArrayList<String> uuids = new ArrayList<String>();
                                        JSONArrayHandler jsonArrayHandler = (JSONArrayHandler) itemHandler;
                                        // Fills uuids with the uuid of every written entry, which
                                        // the event and the feedback below both use.
                                        handleItemResult = jsonArrayHandler.writeContentItem(mContext, uuids);
                                        int batchSize = jsonArrayHandler.getBatchSize();
                                        emitItemsArrivedEvent(uuids,handleItemResult,contentType, emitter, batchSize);
                                        sendItemArrivedFeedbackToSource(outSocket,handleItemResult, null, uuids, batchSize);
                                    } else {

                                        // The status comes from handleReceivedItem, which already
                                        // closed the file and emitted the single-item event.
                                        sendItemArrivedFeedbackToSource(outSocket, handleItemResult, uuid, null, 0);
                                        removeUuidItemFromMap(uuid);
                                    }

                                }
                            }

                            // errors
                            if (handleItemResult == TransferableContentItemStatus.GeneralError
                                    || handleItemResult == TransferableContentItemStatus.MissingPermission
                                    || handleItemResult == TransferableContentItemStatus.InsufficientStorage) {
                                // handle error here
                                LogUtil.logError("[TransferLink] LinkServer Item arrived error status: " + handleItemResult.name() + " item: " + item);

                                // Error path: stop further writes, record the uuid so later frames
                                // are dropped, tell the source and the local listeners, then
                                // delete any partial file.
                                if (itemHandler != null) {
                                    // this will stop the chunks to write to stream next iterations
                                    itemHandler.setShouldStopWritingChunks(true);
                                }
                                // Recorded before feedback so frames already queued for this uuid
                                // are ignored.
                                addItemToErrorSet(uuid);
                                // send feedback
                                sendItemArrivedFeedbackToSource(outSocket, handleItemResult, uuid, null, 0);
                                // emit work completed event to know that we can continue
                                emitItemsArrivedEvent(new ArrayList<String>(Collections.singleton(uuid)), handleItemResult, contentType,emitter,0);
                                // Also removes the handler, so the uuid cannot restart while it
                                // stays in errorItemsSet.
                                removeItemFromTargetDevice(uuid);
                            }
                        } else {
                            // Only "close" returns true, leaving the loop without requeueing.
                            if (handleControlItemFromSource(item, uuid, emitter, outSocket)) {
                                break;
                            }
                        }
                    } catch (ZMQException e) {
                        // A ZMQException ends the loop without requeueing.
                        LogUtil.logError("[TransferLink] LinkServer ZMQException: " + e);
                        break;

                    } catch (Exception ex) {
                        // Any other failure queues a fresh copy of this task and ends this one; if
                        // the pool was shut down, execute throws and that is only logged.
                        LogUtil.logError("[TransferLink] LinkServer Exception: "+ ex);
                        try { threadPool.execute(this); }
                        catch (Exception e) { LogUtil.logError("[TransferLink] LinkServer Exception 2: "+ e); }
                        break;
                    }
                }
                // Runs on every exit, including the one that requeued a copy.
                emitter.succeed(null);
                // Lets a later startLinkServerOverWifiDirect open new sockets.
                if (isServerWifiDirectConnection) wifiDirectServerRunning = false;
            }
        };
        threadPool.execute(linkServerTask);
    }

    public TransferLinkDetails getLinkDetails() {
        return serverLinkDetails;
    }

    // start link as source
    public void linkDevice(Promise linkEventsEmitter, final TransferLinkDetails details) {

        // Source entry point: registers a handler that runs each notification on
        // linkNotifyThreadPool, then emits "ready". An unsupported type fails the emitter, but the
        // handler is still registered.
        List<Transfer.LinkConnectionType> supportedTypes = Arrays.asList(Transfer.LinkConnectionType.WifiDirect, Transfer.LinkConnectionType.LAN, Transfer.LinkConnectionType.Hotspot);
        LogUtil.logDebugAlt("[TransferLink] (linkDevice) started with: " + details.type + " connection type");
        if (!supportedTypes.contains(details.type)) {
            linkEventsEmitter.fail(details.type.name() + " connection type is not supported!");
        }

        linkEventsEmitter.addHandler(new Promise.Callback() {
            @Override
            public void onTrigger(Object notificationEvent) {
                final JSONObject jsonData = (JSONObject) notificationEvent;
                // start thread here
                final String notifyName = jsonData.optString("name");
                LogUtil.logDebugAlt("[TransferLink] (linkDevice) executing link notify " + notifyName);
                // Setting the static cancel flag here, on the caller's thread, lets an array send
                // already running on the notify thread stop without waiting for the queued ping.
                if (notifyName.equals("ping")
                        && jsonData.optString("notification").equals("00000000-0000-0000-0000-000000000001")) {
                    TransferHandler.transferCanceled = true;
                }
                linkNotifyThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.logDebugAlt("[TransferLink] (linkDevice)  link notify start:" + notifyName);

                        try {
                            if (notifyName.equals("noMoreItems")) {
                                LogUtil.logError("[TransferLink] (linkDevice) transferPromise:noMoreItems");
                                // Control names are sent under a fixed all-zero notification uuid.
                                transferControlToTarget(zContext, details, jsonData, "00000000-0000-0000-0000-000000000000");

                                // The link is closed later, when the target's "noMoreItems" reply
                                // reaches the feedback thread.
                                noMoreItemsSent = true;
                                // stop link will be called from feedback

                            } else if (notifyName.equals("close")) {
                                LogUtil.logError("[TransferLink] (linkDevice) close");
                                // After "noMoreItems" only this side is closed; otherwise "close"
                                // is forwarded and the target's reply closes this side.
                                if (noMoreItemsSent) {
                                    LogUtil.logError("[TransferLink] (linkDevice) handling source only");
                                    handleCloseSource( false );
                                } else {
                                    LogUtil.logError("[TransferLink] (linkDevice)  end on  close to target- will handle here on feedback" );
                                    transferControlToTarget(zContext, details, jsonData, "00000000-0000-0000-0000-000000000000");
                                }

                            } else if (notifyName.equals("ping")) {
                                // The first ping creates the feedback thread, reading on port+1,
                                // before the ping is sent, so the pong can be received.
                                startTargetFeedbackThread(zContext, details, linkEventsEmitter);
                                String uuid = jsonData.optString("notification");
                                transferControlToTarget(zContext, details, jsonData, uuid);


                            } else if (notifyName.equals("transfer")) {
                                LogUtil.logDebugAlt("[TransferLink] (linkDevice) transferAsSource");
                                // Items are sent on this notify thread, so later notifications
                                // wait until the sends return.
                                transferAsSource(zContext, details, jsonData, linkEventsEmitter);
                            }
                        } catch (Exception e) {
                            LogUtil.logError("[TransferLink] (linkDevice) Exception:" + e);
                        }
                        LogUtil.logDebugAlt("[TransferLink] (linkDevice) link notify end:" + notifyName);
                    }
                });
            }
        });

        linkEventsEmitter.emitEvent("ready", new JSONObject());

    }

    /**
     * Groups the items by type and, per type, uses the cached out socket. It asks the mapped
     * handler class through reflection for its static canTransferBatches: batch types go as one
     * JSON array, others item by item, with failed items emitted as MissingContent results.
     */
    private void transferAsSource(ZContext zContext, TransferLinkDetails details, JSONObject data, Promise linkEventsEmitter) {

        String targetDeviceAddress = details.address;
        JSONObject notification = data;
        notification.toString();

        // tunnel predetermined types
        JSONArray notificationArray = notification.optJSONArray("notification");
        // sort content items according to their type
        ConcurrentHashMap<Transfer.SupportedTypes, JSONArray> mapOfContentItems = groupJSONArrayByTypes(notificationArray);


        for (final Transfer.SupportedTypes type : mapOfContentItems.keySet()) {

            // getSocket caches by address, so every type is sent on the same socket.
            ZMQ.Socket socket = getSocket(zContext, details, true);


            JSONArray items = mapOfContentItems.get(type);

            // check if "handler" can transfer batches
            boolean canTransferBatches = false;
            // Types with no mapped handler class are skipped.
            Class<? extends TransferHandler> handler = TransferHandlerUtils.HandlerMapping.get(type);
            try {
                if (handler != null) {
                    // Invoked with a null receiver because canTransferBatches is static; on any
                    // reflection failure the flag stays false and the items go one by one.
                    Method method = handler.getMethod("canTransferBatches");
                    canTransferBatches = (Boolean) method.invoke(null);
                } else {
                    LogUtil.logError("[TransferLink] (transferAsSource) handler is null for contentType: " + type + " Skipping!");
                    continue;
                }
            } catch (Exception e) {
                LogUtil.logError("[TransferLink] (transferAsSource) failed to get canTransferBatches method" + e);
            }

            if (canTransferBatches) {
                // sendArrayToTarget sends all frames before returning, so the promise is already
                // settled when these callbacks are added.
                Promise arrayPromise = sendArrayToTarget((JSONArray) items, type, socket);

                arrayPromise.onSuccess(new Promise.Callback() {
                    @Override
                    public void onTrigger(Object data) {
                        LogUtil.logDebugAlt("[TransferLink] (transferAsSource) handleSentArrayPromise onDone");
                    }
                });

                arrayPromise.onFailure(new Promise.Callback() {
                    @Override
                    public void onTrigger(Object error) {
                        LogUtil.logError("[TransferLink] (transferAsSource) handleSentArrayPromise onFail");
                    }
                });
            } else {

                // A null group is skipped by the loop condition.
                for (int j = 0; items != null && j < items.length(); j++) {
                    try {
                        final JSONObject contentItem = items.getJSONObject(j);
                        Promise promise = sendItemToTarget(contentItem, socket);
                        final TransferableContentItemStatus missingContent = TransferableContentItemStatus.MissingContent;
                        promise.onFailure(new Promise.Callback() {
                            @Override
                            public void onTrigger(Object error) {
                                // Failures carry the uuid list built in sendItemToTarget, which
                                // becomes a MissingContent transferResult.
                                if (error instanceof ArrayList) {
                                    ArrayList<String> uuid = (ArrayList) error;
                                    emitTransferResult(linkEventsEmitter, uuid, missingContent, 0);
                                }
                                LogUtil.logDebugAlt("[TransferLink] (transferAsSource) handleItemPromise failed to handle " + contentItem);
                            }
                        });

                    } catch (Exception e) {
                        LogUtil.logError("[TransferLink] (transferAsSource) failed to handle item " + e);
                        // TODO reject the promise here
                    }
                }
            }
        }
    }

    /**
     * Creates the feedback thread once per session; its PULL socket uses port+1, matching the
     * target's PUSH socket.
     */
    private void startTargetFeedbackThread(ZContext zContext, TransferLinkDetails details, final Promise linkEventsEmitter) {
        if (targetFeedbackThread == null) {
            ZMQ.Socket feedbackSocketIn = getSocket(zContext, details, false);
            initTargetFeedbackThread(feedbackSocketIn, linkEventsEmitter);
        }
    }

    /**
     * Reads target feedback until the flag is cleared. The leading digit picks ItemArrived,
     * InfileProgress or Control handling, and the rest is parsed as JSON. Any exception, such as a
     * body that is not JSON, stops the thread.
     */
    private void initTargetFeedbackThread(ZMQ.Socket inSocket, final Promise linkEventsEmitter) {
        LogUtil.logDebugAlt("[TransferLink] (initTargetFeedbackThread) starting thread");
        if (targetFeedbackThread == null) {
            targetFeedbackThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.logDebugAlt("[TransferLink] (initTargetFeedbackThread) thread started");
                    byte[] inMessage;
                    String feedbackMsg;
                    JSONObject feedbackData;
                    String itemsStatusStr;
                    TransferableContentItemStatus itemsStatus;
                    while (targetFeedbackThreadKeepRunning) {
                        try {
                            // waits for a feedback message from the target until the receive timeout
                            inMessage = inSocket.recv(0);
                            LogUtil.logError("[TransferLink] (feedback) stopped waiting feedback:" + ( inMessage==null ? "null" : ""+inMessage.length));

                            // Null means the receive timed out; 3 bytes or fewer cannot hold more
                            // than a digit and "{}", e.g. "3{}" is skipped.
                            if (inMessage == null || inMessage.length <= 3) {
                                continue;
                            }

                            feedbackMsg = new String(inMessage);
                            // The code is one character, which works because the ordinals are
                            // single digits.
                            String feedbackMessageCodeStr = feedbackMsg.substring(0, 1);
                            feedbackData = new JSONObject(feedbackMsg.substring(1));

                            if (feedbackMessageCodeStr.equals(String.valueOf(FeedbackMessageType.ItemArrivedFeedback.ordinal()))) {
                                try {
                                    itemsStatusStr = feedbackData.getString("status");

                                    int batchSize = feedbackData.optInt("batchSize");

                                    JSONArray uuidsJsonArr = feedbackData.getJSONArray("uuids");
                                    ArrayList<String> uuids = TransferHandlerUtils.convertJSONArrayToArrayList(uuidsJsonArr);
                                    LogUtil.logDebugAlt("[TransferLink] (initTargetFeedbackThread-run) received ItemArrivedFeedback batchSize: " + batchSize + " status: " + itemsStatusStr + " uuidsStr: " + uuidsJsonArr);
                                    try {
                                        // Status arrives as an ordinal string; an unparseable or
                                        // out-of-range value is reported as GeneralError.
                                        itemsStatus = TransferableContentItemStatus.values()[Integer.parseInt(itemsStatusStr)];
                                    } catch (Exception ex) {
                                        itemsStatus = TransferableContentItemStatus.GeneralError;
                                        LogUtil.logDebugAlt("[TransferLink] (initTargetFeedbackThread-run) failed to parse status: " + itemsStatusStr + " Exception is: " + ex);
                                    }

                                    // Turns the target's acknowledgement into a transferResult
                                    // event with the same uuids and batch size.
                                    emitTransferResult(linkEventsEmitter, uuids, itemsStatus, batchSize);

                                } catch (JSONException ex) {
                                    LogUtil.logDebugAlt("[TransferLink] (initTargetFeedbackThread) ItemArrivedFeedback json invalid " + feedbackMsg + " " + ex);
                                }
                            } else if (feedbackMessageCodeStr.equals(String.valueOf(FeedbackMessageType.InfileProgressFeedback.ordinal()))) {
                                LogUtil.logDebugAlt("[TransferLink] (initTargetFeedbackThread) got InfileProgressFeedback:" + feedbackMsg);
                                try {
                                    JSONObject inFileProgressFeedbackEvent = new JSONObject();
                                    inFileProgressFeedbackEvent
                                            .put("name", "inFileProgress")
                                            .put("data", feedbackData);

                                    // Progress JSON is passed on exactly as the target built it.
                                    linkEventsEmitter.broadcast(inFileProgressFeedbackEvent);
                                } catch (JSONException ex) {
                                    LogUtil.logDebugAlt("[TransferLink] (initTargetFeedbackThread) InfileProgressFeedback json invalid " + feedbackMsg + " " + ex);
                                }
                            } else if (feedbackMessageCodeStr.equals(String.valueOf(FeedbackMessageType.ControlFeedback.ordinal()))) {
                                LogUtil.logDebugAlt("[TransferLink] (got ControlFeedback) " + feedbackMsg);
                                try {
                                    String controlName = feedbackData.getString("name");
                                    if (controlName.equals("noMoreItems")) {
                                        // closeLink runs on its own thread, which clears the loop
                                        // flag and joins this thread; this thread exits at its
                                        // next loop check, so the join completes.
                                        handleNoMoreItemsSource();
                                    } else if (controlName.equals("close")) {
                                        handleCloseSource( true);
                                    } else if (controlName.equals("pong")) {
                                        LogUtil.logDebugAlt("[TransferLink] sending pong event");

                                        JSONObject logObject = new JSONObject();
                                        // A missing "data" key becomes an empty string.
                                        String pongData = feedbackData.optString("data", "");
                                        logObject
                                                .put("name", "pong")
                                                .put("data", pongData);
                                        LogUtil.logDebugAlt("[TransferLink] sending pong event: " + pongData);

                                        linkEventsEmitter.broadcast(logObject);
                                    }
                                } catch (JSONException ex) {
                                    LogUtil.logDebugAlt(
                                            "[TransferLink] (initTargetFeedbackThread) ControlFeedback json invalid "
                                                    + feedbackMsg + " " + ex);
                                }
                            } else {
                                LogUtil.logDebugAlt("[TransferLink] (initTargetFeedbackThread) feedback type invalid " + feedbackMsg + ":" + FeedbackMessageType.ControlFeedback.ordinal());
                            }
                        } catch (Exception ex) {
                            LogUtil.logError("[TransferLink] (initTargetFeedbackThread-run) failed to parse target device response: " + ex);
                            // targetFeedbackThread stays non-null, so no new feedback thread is
                            // started until joinFeedbackThread resets it.
                            targetFeedbackThreadKeepRunning = false;
                        }
                    }
                }
            });
            LogUtil.logError("[TransferLink] (initTargetFeedbackThread) starting feedback thread");
            // Set before start so the new thread does not see false and exit at once.
            targetFeedbackThreadKeepRunning = true;
            targetFeedbackThread.start();
        }
    }

    /**
     * A "noMoreItems" reply means the target has everything, so the source closes its side.
     */
    private void handleNoMoreItemsSource() {
        closeLink();
    }

    /**
     * Creates the map on first use; the server loop calls this for every content frame before
     * handleFirstChunk writes to the map.
     */
    private TransferHandler getReceivingItemHandler(String uuid) {
        if (receivingItemsMap == null) {
            receivingItemsMap = new ConcurrentHashMap<>();

        }
        return receivingItemsMap.get(uuid);
    }

    /**
     * True only when the handler reads from the socket, has write permission and opened its output
     * stream; a null handler, a handler that does not read from the socket, or an exception all
     * give false, which handleFirstChunk reports as MissingPermission.
     */
    private boolean prepareReceivedItem(TransferHandler handler) {
        try {
            if (handler != null && handler.shouldReadFromSocket()) {
                if (!handler.hasWritePermission(mContext)) {
                    LogUtil.logError("[TransferLink] (prepareReceivedItem) missing permission for received item");
                    return false;
                } else {
                    String path = handler.getFilePath();
                    return handler.prepareFileOutputStream(path);
                }
            }
        } catch (Exception e) {
            LogUtil.logError("[TransferLink] (prepareReceivedItem) Exception: " + e);
        }
        return false;
    }

    /**
     * Only a B chunk creates a handler. JSON types get an array handler built from the first
     * payload; other items have their JSON parsed, a matching handler found and the output stream
     * prepared. Any other chunk letter returns GeneralError.
     */
    private TransferableContentItemStatus handleFirstChunk(String uuid, int contentType, String item, boolean isJsonData, String chunkNumber) {
        /**
         * B - start of item from source device
         */
        TransferableContentItemStatus status = TransferableContentItemStatus.GeneralError;
        if (ChunkIndicator.B.toString().equals(chunkNumber)) {
            if (isJsonData) {
                try {
                    // A parse or lookup failure in this block gives GeneralError, not
                    // MissingPermission.
                    TransferHandler handler = TransferHandlerUtils.getMatchingHandlerForArray(Transfer.SupportedTypes.values()[contentType], item);
                    receivingItemsMap.put(uuid, handler);
                    status = TransferableContentItemStatus.Ok;
                } catch (Exception e) {
                    LogUtil.logError("[TransferLink] (handleFirstChunk) Exception Failed to convert accepted byte array to JSONArray: " + item);
                    status = TransferableContentItemStatus.GeneralError;
                }

            } else {
                try {
                    JSONObject contentItem = new JSONObject(item);
                    TransferHandler handler = TransferHandlerUtils.getMatchingHandler(mContext, contentItem, false);
                    boolean isReady = prepareReceivedItem(handler);

                    // The handler is stored only when the output stream is ready, so a failed item
                    // leaves no entry behind.
                    if (!isReady) {
                        status = TransferableContentItemStatus.MissingPermission;
                    } else {
                        receivingItemsMap.put(uuid, handler);
                        LogUtil.logError("[TransferLink] (handleFirstChunk) ITEM Accepted: " + contentItem);
                        // The item's own status is only logged; the item is accepted either way.
                        int itemStatus = contentItem.optInt("status", TransferableContentItemStatus.GeneralError.ordinal());
                        if (itemStatus == TransferableContentItemStatus.GeneralError.ordinal()) {
                            LogUtil.logError("[TransferLink] (handleFirstChunk) Current accepted item has status ERROR: " + item);
                        }
                        status = TransferableContentItemStatus.Ok;
                    }
                } catch (Exception e) {
                    LogUtil.logError("[TransferLink] (handleFirstChunk) Exception Failed to handle first chunk: " + item);
                    status = TransferableContentItemStatus.GeneralError;
                }
            }
        }

        return status;
    }

    /**
     * For JSON arrays, D chunks are appended as text and every chunk reports Ok. For files, D and
     * L chunks write the raw frame through the handler, and E closes the stream or sets the
     * wallpaper, then emits itemsArrived. Without an open stream or file path, or for any other
     * letter, the result stays GeneralError.
     */
    private TransferableContentItemStatus handleReceivedItem(TransferHandler itemHandler, String chunkIndicator, byte[] messageObjects, int itemType, String item, Promise linkEventsEmitter) {

        TransferableContentItemStatus chunkSavingStatus = TransferableContentItemStatus.GeneralError;
        try {
            if (itemHandler instanceof JSONArrayHandler) {
                JSONArrayHandler jsonArrayHandler = (JSONArrayHandler) itemHandler;
                if (ChunkIndicator.D.toString().equals(chunkIndicator)) {
                    jsonArrayHandler.addChunck(item);
                }
                chunkSavingStatus = TransferableContentItemStatus.Ok;
            } else {
                String filePath = itemHandler.getFilePath();
                boolean canWriteToOutStream = filePath != null && itemHandler.getDataOutputStream() != null;

                if (canWriteToOutStream && (ChunkIndicator.D.toString().equals(chunkIndicator) || ChunkIndicator.L.toString().equals(chunkIndicator))) {
                    // The whole frame, header included, goes to the handler.
                    chunkSavingStatus = itemHandler.writeChunksFromSocket(mContext, messageObjects);
                } else if (canWriteToOutStream && ChunkIndicator.E.toString().equals(chunkIndicator)) {

                    if (itemHandler instanceof WallpaperHandler) {
                        WallpaperHandler wallpaperHandler = (WallpaperHandler) itemHandler;
                        // The stream is closed first so the file is complete before setWallpaper
                        // reads it.
                        itemHandler.getDataOutputStream().close();
                        chunkSavingStatus = wallpaperHandler.setWallpaper(mContext, filePath);
                        LogUtil.logError("[TransferLink] (handleReceivedItem) WallpaperHandler is setting... status: " + chunkSavingStatus);
                    } else {
                        // Passes the expected size along with the path when finishing the file.
                        chunkSavingStatus = itemHandler.closeOutputStream(mContext, itemHandler.getSize(), filePath);
                        LogUtil.logError("[TransferLink] (handleReceivedItem) file is saving... status: " + chunkSavingStatus);
                        if (refreshGalleryForEach == true) {
                            TransferHandlerUtils.refreshGallery(mContext, filePath);
                        }
                    }
                    // Emitted after the E chunk, whether the save succeeded or not.
                    emitItemArrivedEvent(itemHandler.getItemJsonObject(), chunkSavingStatus, itemType, linkEventsEmitter);
                }

            }

        } catch (Exception e) {
            LogUtil.logError("[TransferLink] (handleReceivedItem) Exception: " + e);
            chunkSavingStatus = TransferableContentItemStatus.GeneralError;
        }
        return chunkSavingStatus;
    }

    /**
     * Sends the array's JSON text in frames of up to 65536 bytes, each starting with type digit,
     * chunk letter and the first item's uuid: B first, then D, then a header-only E. e.g. a
     * 36-char uuid makes a 38-byte header, so a 100000-byte array goes as B(65498), D(34502), E.
     */
    private Promise sendArrayToTarget(JSONArray array, Transfer.SupportedTypes type, ZMQ.Socket targetSocket) {

        Promise promise = new Promise();

        // list of uuids sent to target correspond to JSON array items uuids
        ArrayList<String> itemsCopy = new ArrayList<String>();

        try {
            // Collected first so the failure path can still report every uuid.
            JSONArrayHandler.getUUIDsFromArray(array, itemsCopy);
            if (type == Transfer.SupportedTypes.Contacts) {
                // Contact arrays get extra fields added in place before they are serialized.
                ContactHandler.AddContactsFields(mContext, array);
            }
            byte[] fullContent = array.toString().getBytes();
            int remaining = fullContent.length;
            LogUtil.logError("[TransferLink] (sendArrayToTarget) ARRAY " + array.length() + ": items to send: " + array);

            // An empty array throws here, so the promise fails with an empty uuid list.
            String itemUuid = array.getJSONObject(0).getString("uuid");
            // "X" only holds offset 1, which each frame overwrites with its chunk letter.
            byte[] header = (Integer.toHexString(type.ordinal()) + "X" + itemUuid).getBytes(ZMQ.CHARSET);
            int startIndex = header.length;
            // One buffer is reused: the header stays at the front and only the letter and the
            // payload change per frame.
            byte[] out = new byte[65536];
            System.arraycopy(header, 0, out, 0, startIndex);

            byte[] chunkIndicator;
            boolean first = true;
            // A cancel stops further data frames, but the E frame below is still sent.
            while (remaining > 0 && !TransferHandler.transferCanceled) {

                if (first) {
                    chunkIndicator = ChunkIndicator.B.toString().getBytes();
                } else {
                    chunkIndicator = ChunkIndicator.D.toString().getBytes();
                }
                System.arraycopy(chunkIndicator, 0, out, 1, 1);
                char chunkLetter = (char) chunkIndicator[0];
                type.ordinal();

                // Payload per frame is the buffer size minus the header, capped at the bytes still
                // left.
                int toWrite = Math.min(remaining, 65536 - startIndex);
                System.arraycopy(fullContent, fullContent.length - remaining, out, startIndex, toWrite );
                remaining -= toWrite;
                LogUtil.logDebugAlt("[TransferHandler] (sendArrayToTarget)  sending via socket length:" + toWrite + startIndex);
                // Only the bytes filled this round are sent, so the last, shorter frame carries no
                // leftover data.
                boolean sent = targetSocket.send(out, 0, toWrite + startIndex, 0);
                if (!sent){
                    LogUtil.logError("[TransferHandler] (sendArrayToTarget) sent failed");
                }
                first = false;
            }
            chunkIndicator = ChunkIndicator.E.toString().getBytes();
            System.arraycopy(chunkIndicator, 0, out, 1, 1);
            char chunkLetter = (char) chunkIndicator[0];
            type.ordinal();
            // The E frame carries the header only.
            boolean sent = targetSocket.send(out, 0, startIndex, 0);
            if (!sent){
                LogUtil.logError("[TransferHandler] (sendArrayToTarget) sent failed");
            }
            // Settled after all sends; a failed send is logged but still ends in success.
            promise.succeed(itemsCopy);
        } catch (Exception e) {
            // have to add times out implementation
            promise.fail(itemsCopy);
            LogUtil.logError("[TransferLink] (sendArrayToTarget) Exception: " + e);
        }

        return promise;
    }

    /**
     * Sends a B frame carrying the item JSON, then either streams the file through the handler and
     * closes with E when it is done, or, for items without file data, sends E right away. The
     * promise carries the one-uuid list; with no matching handler nothing is sent.
     */
    private Promise sendItemToTarget(final JSONObject contentItem, ZMQ.Socket targetSocket) {
        Promise promise = new Promise();

        final ArrayList<String> itemsCopy = new ArrayList<String>();
        try {
            final String uuid = contentItem.optString("uuid");
            itemsCopy.add(uuid);
            LogUtil.logError("[TransferLink] (SendItemToTarget) ITEM to send: " + contentItem);
            final TransferHandler handler;
            final int contentType = contentItem.getInt("type");
            String typeHex = Integer.toHexString(contentType);
            // The B frame carries the full item JSON, which the target parses in handleFirstChunk.
            byte[] header = TransferHandlerUtils.getCombinedByteArray(typeHex, uuid, ChunkIndicator.B.toString(), contentItem.toString());
            // The true flag asks for the handler in sending mode.
            handler = TransferHandlerUtils.getMatchingHandler(mContext, contentItem, true);

            if (handler != null) {
                if (handler.shouldWriteToSocket()) {
                    String path = handler.getFilePath();
                    FileInputStream is = handler.getReadStream(path);
                    long size = handler.getSize();
                    // B goes out before the stream so the target has a handler ready for the data
                    // chunks.
                    boolean sent = targetSocket.send(header, 0);
                    if (!sent){
                        LogUtil.logError("[TransferHandler] (writeStreamToSocket) send B failed!");
                    }
                    // Data chunk framing is done inside the handler's writeStreamToSocket.
                    handler.writeStreamToSocket(is, size, contentType, uuid, targetSocket, new TransferHandler.EventCallback() {
                        @Override
                        public void onError(String errorMessage) {
                            LogUtil.logError("[TransferLink] (SendItemToTarget) onError: " + errorMessage);
                            promise.fail(itemsCopy);
                        }

                        @Override
                        public void onDone(TransferableContentItemStatus status) {
                            String[] result = writeLastChunk(contentType, uuid, targetSocket);
                            LogUtil.logError("[TransferLink] (SendItemToTarget) onDone chunkIndicator: " + result[2]);
                            // writeLastChunk always returns "E" in the third slot, so every onDone
                            // resolves the promise.
                            if (result[2].equals(ChunkIndicator.E.toString())) {
                                promise.succeed(itemsCopy);
                            }
                        }

                        @Override
                        public void onChunkAvailable(byte[] buffer, int length) {

                        }
                    });
                } else {
                    byte[] writeHeader = header;
                    LogUtil.logError("[TransferHandler] (writeStreamToSocket) sending B");
                    boolean sent = targetSocket.send(writeHeader, 0);
                    if (!sent){
                        LogUtil.logError("[TransferHandler] (writeStreamToSocket) send B failed!");
                    }

                    // result[1] is "1" when the E frame could not be sent.
                    String[] result = writeLastChunk(contentType, uuid, targetSocket);
                    boolean hasErrors = Integer.parseInt(result[1]) != 0;
                    // When the E frame failed the promise resolves with the uuid list; otherwise
                    // it resolves with null.
                    if (hasErrors) {
                        promise.succeed(itemsCopy);
                    } else {
                        promise.succeed(null);
                    }
                }
            }

        } catch (Exception e) {
            LogUtil.logError("[TransferLink] (handleSentItem) Exception: " + e);
            promise.fail(itemsCopy);
        }

        return promise;
    }

    private String getAddress(boolean isServer, String address, int port) {
        return isServer ? "tcp://*:" + port : "tcp://" + address + ":" + port;
    }

    /**
     * Source-side socket lookup: the out PUSH socket uses the target's port and the in PULL socket
     * port+1, the mirror of the target's pair. A WiFi Direct group owner binds, everything else
     * connects, and LAN/hotspot sockets get a fresh CURVE client key pair plus the target's public
     * key. Sockets are cached by address.
     */
    private ZMQ.Socket getSocket(ZContext zContext, TransferLinkDetails linkDetails, boolean isOut) {


        // init sockets
        int offset = isOut ? 0 : 1;
        // e.g. details.port 4517 gives out 4517 and in 4518, matching the target's PULL and PUSH
        // sockets.
        int port = linkDetails.port + offset;
        boolean isGroupOwner = WiFiDirect.getInstance(mContext).isGroupOwner();
        boolean isWifiDirect = linkDetails.type == Transfer.LinkConnectionType.WifiDirect;
        // Binding only applies to a WiFi Direct group owner; LAN and hotspot sources always
        // connect.
        boolean isServer = isGroupOwner && isWifiDirect;
        String addr = getAddress(isServer, linkDetails.address, port);
        ZMQ.Socket socket;
        // Cached sockets keep their first configuration, so the key pair is generated once per
        // address.
        if (sockets.containsKey(addr)) {
            socket = sockets.get(addr);
        } else {

            socket = zContext.createSocket(isOut ? SocketType.PUSH : SocketType.PULL);

            boolean result = false;
            if (isWifiDirect) {
                if (isServer) {
                    result = socket.bind(addr);
                } else {
                    result = socket.connect(addr);
                }
            } else {
                if (mServerPublicKey != null) {
                    // The client key pair is new for each socket; only the target's public key is
                    // shared.
                    ZMQ.Curve.KeyPair encKeys = Transfer.internalGenerateEncKeys();
                    socket.setCurvePublicKey(encKeys.publicKey.getBytes(StandardCharsets.UTF_8));
                    socket.setCurveSecretKey(encKeys.secretKey.getBytes(StandardCharsets.UTF_8));
                    socket.setCurveServerKey(mServerPublicKey.getBytes(StandardCharsets.UTF_8));
                }

                result = socket.connect(addr);
            }

            // Only PULL sockets get a receive timeout, so the feedback loop can recheck its flag.
            if (!isOut) {
                socket.setReceiveTimeOut(LINK_SERVER_RECV_TIMEOUT);
            }

            LogUtil.logWarn("[TransferLink] Source device getSocket port:" + port + " bPush:" + isOut + " wifiDirect:" + isWifiDirect + " isServer:" + isGroupOwner + " addr:" + addr + " connected:" + result);
            // Stored under its address so closeSockets can close it at teardown.
            sockets.put(addr, socket);
        }
        return socket;
    }
}
