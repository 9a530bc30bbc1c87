/*
 * WebViewClient that runs a set of steps after each page load. It injects JavaScript helpers and
 * connects the JS interface's page-load and client actions to the web view's listeners. It also
 * starts the environment initializer once the framework has loaded. If the "frameworkLoaded" local
 * broadcast has not arrived yet, it keeps at most one late receiver registered, which injects the
 * initializer when the broadcast comes. Navigation is limited by handleUrl to the base URL and the
 * AllowedUrls prefixes, and tel: links go to the dialer.
 */
package app.task;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dortatix.jarviswebview.JarvisWebView;

import app.logging.LogUtil;

import java.nio.charset.StandardCharsets;

public class BridgeWebViewClient extends WebViewClient {

    public final JarvisWebView view;
    public final Context context;
    public final String baseUrl;
    /**
     * Late receiver registered by the most recent onPageFinished, kept so that a later page load
     * can unregister it before registering another.
     */
    private BroadcastReceiver lateFrameworkLoadReceiver;

    public BridgeWebViewClient(JarvisWebView view, Context context, String baseUrl, String serviceName) {
        this.view = view;
        this.context = context;
        this.baseUrl = baseUrl;
    }

    /**
     * Runs on every finished load. It replaces window.print with a Promise that asks the bridge
     * for a PDF and checks the result every 100 ms: 1 resolves with true, -1 rejects with false,
     * and any other value keeps waiting. It sends window.close and window.mceFlowEvent arguments
     * to the bridge as JSON, then stores the flow input, sets the interface actions and starts
     * initialization.
     */
    @Override
    public void onPageFinished(WebView webView, String s) {

        // Inject extra window prints feature.
        webView.loadUrl("javascript:window.print = function(strings) { var _uidDownloadPdf = Date.now(); return new Promise((res,rej) => { AndroidWebViewBridge.downloadPDFFromHTML(_uidDownloadPdf, JSON.stringify(strings)); var _downloadPdfInterval = setInterval( () => { var _resDownloadPdfRes = AndroidWebViewBridge.isDownloadPDFFromHTMLResolved(_uidDownloadPdf); if(1 === _resDownloadPdfRes || -1 === _resDownloadPdfRes)  { if(1 === _resDownloadPdfRes) { res(true); } if(-1 === _resDownloadPdfRes) { rej(false); } clearInterval(_downloadPdfInterval);  } }, 100) }); }");

        // Inject extra windows close handler.
        webView.loadUrl("javascript:window.close = function(flowOutput){AndroidWebViewBridge.windowClose(JSON.stringify(flowOutput))}");

        // Inject flow event action
        webView.loadUrl("javascript:window.mceFlowEvent = function(eventName, data) { AndroidWebViewBridge.flowEvent(JSON.stringify({eventName, data}))}");

        // Inject flow sdkFlowInput data to session storage.
        if (this.view.flowInput != null) {
            // Base64 with NO_WRAP produces only letters, digits, "+", "/" and "=", so the flow
            // input JSON fits inside the single-quoted JavaScript string below without escaping.
            String payload = Base64.encodeToString(this.view.flowInput.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

            // The script runs a small evaluator that can see only JSON, atob, the encoded input
            // and sessionStorage. It decodes the input and stores it as JSON under the
            // sdkFlowInput key.
            webView.loadUrl("javascript:(function(){\"use strict\";function ownKeys(e,t){var r=Object.keys(e);if(Object.getOwnPropertySymbols){var n=Object.getOwnPropertySymbols(e);t&&(n=n.filter(function(t){return Object.getOwnPropertyDescriptor(e,t).enumerable})),r.push.apply(r,n)}return r}function _objectSpread(e){for(var t=1;t<arguments.length;t++){var r=null!=arguments[t]?arguments[t]:{};t%2?ownKeys(Object(r),!0).forEach(function(t){_defineProperty(e,t,r[t])}):Object.getOwnPropertyDescriptors?Object.defineProperties(e,Object.getOwnPropertyDescriptors(r)):ownKeys(Object(r)).forEach(function(t){Object.defineProperty(e,t,Object.getOwnPropertyDescriptor(r,t))})}return e}function _defineProperty(e,t,r){return t in e?Object.defineProperty(e,t,{value:r,enumerable:!0,configurable:!0,writable:!0}):e[t]=r,e}var NiceScript=function(){return{run:function(e){var t=arguments.length>1&&void 0!==arguments[1]?arguments[1]:{},r=arguments.length>2&&void 0!==arguments[2]&&arguments[2];try{if(function(e){if(Function(e),/\\bimport\\s*(?:[(]|\\/[*]|\\/\\/|<!--|-->)/.test(e))throw new Error(\"Dynamic imports are blocked\");return!0}(e)){var n={get:function(e,t){return Reflect.has(e,t.toString()+\"__$\")?e[t.toString()+\"__$\"]:void 0},set:function(e,t,r){Reflect.set(e,t+\"__$\",r)},has:function(e,t){return e&&Reflect.has(e,t.toString()+\"__$\")}},o={get:function(e,t){return Reflect.get(e,t)},set:function(){},has:function(){return!0}},c=_objectSpread({__proto__:null},Object.keys(t).map(function(e){return _defineProperty({},\"\".concat(e,\"__$\"),t[e])}).reduce(function(e,t){return _objectSpread(_objectSpread({},e),t)},{}));var i=new Proxy(c,n),p=new Proxy({__proto__:null,proxy:i,globalThis:new Proxy(c,n),window:new Proxy(c,n)},o);return Function(\"proxy\",\"catchAllProxy\",'\\n                    with(catchAllProxy) {     \\n                        with(proxy) {  \\n                            return (function(){                                               \\n                                \"use strict\";\\n                                try{\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t'.concat(e,\"\\n\\t\\t\\t\\t\\t\\t\\t\\t} catch(e) {\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\").concat(r?\"return\":\"throw e\",\";\\n\\t\\t\\t\\t\\t\\t\\t\\t}\\n                            })();\\n                        }\\n                    }                    \\n                \"))(i,p)}}catch(e){throw e}}}}();!function(){var e={JSON:{stringify:JSON.stringify,parse:JSON.parse},atob:atob.bind(window),input:'"
                    + payload
                    + "',sessionStorage:window.sessionStorage};NiceScript.run(\"sessionStorage.setItem('sdkFlowInput', JSON.stringify(JSON.parse(atob(input))));\",e)}();})();");

        }

        // Replaced on each load. When triggered, it copies its output onto the web view's
        // pageLoadListener, which must be set by then, and runs that listener.
        this.view.jsInterface.pageLoadAction = new PendingAction() {
            @Override
            public void run() {
                BridgeWebViewClient.this.view.pageLoadListener.output = this.output;
                BridgeWebViewClient.this.view.pageLoadListener.run();
            }
        };

        // The web view's queued runnable is not cleared here, so it runs again after every
        // finished page.
        if (this.view.pendingRunnable != null){
            this.view.pendingRunnable.run();
        }

        // Works like pageLoadAction, but passes the action's input to the web view's
        // clientCallback before running it.
        this.view.jsInterface.clientAction = new PendingAction() {
            @Override
            public void run() {
                BridgeWebViewClient.this.view.clientCallback.input = this.input;
                BridgeWebViewClient.this.view.clientCallback.run();
            }
        };

        // Check if the init framework broadcast was already received
        if (this.view.frameworkLoaded) {
            injectInitScript(webView);        // Directly load the `mceJarvisInitializeEnvironment` script
        } else {
            // Receive an initialization framework broadcast before running the `mceJarvisInitializeEnvironment`
            // Intercept the already received broadcast
            try {
                if (view.frameworkLoadReceiver != null) {
                    // abortBroadcast only has an effect on an ordered broadcast in progress. A
                    // failure is logged, and the late receiver is registered either way.
                    view.frameworkLoadReceiver.abortBroadcast();
                }
            } catch (Exception e) {
                LogUtil.logError("[JarvisWebView] (onPageFinished) failed to abort broadcast, " + e);
            }

            // Register a late broadcast receiver
            BroadcastReceiver frameworkLoadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Unregistering first makes the receiver fire only once, so later
                    // "frameworkLoaded" broadcasts do not inject the initializer again.
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                    // The field is cleared only if it still points at this receiver, because a
                    // newer page load may already have replaced it.
                    if (lateFrameworkLoadReceiver == this) {
                        lateFrameworkLoadReceiver = null;
                    }
                    injectInitScript(webView);
                    view.frameworkLoaded = true;
                }
            };
            IntentFilter frameworkLoadIntentFilter = new IntentFilter();
            frameworkLoadIntentFilter.addAction("frameworkLoaded");
            // Removing the previous late receiver keeps at most one registered, so several page
            // loads before the broadcast still lead to a single injection.
            if (lateFrameworkLoadReceiver != null) {
                LocalBroadcastManager.getInstance(this.view.context).unregisterReceiver(lateFrameworkLoadReceiver);
            }
            lateFrameworkLoadReceiver = frameworkLoadReceiver;
            LocalBroadcastManager.getInstance(this.view.context).registerReceiver(frameworkLoadReceiver, frameworkLoadIntentFilter);
        }
        super.onPageFinished(webView, s);
    }

    public final boolean handleUrl(String url) {
        if (url == null) {
            return true;
        }

        try {
            if (url.startsWith("tel:")) {
                JarvisWebView.dialNumber(this.view, this.context, url);
                return true;
            }

            // Check if the url starts with baseurl, if it does, then allow
            if (url.startsWith(this.baseUrl)) {
                return false;
            }

            // Check if the url starts with any of the trusted origins, if it does, then allow
            for (String trustedOrigin : AllowedUrls.TRUSTED_ORIGINS) {
                if (url.startsWith(trustedOrigin)) {
                    return false;
                }
            }
        } catch (Exception e) {
            LogUtil.logError("[JarvisWebView] (handleUrl) Exception: " + e);
        }
        LogUtil.logWarnAlt("[JarvisWebView] (handleUrl) blocking loading of the following url: " + url);
        return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * API 24 and later call this overload, older versions call the String overload below, and both
     * use handleUrl.
     */
    @TargetApi(24)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleUrl(request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUrl(url);
    }

    /**
     * The first script checks every 100 ms until window.mceJarvisInitializeEnvironment exists,
     * then calls it with every listed service mapped to the "webView" provider.
     */
    public final void injectInitScript(WebView webView){
        // Initialize the environment
        webView.loadUrl("javascript:(function(){function callToWait(){if(!window.mceJarvisInitializeEnvironment){setTimeout(callToWait,100);return;} " +
                "mceJarvisInitializeEnvironment({ default: {  device: [{       name: \"webView\"  }],  diagnostics: [{       name: \"webView\"  }],  logging: [{       name: \"webView\"  }],  host: [{       name: \"webView\"  }],  auth: [{       name: \"webView\"  }],  configuration: [{       name: \"webView\"  }],  keystore: [{       name: \"webView\"  }],  update: [{       name: \"webView\"  }],  guidance: [{       name: \"webView\"  }],  audio: [{       name: \"webView\"  }],  connectivity: [{       name: \"webView\"  }],  display: [{       name: \"webView\"  }],  location: [{       name: \"webView\"  }],  sensor: [{       name: \"webView\"  }],  storage: [{       name: \"webView\"  }],  power: [{       name: \"webView\"  }],  packageManager: [{       name: \"webView\"  }],  camera: [{       name: \"webView\"  }],  notification: [{       name: \"webView\"  }],  dataStore: [{       name: \"webView\"  }],  hid: [{       name: \"webView\"  }],  transfer: [{       name: \"webView\"  }],  thirdPartyConfiguration: [{       name: \"webView\"  }]}});" +
                "}; callToWait();})()");

        // Runs right away rather than after the polling above, and does nothing if
        // mceJarvisWebviewHandler is absent.
        webView.loadUrl("javascript:if(window && window.mceJarvisWebviewHandler) window.mceJarvisWebviewHandler.callDoneLoadingParameters()");
    }

}
