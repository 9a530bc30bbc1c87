/*
 * Holds a list of log events as a GraphQL input value. marshaller() passes it to EventBatchWriter,
 * which writes the list under events. Equality and the cached hash depend only on that list.
 */
package app.event.log;

import com.apollographql.apollo.api.InputType;
import com.apollographql.apollo.api.internal.InputFieldMarshaller;

import java.util.List;

public final class EventBatch implements InputType {
    /** Cached result of {@link #hashCode()}. */
    public transient volatile int cachedHashCode;
    /** Whether {@link #cachedHashCode} has been computed. */
    public transient volatile boolean hashCodeComputed;
    public final List<LogEvent> events;

    public EventBatch(List<LogEvent> events) {
        this.events = events;
    }

    @Override
    public InputFieldMarshaller marshaller() {
        return new EventBatchWriter(this);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof EventBatch) {
            EventBatch other = (EventBatch) o;
            return events.equals(other.events);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash is computed on the first call as 1000003 XOR the list hash, then reused. The
        // flag is written after the value, so under volatile ordering a thread that sees the flag
        // true also sees the stored hash.
        if (!hashCodeComputed) {
            cachedHashCode = 0xf4243 ^ events.hashCode();
            hashCodeComputed = true;
        }
        return cachedHashCode;
    }
}
