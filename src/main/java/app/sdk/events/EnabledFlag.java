/*
 * Serializable holder for a single Boolean flag that starts as true.
 */
package app.sdk.events;

import java.io.Serializable;

public class EnabledFlag implements Serializable {

	public Boolean enabled = true;
}
