package app.sdk.events;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * This JsonCallback handle is to handle the trigger for Json result.
 */
public interface JsonCallback2 extends Serializable {

    /**
     * Handle void.
     *
     * @param json the json data/output
     */
    void handle(JSONObject json);
}
