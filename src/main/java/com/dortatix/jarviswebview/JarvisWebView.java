/*
 * A WebView subclass that tracks whether a framework has loaded, either through a local
 * "frameworkLoaded" broadcast or through the host service's started flag checked at construction.
 * It also holds state that other code sets and reads, such as a flow input, an error promise and a
 * fullscreen remount flag. Its timer pause and resume calls are overridden to do nothing, and a
 * static helper opens the phone dialer.
 */
package com.dortatix.jarviswebview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dortatix.frameworkhost.FrameworkHostService;

import app.bridge.Promise;
import app.task.WebViewTransport;
import app.task.PendingAction;

import org.json.JSONObject;

public class JarvisWebView extends WebView {
    public boolean remountViewAfterExitFullscreen = true;
    public Context context;

    public BroadcastReceiver frameworkLoadReceiver;

    public PendingAction  pageLoadListener;

    public PendingAction clientCallback;

    public Runnable pendingRunnable;

    public app.task.WebViewTransport jsInterface;

    public JSONObject flowInput;

    public boolean frameworkLoaded = false;
    public boolean timersPaused = false;


    public boolean backKeyPressed = false;


    public JarvisWebView(Context context , AttributeSet attrs){
        super(context, attrs);

        this.context = context;

        // The receiver only ever sets the flag to true; nothing in this class sets it back to
        // false.
        this.frameworkLoadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                frameworkLoaded = true;
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("frameworkLoaded");
        // Registered with the app-local broadcast manager, so only broadcasts sent through
        // LocalBroadcastManager within this process reach it.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(frameworkLoadReceiver, filter);

        pageLoadListener = null;
        pendingRunnable = null;

        flowInput = null;

        // the framework may already be up before this view was created
        if(FrameworkHostService.isStarted.value)
            frameworkLoaded = true;

    }

    public void setWebViewErrorPromise(Promise webViewErrorPromise) {
        this.webViewErrorPromise = webViewErrorPromise;
    }

    public void setFlowInput(JSONObject flowInput){
        this.flowInput = flowInput;
    }

    public void setRemountViewAfterExitFullscreen(boolean remountViewAfterExitFullscreen) {
        this.remountViewAfterExitFullscreen = remountViewAfterExitFullscreen;
    }

    /**
     * Overridden without calling super, so this call does not resume the WebView's JavaScript
     * timers.
     */
    @Override
    public void resumeTimers() {
    }

    /**
     * Also empty, so the timers keep running, and the timersPaused field is left unchanged.
     */
    @Override
    public void pauseTimers() {
    }

    public Promise webViewErrorPromise = null;

    /**
     * The number goes straight to Uri.parse, so it must already be a full URI such as
     * "tel:5551234". FLAG_ACTIVITY_NEW_TASK lets the dialer start from a context that is not an
     * activity.
     */
    public static void dialNumber(JarvisWebView that, Context context, String number){
        Intent call = new Intent(Intent.ACTION_DIAL);
        call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        call.setData(Uri.parse(number));

        context.startActivity(call);
    }

    public app.task.WebViewTransport getJsInterface(){
        return jsInterface;
    }
}
