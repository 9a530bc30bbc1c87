/*
 * Promise callback that sends a completion result through MessageTransport.dispatch with role
 * "done", then removes the pending promise under its callbackId so it is settled once.
 */
package app.events.bridge;

import app.bridge.Promise;

public class DoneCallback implements Promise.Callback {
    public final MessageTransport transport;
    public final String callbackId;

    public DoneCallback(MessageTransport transport, String callbackId) {
        this.transport = transport;
        this.callbackId = callbackId;
    }

    @Override
    public void onTrigger(Object data) {
        transport.dispatch("done", callbackId, data);
        transport.pendingMessages.remove(callbackId);
    }
}
