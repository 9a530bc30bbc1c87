/*
 * Handles the browser-side events of a web view: it logs page console output and forwards uncaught
 * reference errors to the view's error promise, grants camera and microphone requests by origin,
 * and runs fullscreen video. When a page enters fullscreen, onShowCustomView records whether the
 * KeepScreenOn activity was running, brings the host activity to the front, adds the player view
 * over the layout and hides the system bars. onHideCustomView undoes the window flags, removes
 * that view and may bring KeepScreenOn back. Both callbacks share customView, customViewCallback
 * and flags on the web view.
 */
package app.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dortatix.framework.services.device.helpers.battery.KeepScreenOn;
import com.dortatix.jarviswebview.JarvisWebView;

import app.logging.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeChromeClient extends WebChromeClient {
    /**
     * Callback from the page's fullscreen request; it is told the view is hidden and then cleared
     * in onHideCustomView, so it fires at most once per show.
     */
    public CustomViewCallback customViewCallback;
    /**
     * Fullscreen view currently added to the layout; null outside fullscreen, set by show and
     * cleared on the UI thread by hide.
     */
    public View customView;
    public final JarvisWebView webView;
    public final Activity activity;
    /**
     * The view that hide detaches and re-adds when the web view asks for a remount after
     * fullscreen.
     */
    public final JarvisWebView parentWebView;

    /**
     * The context argument is not stored; the activity supplies the window and starts intents.
     */
    public BridgeChromeClient(JarvisWebView view, Context _context,Activity activity,JarvisWebView _parentWebView) {
        super();
        this.webView = view;
        this.activity = activity;
        this.parentWebView = _parentWebView;
    }

    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
        // Closing the window runs the view's pageLoadListener, if one is set.
        PendingAction pageLoadListener = this.webView.pageLoadListener;
        if (pageLoadListener != null) {
            pageLoadListener.run();
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            LogUtil.logError("[JarvisWebView] (onConsoleMessage) ERROR: " + consoleMessage.message() + " Line: " + consoleMessage.lineNumber());
            //Get the error message and send it to the promise
            if (this.webView.webViewErrorPromise != null && consoleMessage.message().toLowerCase().contains("Uncaught ReferenceError".toLowerCase())) {
                // Only messages containing Uncaught ReferenceError, compared case-insensitively,
                // are sent, e.g. {"name":"error","value":"Uncaught ReferenceError: x is not
                // defined"}.
                try {
                    this.webView.webViewErrorPromise.broadcast(new JSONObject().put("name", "error").put("value", consoleMessage.message()));
                } catch (JSONException e) {
                    LogUtil.logError("[JarvisWebView] (onConsoleMessage) Failed to send event, Exception is: " + e);
                }
            }
        } else {
            LogUtil.logDebugAlt("[JarvisWebView] (onConsoleMessage) " + consoleMessage.message() + " Line: " + consoleMessage.lineNumber());
        }
        // The super result is returned in every case, so messages at levels other than ERROR are
        // only logged at debug.
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public void onHideCustomView() {
        // Notify and clear the callback before the window and layout are changed.
        if (this.customViewCallback != null){
            this.customViewCallback.onCustomViewHidden();
            this.customViewCallback = null;
        }

        if (this.activity != null){

            //Show system bar again.
            this.activity
                    .getWindow()
                    .clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            //Remove window from notch for Android 9 and up
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                this.activity
                        .getWindow()
                        .getAttributes()
                        .layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            }
        }

        if (this.customView != null){
            // The flag is read now, outside the Runnable, so the UI-thread step uses its value at
            // hide time.
            final boolean remount = this.webView.remountViewAfterExitFullscreen;
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewGroup viewGroup = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
                    // onShowCustomView added the fullscreen view to the first child of the content
                    // frame, so it is removed from that same group.
                    ViewGroup layreal = (ViewGroup) viewGroup.getChildAt(0);
                    if (remount) {
                        // With remount, parentWebView is detached before the custom view is
                        // removed and added back afterwards, so it ends up as the last child of
                        // the group.
                        layreal.removeView(parentWebView);
                    }
                    layreal.removeView(customView);
                    if (remount) {
                        layreal.addView(parentWebView);
                    }
                    customView = null;
                }
            });
        }

        // KeepScreenOn is reordered to the front only when fullscreen started while it was running
        // and timers were paused; clearing timersPaused keeps this from happening on a second
        // hide.
        if (this.webView.timersPaused && this.webView.backKeyPressed) {
            this.webView.timersPaused = false;
            Activity currentActivity = this.activity;
            Intent keepScreenOnActivity = new Intent(currentActivity.getApplicationContext(), KeepScreenOn.class);
            keepScreenOnActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            currentActivity.startActivity(keepScreenOnActivity);
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        try {
            // Recorded before the host activity comes forward, so hide can tell whether
            // KeepScreenOn needs restoring.
            this.webView.backKeyPressed = KeepScreenOn.isKeepScreenOnRunning();
            Activity currentActivity = this.activity;
            // The host activity's own class is started with REORDER_TO_FRONT, which moves an
            // existing instance in the task to the front.
            Class<?> launcherClass = this.activity.getClass();
            Intent mainActivity = new Intent(currentActivity.getApplicationContext(), launcherClass);
            mainActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            currentActivity.startActivity(mainActivity);
            this.webView.timersPaused = true;
        } catch (Exception e){
            // A failure here is only logged; the view is still stored and shown below.
            LogUtil.logError("[JarvisWebView] (onShowCustomView) Exception: " + e);
        }

        this.customViewCallback = callback;
        customView = view;

        // Re-applies the immersive flags whenever system UI visibility changes, such as after the
        // user swipes the bars in; the listener reads the field customView, not the parameter.
        view.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        enterImmersiveMode(customView);
                    }
                });
        enterImmersiveMode(view);
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // -1 is MATCH_PARENT for width and height, so the view covers the whole group.
                view.setLayoutParams(new FrameLayout.LayoutParams(-1,-1));
                ViewGroup viewGroup = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
                ViewGroup layreal = (ViewGroup) viewGroup.getChildAt(0);
                layreal.addView(view);
            }
        });
    }

    public final void enterImmersiveMode(View view){
        // IMMERSIVE_STICKY with HIDE_NAVIGATION and FULLSCREEN hides both bars while a swipe shows
        // them briefly; the LAYOUT flags lay content out as if the bars were absent.
        int uiOptions =

                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN;

        //Support fullscreen mode notch for Android 9 and up
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            // SHORT_EDGES lets the window extend into the display cutout; onHideCustomView sets it
            // back to DEFAULT.
            this.activity
                    .getWindow()
                    .getAttributes()
                    .layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        view.setSystemUiVisibility(uiOptions);
        // FLAG_LAYOUT_NO_LIMITS lets the window extend beyond the screen bounds; onHideCustomView
        // clears it.
        this.activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        try {
            LogUtil.logWarnAlt("[JarvisWebView] (onGeolocationPermissionsShowPrompt) location permission is not granted");
        } catch (Exception e) {
            LogUtil.logError("[JarvisWebView] (onGeolocationPermissionsShowPrompt) failed to grant location permission, Exception: " + e);
        }
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        LogUtil.logDebugAlt("permission require "+request.toString());
        // Only the page the app loaded, not a frame from another origin, gets the camera and the
        // microphone; any other resource is denied.
        Uri page = Uri.parse(String.valueOf(this.webView.getUrl()));
        Uri origin = request.getOrigin();
        boolean ownPage = origin != null && Objects.equals(origin.getScheme(), page.getScheme()) && Objects.equals(origin.getAuthority(), page.getAuthority());
        List<String> granted = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (ownPage && (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) || PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource))) {
                granted.add(resource);
            }
        }
        // If nothing qualifies, including a request for only other resources, the whole request is
        // denied; otherwise only the camera and microphone entries are granted and the rest are
        // dropped.
        if (granted.isEmpty()) {
            request.deny();
        } else {
            request.grant(granted.toArray(new String[0]));
        }
    }
}
