/*
 * Result codes, each carrying as rawValue the exact string given in its constructor call. $UNKNOWN
 * is an ordinary constant here; nothing in this enum maps unrecognised strings to it.
 */
package app.event.log;

public enum ResultCode {
    OK("OK"),
    OK_SCHEMA_WARNING("OK_SCHEMA_WARNING"),
    ERROR_JSON_PARSING("ERROR_JSON_PARSING"),
    ERROR_SCHEMA("ERROR_SCHEMA"),
    ERROR_LOG_TOO_LARGE("ERROR_LOG_TOO_LARGE"),
    ERROR_INVALID_TIME("ERROR_INVALID_TIME"),
    ERROR_SOURCE ("ERROR_SOURCE"),
    ERROR_STORAGE ("ERROR_STORAGE"),
    ERROR_OTHER ("ERROR_OTHER"),
    $UNKNOWN("$UNKNOWN");

    public final String rawValue;

    private ResultCode(String value) {
        this.rawValue = value;
    }
}
