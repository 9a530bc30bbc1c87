package app.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.print.PrintAttributes;
import android.webkit.JavascriptInterface;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.core.task.PdfExportCallback;
import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.jarviswebview.JarvisWebView;

import app.bridge.Promise;
import app.events.bridge.DoneCallback;
import app.events.bridge.ErrorCallback;
import app.events.bridge.EventCallback;
import app.events.bridge.MessageTransport;
import app.logging.LogUtil;
import app.print.DismissClickListener;
import app.print.OpenFileClickListener;
import app.print.PdfCallbackAdapter;
import app.print.PdfPrinter;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's JS bridge, added to the web view as "AndroidWebViewBridge". A call to a service is
 * answered under the page's callback id as {context, role, name, data}: posted to the page through
 * "AndroidWebViewBridgeMessages" where WebView supports web message listeners, else kept under a
 * response id that is passed to the page's functionName callback, which fetches it once.
 */
public class WebViewTransport extends MessageTransport {
    public final JarvisWebView webView;
    public final Activity activity;
    public final String baseUrl;
    public final String devUrl;
    public final String functionName = "AndroidWebViewBridgeCallback";
    public final boolean useWebMessages;
    public final List<JavaScriptReplyProxy> listeners = new CopyOnWriteArrayList<>();
    public final Map<String, JSONObject> pendingResponses = new ConcurrentHashMap<>();
    public final Map<Long, Integer> pdfResults = new ConcurrentHashMap<>();
    public PendingAction pageLoadAction;
    public PendingAction clientAction;

    public WebViewTransport(Context context, JarvisWebView webView, Activity activity, String baseUrl, String devUrl) {
        super(context);
        this.webView = webView;
        this.activity = activity;
        this.baseUrl = baseUrl;
        this.devUrl = devUrl;
        this.useWebMessages = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER);
        if (useWebMessages) {
            WebViewCompat.addWebMessageListener(webView, "AndroidWebViewBridgeMessages", Collections.singleton("*"), new TransportListener(this));
        }
    }

    // JS: AndroidWebViewBridge.serviceCall(callbackId, "device", commandId, JSON.stringify(args))
    @JavascriptInterface
    public void serviceCall(String callbackId, String serviceName, int commandId, String args) {
        Promise promise = ServiceManager.serviceCall(serviceName, commandId, args);
        pendingMessages.put(callbackId, promise);
        promise.onEvent(new EventCallback(this, callbackId));
        promise.onSuccess(new DoneCallback(this, callbackId));
        promise.onFailure(new ErrorCallback(this, callbackId));
    }

    // JS: AndroidWebViewBridge.notifyCall(callbackId, JSON.stringify({name: "stop"})) reaches the running
    // call's service as {"notification": {name: "stop"}}
    @JavascriptInterface
    public void notifyCall(String callbackId, String message) {
        Promise promise = pendingMessages.get(callbackId);
        if (promise != null) {
            try {
                promise.dispatch(new JSONObject().put("notification", new JSONObject(message)));
            } catch (JSONException e) {
                LogUtil.logError("[WebViewTransport] (notifyCall) Exception: " + e);
            }
        }
    }

    // JS: AndroidWebViewBridge.fetchResponse(responseId), once per response id
    @JavascriptInterface
    public String fetchResponse(String responseId) {
        JSONObject response = pendingResponses.remove(responseId);
        return response != null ? response.toString() : null;
    }

    @JavascriptInterface
    public void windowClose(String flowOutput) {
        pageLoadAction.output = toJson(flowOutput);
        activity.runOnUiThread(pageLoadAction);
    }

    @JavascriptInterface
    public void flowEvent(String event) {
        clientAction.input = toJson(event);
        activity.runOnUiThread(clientAction);
    }

    // Saves the page shown as a PDF, then offers to open it; strings may name title, message, open, dismiss
    @JavascriptInterface
    public void downloadPDFFromHTML(final long uid, String strings) {
        pdfResults.put(uid, 0);
        final JSONObject parsed = toJson(strings);
        final JSONObject texts = parsed != null ? parsed : new JSONObject();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String fileName = "page-" + uid + ".pdf";
                File directory = new File(activity.getFilesDir(), "pdf");
                directory.mkdirs();
                PrintAttributes attributes = new PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                        .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
                new PdfPrinter(attributes).writePdf(webView.createPrintDocumentAdapter(fileName), directory, fileName,
                        new PdfCallbackAdapter(new PdfExportCallback() {
                            @Override
                            public void onExported(String dest) {
                                pdfResults.put(uid, 1);
                                new AlertDialog.Builder(activity)
                                        .setTitle(texts.optString("title", "PDF saved"))
                                        .setMessage(texts.optString("message", new File(dest).getName()))
                                        .setPositiveButton(texts.optString("open", "Open"), new OpenFileClickListener(activity, dest))
                                        .setNegativeButton(texts.optString("dismiss", "Dismiss"), new DismissClickListener())
                                        .show();
                            }

                            @Override
                            public void onExportFailed() {
                                pdfResults.put(uid, -1);
                            }
                        }));
            }
        });
    }

    // 1 saved, -1 failed, 0 still running
    @JavascriptInterface
    public int isDownloadPDFFromHTMLResolved(long uid) {
        Integer result = pdfResults.get(uid);
        return result != null ? result : 0;
    }

    public static JSONObject toJson(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }
}
