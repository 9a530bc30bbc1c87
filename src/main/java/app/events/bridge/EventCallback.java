/*
 * Promise callback that forwards each trigger through MessageTransport.dispatch with role "event";
 * unlike the done and error callbacks it keeps the pending promise, so more events can follow.
 */
package app.events.bridge;

import app.bridge.Promise;

public class EventCallback implements Promise.Callback {
    public final MessageTransport transport;
    public final String callbackId;

    public EventCallback(MessageTransport transport, String callbackId) {
        this.transport = transport;
        this.callbackId = callbackId;
    }

    @Override
    public void onTrigger(Object data) {
        transport.dispatch("event", callbackId, data);
    }
}
