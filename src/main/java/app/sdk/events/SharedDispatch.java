/*
 * Holds one static EventDispatcher, which EventForwarder sends its results to.
 */
package app.sdk.events;

public class SharedDispatch {

	public final static EventDispatcher dispatcher = new EventDispatcher();
}
