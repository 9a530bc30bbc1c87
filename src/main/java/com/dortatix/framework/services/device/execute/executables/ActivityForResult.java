package com.dortatix.framework.services.device.execute.executables;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.display.Display;

import app.logging.LogUtil;
import com.dortatix.diagnostics.R;
import app.bridge.Promise;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trampoline activity: it launches the wrapped intent for a result, hands the outcome to the
 * callback stored in mContextMap under its context number, and then finishes.
 */
public class ActivityForResult extends Activity {
    /* Sending to know if to cancel the ActivityForResult */
    public static final String              ACTION_CANCEL_ACTIVITY          = "ActivityForResult.action.cancel";

    /* The requestCode of the activity we want to use with onActivityResult */
    public static final String              EXTRA_REQUEST_CODE              = "ActivityForResult.extra.requestCode";

    /* The intent containing the data for starting the activity to be called back */
    public static final String              EXTRA_INTENT                    = "ActivityForResult.extra.intent";
    public static final String              EXTRA_OPTIONS                   = "ActivityForResult.extra.options";

    /* Error code se we can give someone an onActivityResult with this error code/status code if activity not found */
    public static final int                 ACTIVITY_NOT_FOUND              = -2;

    /* This is an abstract class for the runnable to run the onActivityResult */
    public static abstract class            ActivityResultRunnable {
        /**
         * The first argument receives the result code, not the request code, because
         * onActivityResult passes nResultCode here.
         */
        public abstract void run(int nReqeustCode, Intent idIntent);
    }

    /* HashMap containing the mapping between 'ActivityContext' to 'ActivityResultRunnable' */
    public static HashMap<Integer, ActivityResultRunnable>  mContextMap  = new HashMap<Integer, ActivityResultRunnable>();
    /**
     * Incremented before each use, so the first context number handed out is 1. Cancel receivers
     * ignore 0 and below.
     */
    public static int                                       globalContext = 0;
    public               int                                mContext = 0;
    public               Promise                            mAppStateListener = null;
    public               String                             mAppState = "";

    /* Public static functions for cancelling, startActivityForResult and checking if callback was found to make sure your app is not a f*in potato. */
    public static void cancel(Context ctxContext, int nContext) {
        Intent idCancelIntent = new Intent(ACTION_CANCEL_ACTIVITY);
        idCancelIntent.putExtra(EXTRA_REQUEST_CODE, nContext);
        LocalBroadcastManager.getInstance(ctxContext).sendBroadcast(idCancelIntent);
    }

    /**
     * Follows the app's foreground state through the display service so onActivityResult can hold
     * back delivery until the app is resumed. Without that service, mAppStateListener stays null
     * and results are delivered at once.
     */
    private void initAppLifecycleListener() {
        Display dpLogDisplay = (Display)ServiceManager.getService("display");
        if (dpLogDisplay != null) {
            Promise listener = dpLogDisplay.listenToAppActivity();
            listener.onEvent(new Promise.Callback() {
                @Override
                public void onTrigger(Object obj) {
                    JSONObject jsAppState = (JSONObject) obj;
                    mAppState = jsAppState.optString("name", "");
                }
            });
            mAppStateListener = listener;
        }
    }

    /**
     * True when at least one activity matches the intent with MATCH_DEFAULT_ONLY.
     */
    private boolean isActivityExists(Intent intent) {
        PackageManager pkManager = this.getPackageManager();
        List<ResolveInfo> list = pkManager.queryIntentActivities(intent,  PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * A null intent gives false instead of being resolved.
     */
    public static boolean isIntentWorks(Context context, Intent intent) {
        if (intent == null) {
            return false;
        }

        ResolveInfo ri = context.getPackageManager().resolveActivity(intent, 0);
        return (ri != null);
    }

    private boolean isUserReturnedToApp() {
        switch (mAppState) {
            case "appResumed":
                return true;
        }
        return false;
    }

    /**
     * The context number is used both as the map key and as the request code, so the result maps
     * straight back to arcbCallback. The number is returned for use with cancel.
     */
    public static int startActivityForResult(Context ctxContext, Intent idStartIntent, ActivityResultRunnable arcbCallback) {
        ++globalContext;
        mContextMap.put(globalContext, arcbCallback);

        Intent idActivityResultIntent = new Intent(ctxContext.getApplicationContext(), ActivityForResult.class);
        idActivityResultIntent.putExtra(EXTRA_INTENT, idStartIntent);
        idActivityResultIntent.putExtra(EXTRA_REQUEST_CODE, globalContext);
        idActivityResultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctxContext.startActivity(idActivityResultIntent);

        return globalContext;
    }

    /**
     * The callback is stored under the new context number, which is also sent as the request
     * code that onActivityResult later looks up.
     */
    public static int startActivityForResult(Context ctxContext, Intent idStartIntent, Integer nReqeustCode, ActivityResultRunnable arcbCallback) {
        ++globalContext;
        mContextMap.put(globalContext, arcbCallback);

        Intent idActivityResultIntent = new Intent(ctxContext.getApplicationContext(), ActivityForResult.class);
        idActivityResultIntent.putExtra(EXTRA_INTENT, idStartIntent);
        idActivityResultIntent.putExtra(EXTRA_REQUEST_CODE, globalContext);
        idActivityResultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctxContext.startActivity(idActivityResultIntent);

        return globalContext;
    }

    /* Given the onActivityResult response, check the hashmap for the 'ActivityResultRunnable' - if found run, if not finish. */
    @Override
    public void onActivityResult(int nRequestCode, int nResultCode, Intent data) {
        // While a listener exists and the last state is not "appResumed", the same result is
        // re-delivered from a new thread every 500 ms until the state changes.
        if (mAppStateListener != null && !isUserReturnedToApp()) {
            //if the user returned to the app this method shall be invoked again
            final int requestCode = nRequestCode;
            final int resultCode = nResultCode;
            final Intent finalData = data;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        LogUtil.logError("[ActivityForResult] (onActivityResult) Exception: " + e);
                    }
                    onActivityResult(requestCode, resultCode, finalData);
                }
            }).start();

