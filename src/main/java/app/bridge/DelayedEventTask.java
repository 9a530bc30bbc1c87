/*
 * Runnable that, when executed, packs a name and data into a JSONObject of shape {name, data}, the
 * same shape emitEvent builds, and broadcasts it through a Promise. Every exception is caught and
 * logged, so run never throws into whatever executor or handler calls it.
 */
package app.bridge;

import app.logging.LogUtil;

import org.json.JSONObject;

public class DelayedEventTask implements Runnable {

    public final Promise promise;
    public final String eventName;
    public final Object eventData;

    public DelayedEventTask(Promise promiseObject, String name, Object data) {
        this.promise = promiseObject;
        this.eventName = name;
        this.eventData = data;
    }

    @Override
    public void run() {
        try {
            JSONObject event = new JSONObject();
            event.put("name", this.eventName);
            event.put("data", this.eventData);
            this.promise.broadcast(event);
            LogUtil.logError("[Promise] (delayedEvent) Sent!!");
        } catch (Exception e) {
            LogUtil.logError("[Promise] (delayedEvent) Exception: " + e);
        }
    }
}
