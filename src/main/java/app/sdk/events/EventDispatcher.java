package app.sdk.events;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * An event dispatcher is no more than a callback handle with the ease of forwarding the result.
 */
public class EventDispatcher implements Serializable {

	/**
	 * The Listener.
	 */
	public JsonCallback listener = null;

	/**
	 * Dispatch.
	 *
	 * @param data the data
	 */
	public void dispatch(JSONObject data) {
		// With no listener set, the data is dropped, not queued for a later listener.
		if (listener != null) {
			listener.onResult(data);
		}
	}
}
