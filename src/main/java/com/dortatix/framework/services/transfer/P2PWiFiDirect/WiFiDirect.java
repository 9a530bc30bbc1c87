package com.dortatix.framework.services.transfer.P2PWiFiDirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Build;
import android.os.Looper;

import app.bridge.Promise;
import app.logging.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wi-Fi Direct over WifiP2pManager: a DNS-SD service that names this device, discovery of the
 * other device's service, connecting to it, and the group both end up in. Once a group is formed,
 * the promise waiting for details gets {"name":"startLinkServerOverWifiDirect","data":<group owner
 * address>}, which starts the link server over Wi-Fi Direct.
 */
public class WiFiDirect {
    public static final String SERVICE_TYPE = "_transfer._tcp";
    public static final long DISCOVERY_INTERVAL = 10 * 1000;
    public static WiFiDirect instance;
    public final Context mContext;
    public WifiP2pManager manager;
    public WifiP2pManager.Channel channel;
    public WifiP2pInfo connectionInfo;
    public Promise detailsPromise;
    public Promise networkStateListener;
    public final Map<String, WifiP2pDevice> services = new ConcurrentHashMap<>();
    public volatile Thread discoveryThread;
    public BroadcastReceiver connectionReceiver;

    private WiFiDirect(Context context) {
        mContext = context;
    }

    public static synchronized WiFiDirect getInstance(Context context) {
        if (instance == null) {
            instance = new WiFiDirect(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isInitialized() {
        return channel != null;
    }

    /**
     * Succeeds with whether Wi-Fi (which Wi-Fi Direct runs on) is on; fails "notSupported" without
     * Wi-Fi Direct.
     */
    public synchronized void init(Promise promise) {
        if (channel == null) {
            manager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
            if (manager != null) {
                channel = manager.initialize(mContext, Looper.getMainLooper(), null);
                connectionReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        manager.requestConnectionInfo(channel, WiFiDirect.this::onConnectionInfo);
                    }
                };
                IntentFilter filter = new IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    mContext.registerReceiver(connectionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    mContext.registerReceiver(connectionReceiver, filter);
                }
            }
        }
        if (promise != null) {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if (channel == null) {
                promise.fail("notSupported");
            } else {
                promise.succeed(wifiManager != null && wifiManager.isWifiEnabled());
            }
        }
    }

    public synchronized void clean() {
        stopServiceDiscoveryThread();
        if (connectionReceiver != null) {
            mContext.unregisterReceiver(connectionReceiver);
            connectionReceiver = null;
        }
        if (channel != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            channel.close();
        }
        channel = null;
        detailsPromise = null;
        services.clear();
    }

    private WifiP2pManager.ActionListener listener(final Promise promise, final Object result) {
        return new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                if (promise != null) promise.succeed(result);
            }

            @Override
            public void onFailure(int reason) {
                LogUtil.logError("[WiFiDirect] action failed, reason: " + reason);
                if (promise != null) promise.fail(reason);
            }
        };
    }

    /**
     * Replaces this device's local services with one named serviceName.
     */
    public void createService(final String serviceName, final Promise promise) {
        init(null);
        final WifiP2pDnsSdServiceInfo serviceInfo = WifiP2pDnsSdServiceInfo.newInstance(serviceName, SERVICE_TYPE, new HashMap<String, String>());
        manager.clearLocalServices(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                manager.addLocalService(channel, serviceInfo, listener(promise, serviceName));
            }

            @Override
            public void onFailure(int reason) {
                promise.fail(reason);
            }
        });
    }

    public void removeServices(Promise promise) {
        init(null);
        manager.clearLocalServices(channel, listener(promise, null));
    }

    /**
     * Keeps discovering services (the system stops a discovery after a while) and remembers the
     * device behind each service name found.
     */
    public synchronized void startDiscoverServiceThread() {
        if (discoveryThread != null || channel == null) {
            return;
        }
        manager.setDnsSdResponseListeners(channel, new WifiP2pManager.DnsSdServiceResponseListener() {
            @Override
            public void onDnsSdServiceAvailable(String instanceName, String registrationType, WifiP2pDevice device) {
                LogUtil.logDebugAlt("[WiFiDirect] service found: " + instanceName);
                services.put(instanceName, device);
            }
        }, null);
        discoveryThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (discoveryThread == Thread.currentThread()) {
                    manager.clearServiceRequests(channel, null);
                    manager.addServiceRequest(channel, WifiP2pDnsSdServiceRequest.newInstance(), null);
                    manager.discoverServices(channel, null);
                    try {
                        Thread.sleep(DISCOVERY_INTERVAL);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        });
        discoveryThread.start();
    }

    public synchronized void stopServiceDiscoveryThread() {
        Thread thread = discoveryThread;
        discoveryThread = null;
        if (thread != null) {
            thread.interrupt();
            manager.clearServiceRequests(channel, null);
        }
    }

    /**
     * Connects to the device that offers serviceName. The promise gets the details event once the
     * group is formed.
     */
    public void connectToPeer(String serviceName, final Promise promise) {
        init(null);
        WifiP2pDevice device = services.get(serviceName);
        if (device == null) {
            promise.fail("peerNotFound");
            return;
        }
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;
        detailsPromise = promise;
        manager.connect(channel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                manager.requestConnectionInfo(channel, WiFiDirect.this::onConnectionInfo);
            }

            @Override
            public void onFailure(int reason) {
                detailsPromise = null;
                promise.fail(reason);
            }
        });
    }

    private void onConnectionInfo(WifiP2pInfo info) {
        connectionInfo = info;
        boolean connected = info != null && info.groupFormed && info.groupOwnerAddress != null;
        if (networkStateListener != null) {
            networkStateListener.emitEvent("networkStateChanged", connected);
        }
        Promise promise = detailsPromise;
        if (connected && promise != null) {
            detailsPromise = null;
            promise.emitEvent("startLinkServerOverWifiDirect", info.groupOwnerAddress.getHostAddress());
        }
    }

    /**
     * Succeeds with whether a group is formed.
     */
    public void requestConnectionInfo(final Promise promise) {
        init(null);
        manager.requestConnectionInfo(channel, new WifiP2pManager.ConnectionInfoListener() {
            @Override
            public void onConnectionInfoAvailable(WifiP2pInfo info) {
                onConnectionInfo(info);
                promise.succeed(info != null && info.groupFormed);
            }
        });
    }

    /**
     * Succeeds with the group's network name (SSID), fails when there is no group.
     */
    public void requestGroupInfo(final Promise promise) {
        init(null);
        manager.requestGroupInfo(channel, group -> {
            if (group != null) {
                promise.succeed(group.getNetworkName());
            } else {
                promise.fail("noGroup");
            }
        });
    }

    /**
     * The promise gets the details event now if a group is formed, else when one forms.
     */
    public void getWifiDirectDetails(Promise promise) {
        init(null);
        detailsPromise = promise;
        manager.requestConnectionInfo(channel, this::onConnectionInfo);
    }

    public void createWifiGroup(Promise promise) {
        init(null);
        manager.createGroup(channel, listener(promise, true));
    }

    public void removeGroup(Promise promise) {
        init(null);
        manager.removeGroup(channel, listener(promise, false));
    }

    public boolean isGroupOwner() {
        WifiP2pInfo info = connectionInfo;
        return info != null && info.groupFormed && info.isGroupOwner;
    }

    public void setNetworkStateListener(Promise promise) {
        init(null);
        networkStateListener = promise;
    }
}
