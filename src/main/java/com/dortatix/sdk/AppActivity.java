/*
 * Hosts a full-screen web view that runs the app's web content, with a native splash screen over
 * it until the page sends a finishSplash event. onCreate reads launch extras, builds the splash
 * from bundled assets, configures the web view and its bridge, and loads the start page either
 * right away or once the host service has started. The activity keeps a map from event names to
 * listener lists, which a local broadcast receiver fills and empties and which dispatchEvent
 * walks. Status bar colour and icon style come from resources, extras or later display calls, and
 * lifecycle callbacks start or stop service timers and rebroadcast pause, resume and destroy.
 */
package com.dortatix.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.applicationserver.ApplicationServer;
import com.dortatix.framework.services.auth.Auth;
import com.dortatix.framework.services.configuration.ConfigurationUtils;
import com.dortatix.framework.services.display.Display;
import com.dortatix.framework.services.display.DisplayDelegate;
import com.dortatix.framework.services.display.IPC;
import com.dortatix.framework.services.logging.Logging;
import com.dortatix.framework.services.notification.pushNotification.SharedPreferencesHandler;
import com.dortatix.frameworkhost.FrameworkHostService;
import com.dortatix.jarviswebview.JarvisWebView;

import app.util.SdkUtils;
import app.bridge.Promise;
import app.logging.LogUtil;
import app.restart.RestartReceiver;
import app.sdk.events.CancelDialogListener;
import app.sdk.events.EnabledFlag;
import app.sdk.events.EventDispatcher;
import app.sdk.events.FinishActivityTask;
import app.sdk.events.JsonCallback2;
import app.sdk.events.LayoutIds;
import app.sdk.events.SdkLoggingServiceHandler;
import app.sdk.events.SerializableMarker;
import app.sdk.events.SplashRemover;
import app.sdk.events.StringIds;
import app.sdk.events.TimerStatusChecker;
import app.sdk.events.ViewIds;
import app.sdk.events.splash.SplashState;
import app.sdk.events.load.LoadPageAction;
import app.task.BridgeChromeClient;
import app.task.BridgeWebViewClient;
import app.task.PendingAction;
import app.task.WebViewTransport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends Activity implements DisplayDelegate {
    /**
     * Set by an externalActivityHandler broadcast; onResume clears it after acting once on the
     * value wirelessTransfer.
     */
    public String externalActivityName = null;

    public JarvisWebView webView = null;
    /**
     * Maps an event name to its listeners in the order they were added; the key "*" holds
     * listeners that receive every event. The broadcast receiver changes it and dispatchEvent
     * reads it.
     */
    public final Map<String, ArrayList<ListenerEntry>> eventListeners = new HashMap<>();
    public EnabledFlag options = null;
    public EventDispatcher promise = null;
    public SerializableMarker userInfo = null;
    public JSONObject flowInput = null;
    /**
     * Stays false until onCreate has set the content view, so updateSplashScreen and
     * logSplashStart do nothing before the root layout exists.
     */
    public boolean splashReady = false;
    /**
     * Reused across splash rebuilds: it is taken out of the root, emptied and added again instead
     * of being replaced.
     */
    public RelativeLayout splashLayout = null;
    /**
     * A value of 0 means no colour has been chosen, so updateMembersFromExtras may fill it from
     * resources and updateHeaderColor does nothing. Fully transparent black also counts as 0.
     */
    public int statusBarColor = 0;
    public IPC.StatusBarStyle statusBarStyle = null;
    public TimerStatusChecker lifecycleHandler = null;
    /**
     * Points to the live instance from onCreate until onDestroy sets it back to null.
     */
    public static AppActivity currentActivity;
    /**
     * Orientation requested before onCreate locks the screen to portrait.
     */
    public int originalOrientation;
    public String devUrl = null;
    public SplashState splashView = null;
    /**
     * Read again from the shared preferences cache on every back press, so the cached flag
     * decides, not this field.
     */
    public boolean backButtonDisabled = false;

    /**
     * Pairs a listener with the id the sender gave it, so removeEventListener can find that one
     * entry again by id.
     */
    public class ListenerEntry {
        public String eventId;
        public JsonCallback2 listener;

        public ListenerEntry(String eventId, JsonCallback2 listener) {
            this.eventId = eventId;
            this.listener = listener;
        }
    }

    /**
     * Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
     * IllegalArgumentException for a string it cannot parse; the status bar is then recoloured
     * straight away.
     */
    @Override
    public void setStatusBarColor(String statusBarColor) {
        this.statusBarColor = Color.parseColor(statusBarColor);
        updateHeaderColor();
    }

    /**
     * A style set here is kept by updateHeaderColor, which only logs it and does not work out a
     * style from the colour.
     */
    @Override
    public void setStatusBarStyle(IPC.StatusBarStyle style) {
        this.statusBarStyle = style;
        updateHeaderColor();
    }

    /**
     * Called once the framework has started, so display calls routed through the display service
     * reach this activity. A null argument throws at once; if no display service is registered,
     * nothing changes.
     */
    public static void setDisplayDelegate(AppActivity displayDelegate) {
        if (displayDelegate == null) {
            throw new NullPointerException();
        }

        Display displayService = (Display) ServiceManager.getService("display");
        if (displayService != null) {
            displayService.mDisplayDelegate = displayDelegate;
        }
    }

    /**
     * Only keys present in the bundle overwrite fields, so a null or partial bundle leaves earlier
     * values in place. flowInput arrives as a serialized JSON string and is parsed here. The
     * mce_header_color resource is used only while no status bar colour is set, so a colour passed
     * in earlier through setStatusBarColor wins.
     */
    public void updateMembersFromExtras(Bundle bundle) {
        int headerColorResourceId = getResources().getIdentifier("mce_header_color", "color", getPackageName());

        if (bundle != null) {
            if (bundle.containsKey("promise")) promise = (EventDispatcher) bundle.getSerializable("promise");
            if (bundle.containsKey("devUrl")) devUrl = bundle.getString("devUrl");
            if (bundle.containsKey("userInfo")) userInfo = (SerializableMarker) bundle.getSerializable("userInfo");
            if (bundle.containsKey("options")) {
                options = (EnabledFlag) bundle.getSerializable("options");
            }
            if (bundle.containsKey("flowInput")) {
                try {
                    String jsonString = (String) bundle.getSerializable("flowInput");
                    flowInput = new JSONObject(jsonString);
                } catch (JSONException e) {
                    // an invalid flow input is ignored
                }
            }
        }

        if (headerColorResourceId != 0 && statusBarColor == 0) {
            // From Marshmallow on, getColor takes the theme; older versions use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                statusBarColor = getResources().getColor(headerColorResourceId, getTheme());
            } else {
                statusBarColor = getResources().getColor(headerColorResourceId);
            }
        }
    }

    /**
     * Builds or rebuilds the splash overlay. A bundled splash.html is preferred and handed to
     * SplashState. Otherwise splash.json describes a native layout sized to the current window and
     * orientation. Calling it again, as onConfigurationChanged does, replaces the native layout in
     * place.
     */
    public void updateSplashScreen() {
        if(!splashReady) return;

        InputStream is = null;
        boolean isSplashSHTML = false;
        AssetManager assetManager = getResources().getAssets();

        // Check to see if a dev has created a splash.html not the splash.json
        try {
            is = assetManager.open("splash.html");
            // A missing splash.html makes open throw, so the catch below is the normal path for
            // apps that ship only splash.json.
            if (is != null) {
                isSplashSHTML = true;
            }
        } catch(IOException e) {
            LogUtil.logError("[SplashUtils] (isAssetExists) Exception: " + e); // this asset was not found
        } finally {
             if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogUtil.logError("[SplashUtils] (isAssetExists) failed to close inputStream: " + e);
                }
            }
        }

        // Splash screen from splash.html
        if(isSplashSHTML) {
            logSplashStart();

            this.splashView = new SplashState(this, "splash.html");

        // Native splash screen layout described by splash.json
        } else {
            String jsonString = null;
            JSONObject splashNativeBasicJSONObject = null;
            
            int width;
            int height;
            DisplayMetrics displayMetrics = null;

            // From Android R on, the usable size is the window bounds minus the system bar insets.
            // For example, bounds of 1080x2400 with a top inset of 80 and a bottom inset of 48
            // give 1080x2272. Older versions read the default display metrics instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics windowMetrics = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getCurrentWindowMetrics();

                WindowInsets insets = windowMetrics.getWindowInsets();
                Insets insets2 = insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());

                width = windowMetrics.getBounds().width() - insets2.left - insets2.right;
                height = windowMetrics.getBounds().height() - insets2.top - insets2.bottom;
            } else {
                displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                width = displayMetrics.widthPixels;
                height = displayMetrics.heightPixels;
            }

            // Get root layout
            RelativeLayout root = findViewById(ViewIds.sdkLayout);

            // Read splash.json
            try {
                StringBuilder buf = new StringBuilder();
                
                InputStream jsonInputStream = getAssets().open("splash.json");

                BufferedReader in = new BufferedReader(new InputStreamReader(jsonInputStream));

                String line;
                while ((line = in.readLine()) != null) buf.append(line);

                jsonString = buf.toString();
                JSONArray arr = new JSONArray(jsonString);

                // Use the last entry that does not define both width and height
                try {
                    // Entries that give both width and height, each zero or more, are skipped, and
                    // each later match overwrites an earlier one. For example,
                    // [{width:100,height:200},{}] picks the second entry.
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jo = arr.getJSONObject(i);

                        int jsonWidth = jo.optInt("width", -1);
                        int jsonHeight = jo.optInt("height", -1);

                        if(jsonWidth > -1 && jsonHeight > -1) {
                            continue;
                        }
                        splashNativeBasicJSONObject = jo;
                    }
                } catch (Exception e) {
                    splashNativeBasicJSONObject = null;
                }

                // When no entry matches, nothing is added to the root and no splash_start event is
                // logged.
                if(splashNativeBasicJSONObject != null) {
                    if(splashLayout == null) {
                        splashLayout = new RelativeLayout(this);
                    }

                    // Remove old view
                    root.removeView(this.splashLayout);
                    // Clearing the children before adding the image, logo, text, progress bar and
                    // footer again stops a rebuild after a rotation from stacking duplicate views.
                    this.splashLayout.removeAllViews();

                    // Setup new view
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    this.splashLayout.setLayoutParams(params);

                    // reset alpha incase the splashScreen is in animation mode
                    this.splashLayout.setAlpha(1f);

                    // get throws if backgroundColor is missing. The outer catch then logs it, and
                    // the splash is not added to the root.
                    Object backgroundColor = splashNativeBasicJSONObject.get("backgroundColor");
                    // A string gives a solid background. A JSON object gives a two-colour
                    // gradient. Any other type sets no new background.
                    if(backgroundColor instanceof String) {
                        int solidBackgroundColor = Color.parseColor(backgroundColor.toString());

                        this.splashLayout.setBackground (
                            new ColorDrawable((solidBackgroundColor))
                        );

                    } else if (backgroundColor instanceof JSONObject) {

                        // Example:
                        // "backgroundColor": {
                        //     "startColor": "#FFFFFF",
                        //     "endColor": "#FFFFFF",
                        //     "angle": 90
                        //   },

                        JSONObject gradient = (JSONObject) backgroundColor;
                        String startColor = gradient.getString("startColor");
                        String endColor = gradient.getString("endColor");
                        int angle = gradient.getInt("angle");

                        GradientDrawable.Orientation splashGradient = null;
                        // Angles map to gradient directions: 0 and 360 run right to left, 90 top
                        // to bottom, 180 left to right and 270 bottom to top.
                        if(0 == angle) {
                            splashGradient = GradientDrawable.Orientation.RIGHT_LEFT;
                        } else if(90 == angle) {
                            splashGradient = GradientDrawable.Orientation.TOP_BOTTOM;
                        }  else if(180 == angle) {
                            splashGradient = GradientDrawable.Orientation.LEFT_RIGHT;
                        }  else if(270 == angle) {
                            splashGradient = GradientDrawable.Orientation.BOTTOM_TOP;
                        }  else if(360 == angle) {
                            splashGradient = GradientDrawable.Orientation.RIGHT_LEFT;
                        }  

                        GradientDrawable background = null; 
                    
                        int solidStartColor = Color.parseColor(startColor);
                        int solidEndColor = Color.parseColor(endColor);
                        background = new GradientDrawable (splashGradient, new int[] {solidStartColor, solidEndColor});

                        this.splashLayout.setBackground (background);
                    }

                    // Gets the window size worked out above and the current orientation, so the
                    // background image can follow the screen shape.
                    SdkUtils.addBackgroundImage(this, splashNativeBasicJSONObject, width, height, getResources().getConfiguration().orientation, this.splashLayout);
                    SdkUtils.addLogo(this, splashNativeBasicJSONObject, this.splashLayout);
                    SdkUtils.addText(this, splashNativeBasicJSONObject, this.splashLayout);
                    SdkUtils.addProgressBar(this, splashNativeBasicJSONObject, this.splashLayout);
                    SdkUtils.addFooter(this, splashNativeBasicJSONObject, this.splashLayout);

                    // Track analytics for the start of the splash screen
                    logSplashStart();

                    // Added last, on top of the root's existing children, so the splash covers the
                    // web view until it is removed.
                    root.addView(this.splashLayout);
                }

            } catch (Exception e) {
                LogUtil.logError("[AppActivity] (updateSplashScreen) Exception: " + e);
            }
        }
    }

    /**
     * The order matters. The content view must exist before the splash is built. Extras must be
     * read before the web view, page load listener and URL use flowInput, devUrl, promise, options
     * and userInfo. The event receiver is registered before the sdkDidLoad broadcast is sent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set the current context on the SDKLoggingServiceHandler so we can start logging.
        SdkLoggingServiceHandler.getInstance().context = this;

        // Store the default domain version as raw and normalized (each part zero-padded to 8 digits)
        SdkLoggingServiceHandler loggingHandler = SdkLoggingServiceHandler.getInstance();
        // For example, "1.2.30" is stored raw and normalized as "00000001.00000002.00000030". A
        // part of eight or more digits is copied with no padding.
        try {
            String defaultDomainVersion = ConfigurationUtils.LoadJSONFromAsset("defaultSettings.json", this)
                    .optString("defaultDomainVersion");
            if (defaultDomainVersion != null) {
                loggingHandler.packageVersion = new JSONObject();
                loggingHandler.packageVersion.put("raw", defaultDomainVersion);
                StringBuilder normalized = new StringBuilder();
                int partCount = 0;
                // split takes a regular expression, so the dot is escaped to split on literal
                // dots.
                for (String part : defaultDomainVersion.split("\\.")) {
                    if (partCount > 0) {
                        normalized.append(".");
                    }
                    for (int i = 1; i <= 8 - part.length(); i++) {
                        normalized.append("0");
                    }
                    normalized.append(part);
                    partCount++;
                }
                loggingHandler.packageVersion.put("normalized", normalized.toString());
            }
        } catch (Exception e) {
            LogUtil.logError("[SDKLoggingServiceHandler] There was an error parsing the default domain version " + e);
        }

        // On an early finish, any promise in the extras is dispatched with null before the
        // activity closes, so the caller is not left waiting.
        if(shouldFinishEarly()) {
            try {
                Bundle bundle = getIntent().getExtras();
                if (bundle != null && bundle.containsKey("promise")) {
                    promise = (EventDispatcher) bundle.getSerializable("promise");
                    promise.dispatch(null);
                }
            } catch(Exception e) {
                LogUtil.logError("[AppActivity] failed to get promise from bundle, Exception: " + e);
            }
            finish();
            return;
        }

        // Lock orientation so that we don't allow screen rotation
        try {
            // Saved before the portrait lock so the orientation that was requested before can
            // still be read later.
            originalOrientation = getRequestedOrientation();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
            LogUtil.logError("[AppActivity] onCreate failed to RequestedOrientation " + e);
        }

        currentActivity = this;

        this.lifecycleHandler = new TimerStatusChecker(this);
        // The observer watches the whole process lifecycle, not just this activity, and passes it
        // to the timer status checker.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleObserver(this.lifecycleHandler));

        setContentView(LayoutIds.activity_app);

        // Must be set before updateSplashScreen, which otherwise returns at once.
        this.splashReady = true;
        updateSplashScreen();
        
        try {
            // Asks Play services to update the security provider. A repairable failure shows the
            // Play services error dialog with a cancel listener; other failures are only logged.
            ProviderInstaller.installIfNeeded(this) ;
        } catch (GooglePlayServicesRepairableException e) {
            try {
                int errorCode = e.getConnectionStatusCode();
                GoogleApiAvailability.getInstance()
                    .showErrorDialogFragment(
                        this,
                        errorCode, 0,  new CancelDialogListener(this));
            } catch (Exception e3) {
                LogUtil.logError("[AppActivity] (updateSecurityProvider) failed to showErrorDialog EXCEPTION: " + e);
            }
        } catch (GooglePlayServicesNotAvailableException e2) {
            LogUtil.logError("[AppActivity] (updateSecurityProvider) EXCEPTION Got GooglePlayServicesNotAvailableException: " + e2);
        } catch (Exception e3) {
            LogUtil.logError("[AppActivity] (updateSecurityProvider) EXCEPTION Got Exception: " + e3);
        }

        updateMembersFromExtras(getIntent().getExtras());
        updateHeaderColor();

        webView = findViewById(ViewIds.webview);

        // WebView setup
        LogUtil.logDebugAlt("[JarvisWebView] Init");
        if (flowInput != null) {
            webView.flowInput = flowInput;
        }
        WebSettings settings = webView.getSettings();
        // Follows the system font scale; for example, a fontScale of 1.15 gives a text zoom of 115
        // percent.
        settings.setTextZoom((int) (webView.getResources().getConfiguration().fontScale * 100.0F));
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setGeolocationEnabled(true);
        getWindow().setWindowAnimations(0);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Pages loaded from file URLs may not read other file URLs or other origins through
        // JavaScript.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        webView.setHapticFeedbackEnabled(false);

        String defaultWebViewUrl;
        try {
            int webViewUrlId = getResources().getIdentifier("webViewUrl", "string", getPackageName());
            if (webViewUrlId != 0) {
                defaultWebViewUrl = "file:///android_asset" + getResources().getString(webViewUrlId);
            } else {
                defaultWebViewUrl = null;
            }
        } catch (Exception e) {
            LogUtil.logError("[JarvisWebView] (getDefaultWebViewUrl) Exception: " + e);
            defaultWebViewUrl = null;
        }
        // Page JavaScript reaches the bridge as window.AndroidWebViewBridge; the same object is
        // kept in webView.jsInterface.
        webView.addJavascriptInterface(webView.jsInterface = new WebViewTransport(this, webView, this, defaultWebViewUrl, devUrl), "AndroidWebViewBridge");
        new ApplicationServer();
        webView.setWebViewClient(new BridgeWebViewClient(webView, this, defaultWebViewUrl, devUrl));
        webView.setWebChromeClient(new BridgeChromeClient(webView, this, this, webView));

        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Hides the progress bar view when the web view runs this runnable.
        webView.pendingRunnable = new Runnable() {
            @Override
            public void run() {
                findViewById(ViewIds.progressBar).setVisibility(View.GONE);
            }
        };

        // Gets the promise and options read from the extras above, so it must come after
        // updateMembersFromExtras.
        webView.pageLoadListener = new FinishActivityTask(this, promise, options);

        // Handles events sent up by the page. finishSplash removes the splash on the UI thread.
        // Any other event needs a data object, and a missing eventName or data throws
        // JSONException, which is logged and drops the event.
        webView.clientCallback = new PendingAction() {
            @Override
            public void run() {
                if (input != null) {
                    try {
                        String eventName = input.getString("eventName");
                        if(eventName.equals("finishSplash")) {
                            // close the splash screen
                            runOnUiThread(new SplashRemover(AppActivity.this, AppActivity.this));
                        } else {
                            JSONObject data = input.getJSONObject("data");

                            if (data != null) {
                                dispatchEvent(eventName, data);
                            }
                        }
                    } catch (JSONException e) {
                        LogUtil.logError("[AppActivity] failed to handle event " + e);
                    }
                }
            }
        };

        setTitle("");

        // Get the configured entry point and query string from the App resources: "webViewUrl" resource; "webViewQuery" resource
        final String webViewUrl = getApplicationContext().getResources().getString(StringIds.webViewUrl);
        // The start page is required; an empty webViewUrl string stops startup with an Error.
        if (webViewUrl.isEmpty()) throw new Error("Missing webView URL configuration");
        // Add the flowInputPassthroughQueryParam resource as a query string parameter
        String queryString = SdkUtils.joinQueries(getApplicationContext().getResources().getString(StringIds.webViewQuery), getApplicationContext().getResources().getString(StringIds.flowInputPassthroughQueryParam));
        // Pass in named values as query string params
        String userInfoQuery = null;
        if (userInfo != null) {
            JSONObject userInfoJson;
            try {
                userInfoJson = new JSONObject().put("name", null).put("username", null).put("email", null)
                        .put("uniqueIdentifier", null);
            } catch (Exception e) {
                LogUtil.logError("[mceSDKUserInfo] (toJson) failed to generate json of userInfo, Exception: " + e);
                userInfoJson = new JSONObject();
            }
            userInfoQuery = "user_info=" + userInfoJson.toString();
        }
        String baseQuery = SdkUtils.joinQueries(queryString, userInfoQuery);

        // If the App was initialized with a deep-link then pass in those params
        Intent intent = getIntent();
        String intentUrl = intent.getDataString();
        final String webUrl = intentUrl != null && intentUrl.contains("?") && !intentUrl.endsWith("?")
                ? SdkUtils.joinQueries(baseQuery, intentUrl.split("\\?", 2)[1]) : baseQuery;

        // When the initPromise has been fulfilled, load the page in the WebView
        Promise initPromise = new Promise();
        // If the host service has not started yet, the page load waits until initPromise succeeds.
        // That promise is handed to the service through kernelConfig below. Otherwise the page
        // loads straight away on the UI thread.
        if (FrameworkHostService.isStarted.value != true)
            initPromise.onSuccess(new Promise.Callback() {
                @Override
                public void onTrigger(Object o) {
                    runOnUiThread(new LoadPageAction("file:///android_asset", webViewUrl, devUrl, webUrl, webView));
                }
            });
        else
            runOnUiThread(new LoadPageAction("file:///android_asset", webViewUrl, devUrl, webUrl, webView));

        FrameworkHostService.currentActivity = this;
        FrameworkHostService.statusText = "-210324000";
        FrameworkHostService.kernelConfig = initPromise;

        try {
            startService(new Intent(this, FrameworkHostService.class));

            // The restart receiver is held in a static field and created once, so later activity
            // instances reuse it.
            if(FrameworkHostService.broadcastReceiver == null) {
                FrameworkHostService.broadcastReceiver = new RestartReceiver(this);
            }
            LocalBroadcastManager.getInstance(this).registerReceiver(FrameworkHostService.broadcastReceiver,
                new IntentFilter("com.dortatix.mceiotraceagent.RestartMe"));

        } catch (Exception e) {
            LogUtil.logDebugAlt("[mceFramework] Exception (initialize): " + e);
        }

        Promise p = FrameworkHostService.initPromise;
        // When the framework finishes starting, other components are told through the
        // frameworkLoaded broadcast, this activity becomes the display delegate, and the logging
        // handler's dispatcher succeeds.
        p.onSuccess(new Promise.Callback() {
            @Override
            public void onTrigger(Object o) {
                LogUtil.logDebugAlt("Framework Initialized");
                
                LocalBroadcastManager.getInstance(AppActivity.this).sendBroadcast(new Intent("frameworkLoaded"));

                // FRAMEWORK DID LOAD Set the AppActivity as the DisplayDelegate
                AppActivity.setDisplayDelegate(AppActivity.this);
                // Notify the logging handler that the framework loaded
                SdkLoggingServiceHandler.getInstance().dispatcher.succeed(null);
            }
        });
        // If the framework fails to start, the activity closes.
        p.onFailure(new Promise.Callback() {
            @Override
            public void onTrigger(Object o) {
                LogUtil.logDebugAlt("[AppActivity] Init failed, finishing, Error: " + o);
                finish();
            }
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("sdkEventHandler");
        intentFilter.addAction("externalActivityHandler");
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, intentFilter);

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("sdkDidLoad"));
    }

    @Override
    public void onStart() {
        // super.onStart runs after the timer work below.
        LogUtil.logError("[AppActivity] AppActivity Started");

        // Timers start only when the lifecycle checker reports none running, so a second onStart
        // does not start them twice. Services are looked up by their enum name in lower case;
        // Locale.US keeps that mapping the same in every device language.
        if (lifecycleHandler != null && !lifecycleHandler.isTimerRunning()) {
            Auth auth = (Auth) ServiceManager.getService(ServiceManager.ServiceName.Auth.name().toLowerCase(Locale.US));
            if (auth != null) {
                auth.initTimerTask();
            }
            Logging logging = (Logging) ServiceManager.getService(ServiceManager.ServiceName.Logging.name().toLowerCase(Locale.US));
            if (logging != null) {
                logging.initTimers();
            }
            if (auth != null && auth.isTimerAlive() && logging != null) {
                logging.isTimersAlive();
            }
        }

        super.onStart();
    }

    @Override
    public void onStop() {
        LogUtil.logError("[AppActivity] AppActivity Stopped");

        // The mirror of onStart: timers are cancelled only while the checker reports them running.
        if (lifecycleHandler != null && lifecycleHandler.isTimerRunning()) {
            Auth auth = (Auth) ServiceManager.getService(ServiceManager.ServiceName.Auth.name().toLowerCase(Locale.US));
            if (auth != null) {
                auth.cancelTimerTask();
            }
            Logging logging = (Logging) ServiceManager.getService(ServiceManager.ServiceName.Logging.name().toLowerCase(Locale.US));
            if (logging != null) {
                logging.cancelTimers();
            }
            if (auth != null && !auth.isTimerAlive() && logging != null) {
                logging.isTimersAlive();
            }
        }

        super.onStop();
    }

    /**
     * Listeners for the exact name get the original data. Listeners under "*" get a copy, made by
     * reparsing the data, with eventName added, so the data the named listeners saw is not
     * changed. A failure while building the copy is logged and skips only the "*" listeners.
     */
    public void dispatchEvent(String eventName, JSONObject eventData) {
        if (eventListeners.get(eventName) != null) {
            ArrayList<ListenerEntry> listeners = eventListeners.get(eventName);
            for (int i = 0; listeners != null && i < listeners.size(); i++) {
                listeners.get(i).listener.handle(eventData);
            }
        }
        if (eventListeners.get("*") != null) {
            try {
                JSONObject object = new JSONObject(eventData.toString());
                object.put("eventName", eventName);
                // continue with universal event handler below
                ArrayList<ListenerEntry> listeners = eventListeners.get("*");
                for (int i = 0; listeners != null && i < listeners.size(); i++) {
                    listeners.get(i).listener.handle(object);
                }
            } catch(Exception e) { LogUtil.logError("[AppActivity] (dispatchEvent) Exception: " + e); }
        }
    }

    public final boolean shouldFinishEarly() {
        return false;
    }

    /**
     * Synchronized so calls from the splash.html path and the native path do not overlap. It sends
     * an empty splash_start info log, and only after splashReady is set.
     */
    public final synchronized void logSplashStart() {
        if(splashReady) {
            // Analytics
            JSONObject jsonObject = new JSONObject();
            SdkLoggingServiceHandler.sendInfoLog("splash_start", jsonObject, "info");
        }
    }

    /**
     * Works out the status bar icon style, then applies the colour on the UI thread. A style set
     * earlier is kept. Without the status_bar_content_style resource, the style comes from the
     * colour's brightness. Otherwise the resource value "dark" means DARK and anything else means
     * LIGHT.
     */
    public void updateHeaderColor() {
        if(statusBarColor == 0) return;

        try {
            int headerTextColorId = getResources().getIdentifier("status_bar_content_style", "string", getPackageName());

            if(headerTextColorId == 0 && statusBarStyle == null) {
                // Weighted brightness: white gives 1 - 255/255 = 0, not above 0.5, so DARK; black
                // gives 1 - 0 = 1, so LIGHT. Dark backgrounds therefore get the LIGHT style.
                statusBarStyle =  (1 - ((0.299 * Color.red(statusBarColor)) + (0.587 * Color.green(statusBarColor)) + (0.114 * Color.blue(statusBarColor))) / 255) > 0.5 ? IPC.StatusBarStyle.LIGHT : IPC.StatusBarStyle.DARK;
            } else if (statusBarStyle != null) {
                LogUtil.logWarn("[AppActivity] (updateHeaderColor) StatusBarStyle is set to " + statusBarStyle.getRawValue());
            } else {
                String headerTextColor = getResources().getString(headerTextColorId);
                statusBarStyle = "dark".equals(headerTextColor) ? IPC.StatusBarStyle.DARK : IPC.StatusBarStyle.LIGHT;
            }

            Runnable updateStatusBarTextStyle = null;

            if (statusBarStyle != null) {
                // From Marshmallow up to but not including R, the style is set through the decor
                // view's system UI flags. From R on it goes through the window insets controller.
                // Before Marshmallow no icon style is applied, but the colour still is.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    final View view = getWindow().getDecorView();
                    if(statusBarStyle.getRawValue().equals(IPC.StatusBarStyle.LIGHT.getRawValue())) {
                        updateStatusBarTextStyle = () -> view.setSystemUiVisibility(0);
                    } else if (statusBarStyle.getRawValue().equals(IPC.StatusBarStyle.DARK.getRawValue())) { 
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) updateStatusBarTextStyle = () -> view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if(statusBarStyle.getRawValue().equals(IPC.StatusBarStyle.LIGHT.getRawValue())) {
                        updateStatusBarTextStyle = () -> {
                            final WindowInsetsController insetsController = getWindow().getInsetsController();
                            if (insetsController != null) {
                                // LIGHT clears the light-status-bar appearance bit, giving light
                                // icons; DARK sets it, giving dark icons.
                                insetsController.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                            }
                        };
                    } else if (statusBarStyle.getRawValue().equals(IPC.StatusBarStyle.DARK.getRawValue())) { 
                        updateStatusBarTextStyle = () -> {
                            final WindowInsetsController insetsController = getWindow().getInsetsController();
                            if (insetsController != null) {
                                insetsController.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                            }
                        };
                    }
                }

                if(updateStatusBarTextStyle != null ) {
                    runOnUiThread(updateStatusBarTextStyle);
                }

                runOnUiThread(() -> getWindow().setStatusBarColor(statusBarColor));
            }
        } catch (Exception e) {
            LogUtil.logError("[AppActivity] (updateHeaderColor) failed to change header text color, Exception: " + e);
        }
    }

    @Override
    public void onBackPressed() {
        // While the cached flag is true, back presses are ignored; onDestroy resets the flag to
        // false.
        backButtonDisabled = SharedPreferencesHandler.getBooleanFromCache(this, "setBackButtonDisabled", "disabled", false);
        if(backButtonDisabled) {
            LogUtil.logError("[AppActivity] (onBackPressed) blocking back button press");
            return;
        }

        // Goes back in the web history when it can. Otherwise it asks the page to close itself
        // through window.close instead of finishing the activity here.
        if(webView != null && webView.canGoBack()) {
            webView.goBack();
        } else if (webView != null) {
            webView.loadUrl("javascript:window.close()");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the splash so its size and background image follow the new configuration.
        updateSplashScreen();
    }

    @Override
    public void onDestroy() {
        LogUtil.logError("[AppActivity] AppActivity Destroyed");
        super.onDestroy();
        // Other components hear of the destroy through a local broadcast; the back-button flag is
        // reset so a later instance starts with the back button enabled.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(IPC.DisplayIntentAction.onDestroyAction));
        SharedPreferencesHandler.saveBooleanValueInCache(this, "setBackButtonDisabled", "disabled", false, false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);

        // The web view's framework load receiver is unregistered and the view is destroyed and
        // released, so it is not kept after the activity ends.
        if(webView != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(webView.frameworkLoadReceiver);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        // Clears the static reference so it no longer points to this finished instance.
        currentActivity = null;

        finish();
    }

    @Override
    public void onPause() {
        LogUtil.logError("[AppActivity] AppActivity Paused");
        super.onPause();
        // Other components hear of the pause through a local broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(IPC.DisplayIntentAction.onPauseAction));
    }

    @Override
    public void onResume() {
        LogUtil.logError("[AppActivity] AppActivity Resumed");
        super.onResume();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(IPC.DisplayIntentAction.onResumeAction));

        // The name is cleared before the broadcast, so wirelessTransferResolve is sent once for
        // each return from that external activity.
        if(externalActivityName != null && externalActivityName.equals("wirelessTransfer")) {
            externalActivityName = null;
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("wirelessTransferResolve"));
        }
    }

    /**
     * Handles two local broadcasts. sdkEventHandler adds or removes a listener in eventListeners;
     * action, eventName and eventId are all required, or the intent is ignored.
     * externalActivityHandler records which external activity is running, for onResume.
     */
    public final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "sdkEventHandler".equals(intent.getAction())) {
                String action = intent.getStringExtra("action");
                String eventName = intent.getStringExtra("eventName");
                String eventId = intent.getStringExtra("eventId");
                if (action == null || eventName == null || eventId == null) return;
                if (action.equals("addEventListener")) {
                    JsonCallback2 listener = (JsonCallback2)intent.getSerializableExtra("funct");
                    if (listener == null) return;
                    // The list for an event name is created on its first listener. Adding the same
                    // eventId again adds a second entry.
                    if (eventListeners.containsKey(eventName) == false) {
                        eventListeners.put(eventName, new ArrayList<ListenerEntry>());
                    }
                    ArrayList<ListenerEntry> listeners = eventListeners.get(eventName);
                    if (listeners != null) listeners.add(new ListenerEntry(eventId, listener));
                }
                else if (action.equals("removeEventListener")) {
                    if (eventId == null) return;
                    if (eventListeners.get(eventName) == null) return;
                    ArrayList<ListenerEntry> listeners = eventListeners.get(eventName);
                    int index = -1;
                    // Only the first entry with a matching eventId is removed; a missing id
                    // changes nothing.
                    for (int i = 0; listeners != null && i < listeners.size(); i++) {
                        if (listeners.get(i).eventId.equals(eventId)) { index = i; break; }
                    }
                    if (index > -1) listeners.remove(index);
                }
            }
            else if (intent != null && "externalActivityHandler".equals(intent.getAction())) {
                String activityName = intent.getStringExtra("activityName");
                if (activityName != null) {
                    externalActivityName = activityName;
                }
            }
        }
    };
}
