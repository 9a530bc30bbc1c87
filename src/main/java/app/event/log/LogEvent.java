/*
 * Holds one log event as a GraphQL input value: required strings, a JSON map, a severity, a source
 * list, and two optional Input fields for context and package version. marshaller() returns a
 * LogEventWriter that emits the fields. equals compares all nine fields, and hashCode folds them
 * into one cached value.
 */
package app.event.log;

import app.sdk.api.logging.type.LogSeverity;

import com.apollographql.apollo.api.Input;
import com.apollographql.apollo.api.InputType;
import com.apollographql.apollo.api.internal.InputFieldMarshaller;

import java.util.List;
import java.util.Map;

/**
 * A log event. Its fields are written under event_time, event_id, event_type, framework_id,
 * event_info, event_severity, event_source, context and package_version.
 */
public final class LogEvent implements InputType {
    /** Cached result of {@link #hashCode()}. */
    public transient volatile int cachedHashCode;
    /** Whether {@link #cachedHashCode} has been computed. */
    public transient volatile boolean hashCodeComputed;
    public final String eventTime;
    public final String eventId;
    public final String eventType;
    public final String frameworkId;
    /**
     * Details of the event, written as JSON.
     */
    public final Map eventInfo;
    public final LogSeverity severity;
    /**
     * Origin of the event
     */
    public final List<String> eventSources;
    /**
     * Extra contextual information, written as JSON when defined.
     */
    public final Input<Map> context;
    /**
     * An optional nested input. When defined, its value may still be null, which LogEventWriter
     * writes as an explicit null package_version.
     */
    public final Input<PackageVersion> packageVersion;

    public LogEvent(String eventTime,
        String eventId,
        String eventType,
        String frameworkId,
        Map eventInfo,
        LogSeverity severity,
        List<String> eventSources,
        Input<Map> context,
        Input<PackageVersion> packageVersion) {
        this.eventTime = eventTime;
        this.eventId = eventId;
        this.eventType = eventType;
        this.frameworkId = frameworkId;
        this.eventInfo = eventInfo;
        this.severity = severity;
        this.eventSources = eventSources;
        this.context = context;
        this.packageVersion = packageVersion;
    }

    @Override
    public InputFieldMarshaller marshaller() {
        return new LogEventWriter(this);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof LogEvent) {
            LogEvent other = (LogEvent) o;
            // Each comparison calls equals on this object's field, so every field of the receiver
            // must be non-null for this to return normally. The other object's fields are only
            // passed as arguments.
            return eventTime.equals(other.eventTime)
                && eventId.equals(other.eventId)
                && eventType.equals(other.eventType)
                && frameworkId.equals(other.frameworkId)
                && eventInfo.equals(other.eventInfo)
                && severity.equals(other.severity)
                && eventSources.equals(other.eventSources)
                && context.equals(other.context)
                && packageVersion.equals(other.packageVersion);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same lazy caching as the other input types. The value is computed on the first
        // call, and the flag is set after it.
        if (!hashCodeComputed) {
            // The hash starts from the event time hash XOR 1000003 (0xf4243 is that number in
            // hex). Then, for each further field in declaration order, it multiplies by 1000003
            // and XORs in that field's hash. Int overflow wraps silently, and reordering the
            // fields changes every result.
            cachedHashCode = ((((((((eventTime.hashCode() ^ 0xf4243) * 1000003 ^ eventId.hashCode()) * 1000003
                ^ eventType.hashCode()) * 1000003 ^ frameworkId.hashCode()) * 1000003 ^ eventInfo.hashCode()) * 1000003
                ^ severity.hashCode()) * 1000003 ^ eventSources.hashCode()) * 1000003 ^ context.hashCode())
                * 1000003 ^ packageVersion.hashCode();
            hashCodeComputed = true;
        }
        return cachedHashCode;
    }
}
