package com.dortatix.framework.services.auth;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.configuration.Configuration;

import app.bridge.Promise;
import app.logging.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands out the bearer token that Configuration sync and Logging upload send to their servers.
 * The token is the "token" entry of the configuration store "services_auth" (shipped in
 * assets/configuration, rewritten by a sync that returns that domain). The timer task refreshes
 * it by syncing that store while the app is in the foreground.
 */
public class Auth extends Service {

    public final String AUTH_SERVICE_STORE_NAME = "services_auth";
    public final String AUTH_TOKEN_KEY = "token";

    public Timer mTimer;
    public TimerTask mTimerTask;
    public long mTimerInterval = 3600000L;

    /**
     * Succeeds with {"token": token}; fails when the store holds no token.
     */
    public Promise getAuthToken() {
        final Promise promise = new Promise();

        Configuration configuration = (Configuration) ServiceManager.getService("configuration");
        if (configuration == null) {
            return Promise.failed("configuration service unavailable");
        }

        configuration.getPreferenceStoreValue(AUTH_SERVICE_STORE_NAME, AUTH_TOKEN_KEY).onSuccess(new Promise.Callback() {
            @Override
            public void onTrigger(Object value) {
                String token = value instanceof JSONObject ? ((JSONObject) value).optString("value") : "";
                if (token.isEmpty()) {
                    promise.fail("no token");
                    return;
                }
                try {
                    promise.succeed(new JSONObject().put("token", token));
                } catch (JSONException e) {
                    promise.fail(null);
                }
            }
        });

        return promise;
    }

    public void initTimerTask() {
        cancelTimerTask();
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                Configuration configuration = (Configuration) ServiceManager.getService("configuration");
                if (configuration != null) {
                    configuration.sync(AUTH_SERVICE_STORE_NAME);
                }
            }
        };
        mTimer.scheduleAtFixedRate(mTimerTask, mTimerInterval, mTimerInterval);
    }

    public void cancelTimerTask() {
        LogUtil.logDebugAlt("[Auth] (cancelTimerTask) Cleaning Timer resources");
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    public boolean isTimerAlive() {
        return mTimer != null && mTimerTask != null;
    }

    @Override
    public void setServiceName() {
        mServiceName = "auth";
    }

    @Override
    public void setServiceMethodsMap() {
        mServiceMethodsMap.put(IPC.protocol.request.GET_AUTH_TOKEN, "getAuthToken");
        mNativeMethodParamNames.put("getAuthToken", new String[]{});
        mNativeMethodParamTypes.put("getAuthToken", new Class[]{});
    }
}
