/*
 * Promise callback that reports a failure through MessageTransport.dispatch with role "error",
 * then removes the pending promise under its callbackId so no later reply reaches it.
 */
package app.events.bridge;

import app.bridge.Promise;

public class ErrorCallback implements Promise.Callback {
    public final MessageTransport transport;
    public final String callbackId;

    public ErrorCallback(MessageTransport transport, String callbackId) {
        this.transport = transport;
        this.callbackId = callbackId;
    }

    @Override
    public void onTrigger(Object data) {
        transport.dispatch("error", callbackId, data);
        transport.pendingMessages.remove(callbackId);
    }
}
