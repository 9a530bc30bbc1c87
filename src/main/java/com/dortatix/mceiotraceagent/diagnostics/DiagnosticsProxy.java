/*
 * Maps a diagnostics session's events onto calls to a registered interface and adds
 * request-response messaging on top of them. The constructor hooks three handlers. Start events go
 * to onTestStart, and post events with cancel, skip or back-key cancel actions go to the matching
 * interface call. Send-response events wake the sender waiting on that UUID. The send method tags
 * each message with a fresh UUID, posts it, and waits on a per-request lock until a response with
 * that UUID is stored, either blocking the caller or waiting on a new thread.
 */
package com.dortatix.mceiotraceagent.diagnostics;

import android.content.Context;

import app.logging.LogUtil;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosticsProxy {

    public DiagnosticsEvents m_diagEvents;

    /**
     * Holds the monitor that one pending send waits on; the response handler locks and notifies
     * the same object.
     */
    public class Waiter {
        public Object lock;

        public Waiter(Object _lock) { lock = _lock; }
    }
    /**
     * Both maps are keyed by the UUID that send attaches to each message.
     */
    public HashMap<UUID, Waiter> m_sendWaiters = new HashMap<>();
    public HashMap<UUID, JSONObject> m_sendResponses = new HashMap<>();

    public DiagnosticsInterface m_registeredInterface;

    public DiagnosticsProxy(int nSessionId,DiagnosticsInterface registeredInterface) {
        m_diagEvents = new DiagnosticsEvents(nSessionId);
        m_registeredInterface = registeredInterface;

        m_diagEvents.OnStart(new EventHandler() {
            @Override public void onEvent(Object event) {

                DiagnosticsEvents.StartEvent startEvent = (DiagnosticsEvents.StartEvent)event;
                m_registeredInterface.onTestStart(startEvent.params);
            }
        });

        m_diagEvents.OnPost(new EventHandler() {
            @Override public void onEvent(Object event) {

                DiagnosticsEvents.PostEvent postEvent = (DiagnosticsEvents.PostEvent)event;

                JSONObject post = postEvent.post;

                // The actions are checked in this order and the first match wins; a post with any
                // other action, or with none, triggers no call.
                if (Notifications.isCancel(post)) {
                    m_registeredInterface.onTestCancel();
                }
                else if (Notifications.isSkip(post)) {
                    m_registeredInterface.onTestSkip();
                }
                else if (Notifications.isCancelBackKey(post)) {
                    m_registeredInterface.onTestCancelBackKey();
                }
            }
        });

        m_diagEvents.OnSendResponse(new EventHandler() {
            @Override public void onEvent(Object event) {

                DiagnosticsEvents.SendResponseEvent sendResponseEvent = (DiagnosticsEvents.SendResponseEvent)event;

                UUID sendID = sendResponseEvent.id;

                JSONObject sendResponse = sendResponseEvent.sendResponse;

                try {
                    Waiter w = m_sendWaiters.get(sendID);
                    // A response whose UUID no sender registered is dropped. The response is
                    // stored under the waiter's lock before notify, so a sender checking the map
                    // under the same lock either sees the response or is already waiting and gets
                    // woken.
                    if (w != null) {
                        synchronized (w.lock) {
                            m_sendResponses.put(sendID, sendResponse);
                            w.lock.notify();
                        }
                    }
                }
                catch (Exception ex) {
                    LogUtil.logError("[DiagnosticsProxy] (DiagnosticsProxy) Exception: "+ex.getMessage());
                }
            }
        });
    }

    //-----------------------------------------------------------------------------------
    // Messages builder
    //-----------------------------------------------------------------------------------

    public static class Question {
        public static class Type {
            public static final String NORMAL = "normal";
        }
        
        public static JSONObject option(String caption, String id) {
            JSONObject json = new JSONObject();
            try {
                json.put("caption", caption).put("id", id);
            }
            catch (Exception ex) {
                LogUtil.logError("[DiagnosticsProxy] (option) Exception: "+ex.getMessage());
            }
            return json;
        } 
    }

    public static class Notifications {

        public static final String ASK = "ask";
        public static final String ANSWER = "answer";
        public static final String CANCEL = "cancel";
        public static final String CANCEL_BACK_KEY = "cancelBackKey";
        public static final String SKIP = "skip";

        /**
         * Builds {"action": action, "args": args}, the shape every message here uses; isAction
         * reads the "action" key back.
         */
        public static JSONObject base(String action, JSONObject args) {
            JSONObject json = new JSONObject();
            try {
                json.put("action", action);
                json.put("args", args);
            }
            catch (Exception ex) {
                LogUtil.logError("[DiagnosticsProxy] (base) Exception: "+ex.getMessage());
            }

            return json;
        }
        
        public static boolean isAction(JSONObject msg, String action) {
            boolean ok = false;
            try {
                // Requires an exact string match. A missing "action" key or a null message throws,
                // the exception is caught, and the result is false.
                ok = msg.getString("action").compareTo(action)==0;
            }
            catch (Exception ex) {
                LogUtil.logError("[DiagnosticsProxy] (isAction) Exception: "+ex.getMessage());
            }
            return ok;
        }

        /**
         * Nests the answer at args.answer, which is the path askUser reads: answer({"id":"yes"})
         * gives {"action":"answer","args":{"answer":{"id":"yes"}}}.
         */
        public static JSONObject answer(JSONObject answer) {
            JSONObject json = new JSONObject();
            try {
                json = base(Notifications.ANSWER, (new JSONObject()).put("answer", answer));
            }
            catch (JSONException ex) {
                LogUtil.logError("[DiagnosticsProxy] (answer) Exception: "+ex.getMessage());
            }
            return json;
        }

        public static JSONObject ask(String type, String title, String description, JSONArray options, Context context) {
            JSONObject json = new JSONObject();
            if (type==null || type.length()==0) {
                type = Question.Type.NORMAL;
            }


            try {
                json = base(Notifications.ASK,
                             new JSONObject()
                                     .put("type", type)
                                     .put("title", title)
                                     .put("description", description)
                                     .put("options", options)
                                     .put("context", context));
            }
            catch (JSONException ex) {
                LogUtil.logError("[DiagnosticsProxy] (ask) Exception: "+ex.getMessage());
            }
            return json;
        }

        public static JSONObject cancel() {
            return base(Notifications.CANCEL,new JSONObject());
        }

        public static boolean isCancel(JSONObject msg) {
            return isAction(msg, Notifications.CANCEL);
        }

        public static JSONObject skip() {
            return base(Notifications.SKIP,new JSONObject());
        }

        public static boolean isSkip(JSONObject msg) {
            return isAction(msg, Notifications.SKIP);
        }

        public static JSONObject cancelBackKeyPressed() {
            return base(Notifications.CANCEL_BACK_KEY,new JSONObject());
        }

        public static boolean isCancelBackKey(JSONObject msg) {
            return isAction(msg, Notifications.CANCEL_BACK_KEY);
        }

        public static boolean isAnswer(JSONObject msg) {
            return isAction(msg, Notifications.ANSWER);
        }

        public static boolean isAsk(JSONObject msg) {
            return isAction(msg, Notifications.ASK);
        }

    }

    //-----------------------------------------------------------------------------------
    // Proxy interface
    //-----------------------------------------------------------------------------------
    private JSONObject send(JSONObject message, final ResponseCallback callback) {
        JSONObject out = null;

        // A fresh UUID per call ties this message to its response, because the response event must
        // carry the same ID to be matched.
        final UUID sendID = UUID.randomUUID();

        final Object waiter = new Object();

        try {
            // set up the waiter
            synchronized(m_sendWaiters) {
                // The waiter is registered before the message is posted. If a response arrives
                // while Send is still running and no waiter is registered yet, the reply is
                // dropped and nothing ever wakes this sender.
                m_sendWaiters.put(sendID, new Waiter(waiter));
            }

            m_diagEvents.Send(message, sendID);

            if (callback != null) {
                // With a callback, the wait moves to a new thread and send returns null at once;
                // the callback later receives the whole response message.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            synchronized (waiter) {
                                // Checking the map under the lock before waiting covers a response
                                // stored earlier, for example one delivered during Send. Without
                                // this check, the thread would wait for a notify that has already
                                // happened.
                                if (!m_sendResponses.containsKey(sendID)) { // no response yet, so wait
                                    waiter.wait();
                                }
                                callback.onResponse(m_sendResponses.get(sendID));
                            }
                        } catch (Exception ex) {
                            LogUtil.logError("[DiagnosticsProxy] (send) Exception_1: " + ex.getMessage());
                        }
                    }
                }).start();
            }
            else {
                // Without a callback, the calling thread blocks here until the response is stored;
                // an exception such as an interrupt is logged, and null is returned.
                synchronized(waiter) {
                    if (!m_sendResponses.containsKey(sendID)) { // no response yet, so wait
                        waiter.wait();
                    }
                    out = m_sendResponses.get(sendID);
                }
            }
        }
        catch (Exception ex) {
            LogUtil.logError("[DiagnosticsProxy] (send) Exception_2: "+ex.getMessage());
        }

        return out;
    }


    @SuppressWarnings("unused")
    public void        done(DiagnosticsResultBuilder results) {
        // build returns the builder's own object, so the results are posted in their state at this
        // call.
        m_diagEvents.Done(results.build());
    }
    public void        ready() {
        m_diagEvents.Ready();
    }
    /**
     * Sends an ask message and extracts args.answer from the reply. With a callback, it returns
     * null at once and passes only the extracted answer to the callback; if the reply lacks that
     * path, the error is logged and the callback is not called. Without a callback, it returns the
     * answer, or null if no reply was obtained or the path is missing.
     */
    public JSONObject  askUser(String caption, String description, String type, JSONArray options, final ResponseCallback callback, Context context) {
        JSONObject r = null;

        JSONObject request = Notifications.ask(type, caption, description, options, context);
        if (callback != null) {
            send(request, new ResponseCallback() {
                @Override public void onResponse(JSONObject response) {
                    JSONObject answer = null;
                    try {
                        answer = response.getJSONObject("args").getJSONObject("answer");
                        callback.onResponse(answer);
                    }
                    catch (JSONException ex) {
                        LogUtil.logError("[DiagnosticsProxy] (askUser) Exception_1: "+ex.getMessage());
                    }
                }
            });
        }
        else {
            JSONObject response = send(request, null);
            try {
                if (response != null) {
                    r = response.getJSONObject("args").getJSONObject("answer");
                }
            }
            catch (JSONException ex) {
                LogUtil.logError("[DiagnosticsProxy] (askUser) Exception_2: "+ex.getMessage());
            }
        }

        return r;
    }


}
