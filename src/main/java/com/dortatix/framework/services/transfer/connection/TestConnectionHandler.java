package com.dortatix.framework.services.transfer.connection;

import android.content.Context;

import com.dortatix.framework.services.device.helpers.connectivity.ConnectivityInfo;
import com.dortatix.framework.services.transfer.Transfer;
import com.dortatix.framework.services.transfer.TransferLink;
import com.dortatix.framework.services.transfer.TransferLinkDetails;
import com.dortatix.framework.services.transfer.handlers.TransferHandlerUtils;

import app.bridge.Promise;
import app.logging.LogUtil;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

import org.json.JSONObject;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * Tests a link before a transfer, over the sockets and wire format of TransferLink: the target
 * binds PULL on P and PUSH on P+1 as a CURVE server and waits for one Control "ping", the source
 * connects to both, sends the ping and waits for the "pong" feedback. A source can so also test
 * against an open link server.
 */
public class TestConnectionHandler {
    public static final String PING_UUID = "00000000-0000-0000-0000-000000000000";
    public static final int TARGET_WAIT_TIMEOUT = 60 * 1000;
    private static TestConnectionHandler instance;
    public final Context mContext;

    private TestConnectionHandler(Context context) {
        mContext = context;
    }

    public static synchronized TestConnectionHandler getInstance(Context context) {
        if (instance == null) {
            instance = new TestConnectionHandler(context);
        }
        return instance;
    }

    /**
     * Emits "ready" with the link details to hand to the source, then succeeds with true once a
     * ping was answered, or fails "timeout".
     */
    public Promise testConnectionAsTarget() {
        final Promise promise = new Promise();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (ZContext context = new ZContext()) {
                    context.setLinger(TransferLink.LINK_SERVER_RECV_TIMEOUT);
                    ZMQ.Curve.KeyPair keys = Transfer.internalGenerateEncKeys();
                    ZMQ.Socket in = context.createSocket(SocketType.PULL);
                    ZMQ.Socket out = context.createSocket(SocketType.PUSH);
                    for (ZMQ.Socket socket : new ZMQ.Socket[]{in, out}) {
                        socket.setCurveServer(true);
                        socket.setCurvePublicKey(keys.publicKey.getBytes(ZMQ.CHARSET));
                        socket.setCurveSecretKey(keys.secretKey.getBytes(ZMQ.CHARSET));
                    }
                    int port = TransferLink.TARGET_LAN_IN_SOCKET + new Random().nextInt(1000);
                    in.bind("tcp://*:" + port);
                    out.bind("tcp://*:" + (port + 1));
                    in.setReceiveTimeOut(TARGET_WAIT_TIMEOUT);
                    out.setSendTimeOut(TransferLink.LINK_SERVER_RECV_TIMEOUT);

                    byte[] address = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ConnectivityInfo.getWifiInfo(mContext).getIpAddress()).array();
                    promise.emitEvent("ready", new TransferLinkDetails(Transfer.LinkConnectionType.LAN,
                            InetAddress.getByAddress(address).getHostAddress(), port, null, null, null, keys.publicKey).toJSONObject());

                    byte[] frame = in.recv(0);
                    String ping = frame != null ? new String(frame, ZMQ.CHARSET) : "";
                    if (ping.endsWith("ping") && out.send((TransferLink.FeedbackMessageType.ControlFeedback.ordinal()
                            + new JSONObject().put("name", "pong").put("data", ping.substring(2, 38)).toString()).getBytes(ZMQ.CHARSET))) {
                        promise.succeed(true);
                    } else {
                        promise.fail("timeout");
                    }
                } catch (Exception e) {
                    LogUtil.logError("[TestConnectionHandler] (testConnectionAsTarget) Exception: " + e);
                    promise.fail("error");
                }
            }
        }).start();
        return promise;
    }

    /**
     * Succeeds with true when the target at linkDetails answered the ping, else fails "timeout".
     */
    public Promise testConnectionAsSource(JSONObject linkDetails) {
        final Promise promise = new Promise();
        final TransferLinkDetails details = new TransferLinkDetails(linkDetails);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (ZContext context = new ZContext()) {
                    ZMQ.Socket out = context.createSocket(SocketType.PUSH);
                    ZMQ.Socket in = context.createSocket(SocketType.PULL);
                    for (ZMQ.Socket socket : new ZMQ.Socket[]{out, in}) {
                        if (details.serverPublicKey != null) {
                            ZMQ.Curve.KeyPair keys = Transfer.internalGenerateEncKeys();
                            socket.setCurvePublicKey(keys.publicKey.getBytes(ZMQ.CHARSET));
                            socket.setCurveSecretKey(keys.secretKey.getBytes(ZMQ.CHARSET));
                            socket.setCurveServerKey(details.serverPublicKey.getBytes(ZMQ.CHARSET));
                        }
                    }
                    out.connect("tcp://" + details.address + ":" + details.port);
                    in.connect("tcp://" + details.address + ":" + (details.port + 1));
                    in.setReceiveTimeOut(TransferLink.LINK_SERVER_RECV_TIMEOUT);
                    out.setSendTimeOut(TransferLink.LINK_SERVER_RECV_TIMEOUT);

                    out.send(TransferHandlerUtils.getCombinedByteArray(Integer.toHexString(Transfer.SupportedTypes.Control.ordinal()),
                            PING_UUID, TransferLink.ChunkIndicator.B.toString(), "ping"), 0);
                    byte[] reply = in.recv(0);
                    String feedback = reply != null ? new String(reply, ZMQ.CHARSET) : "";
                    if (feedback.startsWith(String.valueOf(TransferLink.FeedbackMessageType.ControlFeedback.ordinal()))
                            && "pong".equals(new JSONObject(feedback.substring(1)).optString("name"))) {
                        promise.succeed(true);
                    } else {
                        promise.fail("timeout");
                    }
                } catch (Exception e) {
                    LogUtil.logError("[TestConnectionHandler] (testConnectionAsSource) Exception: " + e);
                    promise.fail("error");
                }
            }
        }).start();
        return promise;
    }
}
