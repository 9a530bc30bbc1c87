/*
 * Serializable callback that receives one JSONObject result.
 */
package app.sdk.events;

import java.io.Serializable;

import org.json.JSONObject;

public interface JsonCallback extends Serializable {
    void onResult(JSONObject jsonObject);
}
