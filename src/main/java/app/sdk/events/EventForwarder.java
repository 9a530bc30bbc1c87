/*
 * Passes every received JSON result to SharedDispatch's static dispatcher.
 */
package app.sdk.events;

import org.json.JSONObject;

public class EventForwarder implements JsonCallback {

	@Override
	public void onResult(JSONObject data) {
		SharedDispatch.dispatcher.dispatch(data);
	}
}
