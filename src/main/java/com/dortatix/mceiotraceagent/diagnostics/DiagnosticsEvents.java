/*
 * Carries the events of one diagnostics session over the default EventBus and passes each one to
 * handler lists kept per event type. Callers register handlers with the On* methods, then publish
 * with Ready, Start, Post, Send, SendResponse or Done. Each publisher posts an inner event object,
 * and the matching onEvent subscriber runs its list only when the event's session ID equals this
 * instance's. A Done event for this session unregisters the instance from the bus, after which
 * none of its handlers run.
 */
package com.dortatix.mceiotraceagent.diagnostics;

import app.logging.LogUtil;

import de.greenrobot.event.EventBus;

import java.util.UUID;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosticsEvents {

    /**
     * Compared with each incoming event's session ID so that events from other sessions are
     * ignored.
     */
    public int m_nSessionId;
    public EventBus m_eventBus;

    /**
     * One handler list per event type. Handlers run in the order they were added, and a handler
     * added twice runs twice.
     */
    public Vector<EventHandler> m_onReadyRunnables = new Vector<>();
    public Vector<EventHandler> m_onStartRunnables = new Vector<>();
    public Vector<EventHandler> m_onPostRunnables = new Vector<>();
    public Vector<EventHandler> m_onSendRunnables = new Vector<>();
    public Vector<EventHandler> m_onSendResponseRunnables = new Vector<>();
    public Vector<EventHandler> m_onDoneRunnables = new Vector<>();


    public DiagnosticsEvents(int nSessionId) {
        m_nSessionId = nSessionId;

        m_eventBus = EventBus.getDefault();

        // Registration makes the onEvent methods below subscribers; without it no handler list
        // would ever run.
        m_eventBus.register(this);
    }

    // Ready Runnables
    //-----------------------------------------------------------------------------------
    public void OnReady(EventHandler runnable) {
        m_onReadyRunnables.add(runnable);
    }

    // Start Runnables
    //-----------------------------------------------------------------------------------
    public void OnStart(EventHandler runnable) {
        m_onStartRunnables.add(runnable);
    }

    // Post Runnables
    //-----------------------------------------------------------------------------------
    public void OnPost(EventHandler runnable) {
        m_onPostRunnables.add(runnable);
    }

    // Send Runnables
    //-----------------------------------------------------------------------------------
    public void OnSend(EventHandler runnable) {
        m_onSendRunnables.add(runnable);
    }

    // SendResponse Runnables
    //-----------------------------------------------------------------------------------
    public void OnSendResponse(EventHandler runnable) {
        m_onSendResponseRunnables.add(runnable);
    }

    // Done Runnables
    //-----------------------------------------------------------------------------------
    public void OnDone(EventHandler runnable) {
        m_onDoneRunnables.add(runnable);
    }

    // NotifyRunnables
    //-----------------------------------------------------------------------------------
    private void NotifyRunnables(DiagnosticsEvent event, Vector<EventHandler> runnables) {
        // Every registered instance receives every posted event of a given type, so this check
        // keeps sessions apart. With instances for sessions 3 and 5, a StartEvent created by
        // session 3 reaches both subscribers but runs only session 3's handlers.
        if (event.GetSessionID() == m_nSessionId) {
            for (EventHandler runnable : runnables) {
                runnable.onEvent(event);
            }
        }
    }

    //-----------------------------------------------------------------------------------
    // Event classes
    //-----------------------------------------------------------------------------------
    public class DiagnosticsEvent {
        /**
         * Reads the enclosing instance's field, so the ID is set by whichever DiagnosticsEvents
         * object constructed the event, not by a constructor argument.
         */
        public int GetSessionID() {return m_nSessionId;}
    }

    public class ReadyEvent extends DiagnosticsEvent {}

    public class StartEvent extends DiagnosticsEvent {
        public JSONObject params;
        public StartEvent(JSONObject _params) {
            super();

            params = _params;
        }
    }

    public class PostEvent extends DiagnosticsEvent {
        public JSONObject post;
        public PostEvent(JSONObject _post) {
            super();

            post = _post;
        }
    }

    public class SendEvent extends DiagnosticsEvent {
        public JSONObject send;
        public UUID id;

        public SendEvent(JSONObject _send, UUID _id) {
            super();

            send = _send;
            id = _id;
        }
    }

    public class SendResponseEvent extends DiagnosticsEvent {
        public JSONObject sendResponse;
        public UUID id;

        public SendResponseEvent(JSONObject _sendResponse, UUID _id) {
            super();

            sendResponse = _sendResponse;
            id = _id;
        }
    }

    public class DoneEvent extends DiagnosticsEvent {
        public JSONObject doneParams;
        public DoneEvent(JSONObject _doneParams) {
            super();

            doneParams = _doneParams;
        }
    }

    //-----------------------------------------------------------------------------------
    // Interfaces
    //-----------------------------------------------------------------------------------
    public void Ready() {
        m_eventBus.post(new ReadyEvent());
    }

    public void Start(JSONObject params) {
        m_eventBus.post(new StartEvent(params));
    }

    /**
     * Changes the caller's object in place by adding "type":"post" before posting; a null argument
     * throws before anything is posted.
     */
    @SuppressWarnings("unused")
    public void Post(JSONObject post) {
        try {
            post.put("type", "post");
        }
        catch (JSONException ex) {
            LogUtil.logError("[StartEvent] (Post) Exception: "+ex.getMessage());
        }
        m_eventBus.post(new PostEvent(post));
    }

    /**
     * Adds "context" (the ID as a string) and "type":"send" to the caller's object. The ID must
     * not be null, because toString on null throws before the event is posted.
     */
    public void Send(JSONObject send, UUID id) {
        try {
            send.put("context", id.toString());
            send.put("type", "send");
        }
        catch (JSONException ex) {
            LogUtil.logError("[SendEvent] (Send) Exception: "+ex.getMessage());
        }
        m_eventBus.post(new SendEvent(send,id));
    }

    /**
     * Unlike Post and Send, this passes the response object on unchanged; its ID is what links it
     * to the earlier Send.
     */
    public void SendResponse(JSONObject sendResponse, UUID id) {
        m_eventBus.post(new SendResponseEvent(sendResponse, id));
    }

    public void Done(JSONObject resultsParams) {
        m_eventBus.post(new DoneEvent(resultsParams));
    }

    //-----------------------------------------------------------------------------------
    // Subscribers
    //-----------------------------------------------------------------------------------
    @SuppressWarnings("unused")
    public void onEvent(ReadyEvent event) {
        NotifyRunnables(event, m_onReadyRunnables);
    }

    @SuppressWarnings("unused")
    public void onEvent(StartEvent event) {
        NotifyRunnables(event, m_onStartRunnables);
    }

    @SuppressWarnings("unused")
    public void onEvent(PostEvent event) {
        NotifyRunnables(event, m_onPostRunnables);
    }

    @SuppressWarnings("unused")
    public void onEvent(SendEvent event) {
        NotifyRunnables(event, m_onSendRunnables);
    }

    @SuppressWarnings("unused")
    public void onEvent(SendResponseEvent event) {
        NotifyRunnables(event, m_onSendResponseRunnables);
    }

    @SuppressWarnings("unused")
    public void onEvent(DoneEvent event) {
        // Handlers run before unregistering, so Done handlers still receive this event. The
        // session check stops another session's Done from unregistering this instance.
        NotifyRunnables(event, m_onDoneRunnables);
        // this session's test is over, stop receiving events
        if (event.GetSessionID() == m_nSessionId)
            m_eventBus.unregister(this);
    }
}
