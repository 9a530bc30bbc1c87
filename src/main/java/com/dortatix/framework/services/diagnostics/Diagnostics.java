/*
 * Relays test requests from callers to a separately registered diagnostics library handler, and
 * relays the handler's replies back. registerDiagnosticsLibHandler stores a fresh Promise as the
 * handler channel. runDiagnosticsLibTests tags each request with a random context ID, broadcasts
 * it on that channel, and listens there for notifications that carry the same ID. A "testResults"
 * notification resolves the promise returned to the caller, and "testEvent" notifications are
 * rebroadcast on it. "testNotification" messages sent by the caller to that promise go back to the
 * handler with the context added, and setServiceMethodsMap exposes both methods through the
 * service's IPC tables.
 */
package com.dortatix.framework.services.diagnostics;

import com.dortatix.framework.services.Service;

import app.bridge.Promise;
import app.logging.LogUtil;

import app.util.text.concat.StringConcat;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
    This class serves as an interface to the diagnostics test library handler.
    It forwards test requests to the registered handler and relays its results and events back to the caller.
    This class does not contain any diagnostics logic.
*/
public class Diagnostics extends Service
{

    public final String SERVICE_STORE_NAME = "services_diagnostics";

    /**
     * Null until registerDiagnosticsLibHandler runs; each registration replaces it, and callbacks
     * added to an earlier promise stay on that old object.
     */
    public Promise diagnosticsTestLibraryHandler;

    @Override
    public Promise internalServiceInitialize() {
        // There is nothing to set up, so initialization succeeds at once with a null value.
        Promise initializePromise = new Promise();
        initializePromise.succeed(null);
        return initializePromise;
    }

    public Promise registerDiagnosticsLibHandler() {
        // The registering caller keeps this promise, receives "runTests" requests on it and
        // broadcasts its notifications back through it.
        diagnosticsTestLibraryHandler = new Promise();
        return diagnosticsTestLibraryHandler;
    }

