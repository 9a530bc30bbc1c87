package app.sdk.events;

import java.io.Serializable;

/**
 * An empty serializable marker.
 */
public class SerializableMarker implements Serializable {
}
