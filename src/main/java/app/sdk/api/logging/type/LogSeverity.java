package app.sdk.api.logging.type;

/**
 * Severity of a log event as the logging API names it (event_severity). Values the API does not
 * know map to $UNKNOWN.
 */
public enum LogSeverity {
    CRITICAL("critical"),
    ERROR("error"),
    WARNING("warning"),
    INFO("info"),
    DEBUG("debug"),
    $UNKNOWN("$UNKNOWN");

    public final String rawValue;

    LogSeverity(String rawValue) {
        this.rawValue = rawValue;
    }
}