    public Promise runDiagnosticsLibTests(final JSONArray tests, final JSONObject meta){
        LogUtil.logDebug("[Diagnostics] (runDiagnosticsLibTests) received tests request " + tests);
        final Promise promise = new Promise();

        if(diagnosticsTestLibraryHandler != null){

            // A random ID that ties replies to this call; every call adds its own callback to the
            // same shared handler promise, so this ID is what keeps calls apart.
            final String context = UUID.randomUUID().toString();

            try {
                // Request shape: {"name":"runTests","data":{"context":..., "tests":...,
                // "meta":...}}.
                JSONObject request = new JSONObject("{\"name\": \"runTests\"}");
                JSONObject data = new JSONObject();
                data.put("context", context);
                data.put("tests", tests);
                data.put("meta", meta);
                request.put("data", data);

                diagnosticsTestLibraryHandler.addHandler(new Promise.Callback() {
                    @Override
                    public void onTrigger(Object result) {
                        LogUtil.logDebug(StringConcat.joinObject("[Diagnostics] (diagnosticsTestLibraryHandler.onNotify) received notification ", result));
                        JSONObject notification = (JSONObject) result;

                        String notificationName = notification.optString("name","");
                        // Handler notifications carry their fields under the "notification" key; a
                        // message without that key is ignored.
                        JSONObject data = notification.optJSONObject("notification");
                        if (data == null) {return;}

                        String notificationTestContext = data.optString("context", "");

                        // Return if received notification is not relevant to current request context
                        if (!notificationTestContext.equals(context)) {return;}

                        if(notificationName.equals("testResults")){
                            JSONArray results = data.optJSONArray("results");
                            JSONObject promiseResultsData = new JSONObject();
                            try {
                                // If this put fails, the error is logged and the promise still
                                // succeeds, with an object that may lack "results".
                                promiseResultsData.put("results", results);
                            } catch (JSONException e) {
                                LogUtil.logError(StringConcat.joinError("[Diagnostics] (runDiagnosticsLibTests) failed to handle testResults ", e));
                            }

                            promise.succeed(promiseResultsData);

                        } else if (notificationName.equals("testEvent")) {
                            String name = data.optString("name");
                            String testId = data.optString("id");
                            JSONObject dataJSON = data.optJSONObject("data");
                            // The event is rebuilt as
                            // {"name":"testEvent","data":{"name","id","data"}} before it is passed
                            // to the caller.
                            JSONObject propagateNotification = new JSONObject();
                            JSONObject payload = new JSONObject();

                            try {
                                payload.put("name", name);
                                payload.put("id", testId);
                                payload.put("data", dataJSON);
                                propagateNotification.put("name", "testEvent");
                                propagateNotification.put("data", payload);
                            } catch (JSONException e) {
                                LogUtil.logError(StringConcat.joinError("[Diagnostics] (runDiagnosticsLibTests) failed to handle testEvent ", e));
                            }

                            // Events are broadcast on the returned promise, while only testResults
                            // calls succeed on it.
                            promise.broadcast(propagateNotification);
                        }
                    }
                });

                // Handles notifications sent to the returned promise and forwards test notifications to the library handler
                promise.addHandler(new Promise.Callback() {
                    @Override
                    public void onTrigger(Object result) {
                        LogUtil.logDebug(StringConcat.joinObject("[Diagnostics] (pr.onNotify) received notification ", result));
                        JSONObject notification = (JSONObject) result;

                        if(notification == null) {return;}

                        String notificationName = notification.optString("name","");
                        // Caller messages also carry their fields under "notification"; the inner
                        // "name" and "data" are what get forwarded.
                        JSONObject data = notification.optJSONObject("notification");
                        if (data== null) {return;}

                        if(notificationName.equals("testNotification")){
                            JSONObject payload = new JSONObject();
                            try {
                                JSONObject payloadData = data.optJSONObject("data");
                                // Adds this call's context to the caller's inner "data" object in
                                // place, so the handler can match the message to the running
                                // tests; that same object is then set as the payload data.
                                payloadData.put("context", context);
                                payload.put("name", data.optString("name"));
                                payload.put("data", data.optJSONObject("data"));
                            } catch (JSONException e) {
                                LogUtil.logError(StringConcat.joinError("[Diagnostics] (runDiagnosticsLibTests) failed to handle testNotification ", e));
                            }

                            LogUtil.logDebug("[Diagnostics] (pr.onNotify) calling notification " + payload);
                            // Forwarded as {"name": ..., "data": {..., "context": ...}}.
                            diagnosticsTestLibraryHandler.broadcast(payload);
                        }
                    }
                });

                // The request is sent only after both callbacks are attached.
                diagnosticsTestLibraryHandler.broadcast(request);
            } catch (JSONException e) {
                // A JSONException while building the request is only logged; the returned promise
                // is then not resolved by this method.
                LogUtil.logError((StringConcat.joinError("[Diagnostics] (runDiagnosticsLibTests) Exception ", e)));
            }
        } else {
            // With no handler registered, only a warning is logged, and the returned promise is
            // not resolved here.
            LogUtil.logWarnAlt("[Diagnostics] (runDiagnosticsLibTests) Diagnostics handler is null");
        }

        return promise;
    }

    @Override
    public void setServiceMethodsMap() {
        // Maps each IPC request code to the name of the method invoked for it.
        mServiceMethodsMap.put(IPC.protocol.request.RUN_DIAGNOSTICS_LIBRARY_TESTS, "runDiagnosticsLibTests");
        mServiceMethodsMap.put(IPC.protocol.request.REGISTER_DIAGNOSTICS_LIBRARY_TESTS_HANDLER, "registerDiagnosticsLibHandler");

        // Parameter names and types are listed in the same order as the method's own parameters:
        // tests, then meta.
        mNativeMethodParamNames.put("runDiagnosticsLibTests", new String[] { "tests", "meta" });
        mNativeMethodParamNames.put("registerDiagnosticsLibHandler", new String[] { });

        mNativeMethodParamTypes.put("runDiagnosticsLibTests", new Class[] { JSONArray.class, JSONObject.class});
        mNativeMethodParamTypes.put("registerDiagnosticsLibHandler", new Class[] { });
    }

    @Override
    public void setServiceName() {
        this.mServiceName = "diagnostics";
    }
}