            return;
        }

        // With no callback (already delivered or never registered), the activity only finishes.
        ActivityResultRunnable   arcbCallback = mContextMap.get(nRequestCode);

        if(arcbCallback == null) {
            finish();
            return;
        }

        // Removed before running, so a repeated delivery for the same code finds nothing and just
        // finishes.
        mContextMap.remove(nRequestCode);

        // Callback exceptions are logged and not rethrown, so finish still runs.
        try {
            arcbCallback.run(nResultCode, data);
        } catch (Exception e) {
            LogUtil.logError("[ActivityForResult] (onActivityResult) Exception: " + e);
        }

        finish(); // getting result from ActivityForResult, no matter what we shall finish the activity
    }

    /* Get the started intent with its request code, start for result and listen to cancellations */
    @Override
    public void onCreate(Bundle idSavedInstance) {
        // If no activity matches the wrapped intent, onActivityResult is called directly with
        // ACTIVITY_NOT_FOUND and null data.
        super.onCreate(idSavedInstance);
        setContentView(R.layout.activity_activity_for_result);
        initAppLifecycleListener(); //setup app lifecycle listener needed when we trying to get back to the app
        Bundle   idExtras = this.getIntent().getExtras();//FIXME OPTIMIZE THE NON NECCESARY EXTRAS
        // The starting intent must carry EXTRA_INTENT, because idIntent is used without a null
        // check.
        Intent   idIntent = idExtras.getParcelable(EXTRA_INTENT);


        // Set IntentFrom and request code from Bundle
        // Register to local broadcast-To cancel ActivityForResult
        mContext = idExtras.getInt(EXTRA_REQUEST_CODE, 0);
        // Copies the context number into the launched intent so the target, such as CaptureQR, can
        // match the same cancel broadcasts.
        idIntent.putExtra(EXTRA_REQUEST_CODE, mContext);
        LocalBroadcastManager.getInstance(this).registerReceiver(mCancelReceiver, new IntentFilter(ACTION_CANCEL_ACTIVITY));

        // On recreation the target activity has already been started
        if (idSavedInstance != null)
            return;

        // Start intent for result, or getResult immediately if not exists
        if(isActivityExists(idIntent))
            startActivityForResult(idIntent, mContext);
        else
            onActivityResult(mContext, ACTIVITY_NOT_FOUND, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCancelReceiver);
        try {
            mAppStateListener.dispatch(new JSONObject().put("name", "stop")); // to stop the listener
        } catch (Exception e) { // also without the display service (no listener)
            LogUtil.logError("[ActivityForResult] (onDestroy) failed to stop app listener: " + e);
        }
    }

    /* Message receiver to cancel the current ActivityForResult */
    public final BroadcastReceiver mCancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxContext, Intent idIntent) {
            Bundle   idCancelExtras = idIntent.getExtras();
            if(idCancelExtras == null)
                return;

            int nRequestCode = idCancelExtras.getInt(EXTRA_REQUEST_CODE, 0);
            // 0 is the default when the extra is missing, so it never matches. The callback still
            // gets its answer (cancelled, no data).
            if(nRequestCode > 0 && nRequestCode == mContext) {
                ActivityResultRunnable arcbCallback = mContextMap.remove(mContext);
                if (arcbCallback != null)
                    arcbCallback.run(RESULT_CANCELED, null);
                finish();
            }
        }
    };
}
