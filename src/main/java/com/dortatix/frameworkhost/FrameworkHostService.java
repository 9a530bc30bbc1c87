package com.dortatix.frameworkhost;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.IBinder;

import com.dortatix.framework.kernel.Kernel;

import app.bridge.Holder;
import app.bridge.Promise;
import app.logging.LogUtil;

/**
 * Hosts the framework kernel: started by AppActivity, it initializes the Kernel (installation, then
 * every service) and settles initPromise once the framework runs.
 */
public class FrameworkHostService extends Service {

    public static final Holder<Boolean> isStarted = new Holder<>(false);
    public static final Promise initPromise = new Promise();
    public static Activity currentActivity;
    public static String statusText;
    public static Promise kernelConfig;
    public static BroadcastReceiver broadcastReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Kernel.initialize(getApplicationContext(), kernelConfig).onSuccess(new Promise.Callback() {
            @Override
            public void onTrigger(Object result) {
                isStarted.value = true;
                LogUtil.logDebug("framework started");
                initPromise.succeed(null);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
