package app.event.log;

import e.b.a.i.j_2;
import e.b.a.i.k_2;
import e.b.a.i.v.f_2;

import java.util.List;
import java.util.Map;

/**
 * A log event. Its fields are written under event_time, event_id, event_type, framework_id,
 * event_info, event_severity, event_source, context and package_version.
 */
public final class LogEvent implements k_2 {
    /** Cached result of {@link #hashCode()}. */
    public transient volatile int cachedHashCode;
    /** Whether {@link #cachedHashCode} has been computed. */
    public transient volatile boolean hashCodeComputed;
    /**
     * All nine fields must be non-null, because equals and hashCode call a method on each one.
     */
    public final String eventTime;
    public final String eventId;
    public final String eventType;
    public final String frameworkId;
    /**
     * Details of the event, written as JSON.
     */
    public final Map eventInfo;
    public final Severity severity;
    /**
     * Origin of the event
     */
    public final List<String> eventSources;
    /**
     * Extra contextual information, written as JSON when defined.
     */
    public final j_2<Map> context;
    public final j_2<PackageVersion> packageVersion;

    public LogEvent(String eventTime,
        String eventId,
        String eventType,
        String frameworkId,
        Map eventInfo,
        Severity severity,
        List<String> eventSources,
        j_2<Map> context,
        j_2<PackageVersion> packageVersion) {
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
    public f_2 a() {
        return new LogEventWriter(this);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof LogEvent) {
            LogEvent other = (LogEvent) o;
            // Equality compares every field, including the context and packageVersion wrappers.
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
        // The hash is computed once and cached, so the contents of eventInfo, eventSources and
        // context must not change after the first call.
        if (!hashCodeComputed) {
            // Starting from seed 0xf4243, the hash XORs in each field's hash and multiplies the
            // running value by 1000003. Reordering the fields changes every hash.
            cachedHashCode = ((((((((eventTime.hashCode() ^ 0xf4243) * 1000003 ^ eventId.hashCode()) * 1000003
                ^ eventType.hashCode()) * 1000003 ^ frameworkId.hashCode()) * 1000003 ^ eventInfo.hashCode()) * 1000003
                ^ severity.hashCode()) * 1000003 ^ eventSources.hashCode()) * 1000003 ^ context.hashCode())
                * 1000003 ^ packageVersion.hashCode();
            // Set after cachedHashCode. Both fields are volatile, so a thread that sees true also
            // sees the stored hash.
            hashCodeComputed = true;
        }
        return cachedHashCode;
    }
}
