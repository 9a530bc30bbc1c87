/*
 * Keeps pending promises by callback id and turns a service reply into a JSON envelope with
 * context, role, name and data for the web page. dispatch takes the "serviceResponse" field out of
 * the reply and parses string payloads as JSON where it can. It then either posts the envelope to
 * every registered reply proxy or stores it under a fresh id and has the page called on the UI
 * thread. Only WebViewTransport instances can dispatch, and on the stored-envelope path the
 * context must be an Activity.
 */
package app.events.bridge;

import android.app.Activity;
import android.content.Context;

import app.logging.LogUtil;
import app.bridge.Promise;
import app.task.ScriptInvoker;
import app.task.WebViewTransport;

import androidx.webkit.JavaScriptReplyProxy;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageTransport {

    /**
     * Promises waiting for a reply, keyed by callback id; DoneCallback and ErrorCallback remove
     * their entry after dispatching.
     */
    public final HashMap<String, Promise> pendingMessages;
    public Context context;

    public MessageTransport(Context context) {
        this.pendingMessages = new HashMap<>();
        this.context = context;
    }

    public void dispatch(String role, String context, Object response) {
        JSONObject output = new JSONObject();
        try {
            // The response is expected as a String or null, and the parsing below starts from that
            // text.
            String message = (String) response;
            // Falls back to the raw message when it holds no service response
            Object responseCast = message;
            try {
                JSONObject messageJSON = new JSONObject(message);
                responseCast = messageJSON.get("serviceResponse");
            } catch (Exception e) {
                LogUtil.logError("[ServiceTransport] (extractServiceResponse) Exception: " + e);
            }
            if (responseCast == null) {
                responseCast = null;
            } else {
                // Only string values are parsed again: object text becomes a JSONObject, array
                // text a JSONArray, and anything else stays plain text. Numbers, booleans and
                // objects pass through unchanged.
                if (responseCast.getClass() == String.class) {
                    try {
                        responseCast = new JSONObject((String) responseCast);
                    } catch (JSONException ignored) {
                        try {
                            responseCast = new JSONArray((String) responseCast);
                        } catch (JSONException ignored2) {
                            responseCast = (String) responseCast;
                        }
                    }
                }
            }

            output.put("context", context);
            output.put("role", role);
            // Example: role "event" with serviceResponse {"name":"tick","data":5} gives name
            // "tick" and data 5. Every other case uses the role as name and the whole payload as
            // data.
            if (role.equals("event") && responseCast != null && responseCast.getClass() == JSONObject.class && ((JSONObject) responseCast).has("name")) {
                output.put("name", ((JSONObject) responseCast).get("name"));
                output.put("data", ((JSONObject) responseCast).get("data"));
            } else {
                output.put("name", role);
                output.put("data", responseCast);
            }
        } catch (JSONException e) {
            LogUtil.logError("[ServiceTransport] (respond) respond Exception: " + e);
        }
        WebViewTransport wtransport = (WebViewTransport) this;
        if (wtransport.useWebMessages) {
            // Post the response to every registered JavaScript reply proxy
            for (JavaScriptReplyProxy replyProxy : wtransport.listeners) {
                String message = output.toString();
                replyProxy.postMessage(message);
            }
        } else {
            // A fresh id links the stored envelope to the ScriptInvoker call that passes this id
            // to the page.
            String callbackId = UUID.randomUUID().toString();
            wtransport.pendingResponses.put(callbackId, output);
            ((Activity) wtransport.context).runOnUiThread(new ScriptInvoker(wtransport, callbackId));
        }
    }
}
