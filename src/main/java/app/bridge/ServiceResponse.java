/*
 * Holds a JSON service reply and pulls the first value out of it. wrap swaps in an existing reply
 * and leaves the separate values array empty.
 */
package app.bridge;

import app.logging.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceResponse {

    public JSONObject response;
    public final JSONArray values;

    public ServiceResponse() {
        this.response = new JSONObject();
        this.values = new JSONArray();
    }

    public static ServiceResponse wrap(JSONObject res) {
        ServiceResponse serviceResponse = new ServiceResponse();
        serviceResponse.response = res;

        return serviceResponse;
    }

    // Reads values[0].value from the response, or null if it is missing.
    public Object getResponseValue() {
        Object output = null;

        try {
            // Reads the response's own "values" array, not the values field. A missing key, an
            // empty array or a non-object element throws and yields null.
            output = response.getJSONArray("values").getJSONObject(0).get("value");
        } catch (Exception e) {
            LogUtil.logDebugAlt("[ServiceResponse] Exception (getResponseValue): " + e.getClass().getSimpleName());
        }

        return output;
    }

}
