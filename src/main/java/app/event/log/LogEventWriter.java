/*
 * Writes one LogEvent into an Apollo input writer, emitting each field under its wire name in a
 * fixed order. Event sources go to TagListWriter, and a present package version goes to
 * PackageVersionWriter.
 */
package app.event.log;

import com.apollographql.apollo.api.internal.InputFieldMarshaller;
import com.apollographql.apollo.api.internal.InputFieldWriter;

import java.io.IOException;

public class LogEventWriter implements InputFieldMarshaller {
    public final LogEvent event;

    public LogEventWriter(LogEvent event) {
        this.event = event;
    }

    @Override
    public void marshal(InputFieldWriter w) throws IOException {
        w.writeString("event_time", event.eventTime);
        w.writeString("event_id", event.eventId);
        w.writeString("event_type", event.eventType);
        w.writeString("framework_id", event.frameworkId);
        // eventInfo goes through the JSON custom type rather than being written as a plain string.
        w.writeCustom("event_info", CustomType.JSON, event.eventInfo);
        // Severity is sent as its rawValue string, not as the enum constant.
        w.writeString("event_severity", event.severity.rawValue);
        w.writeList("event_source", new TagListWriter(this));
        // Context and package_version are written only when defined. When it is set,
        // package_version may be written as null.
        if (event.context.defined) {
            w.writeCustom("context", CustomType.JSON, event.context.value);
        }
        if (event.packageVersion.defined) {
            w.writeObject("package_version", event.packageVersion.value != null ? new PackageVersionWriter(event.packageVersion.value) : null);
        }
    }
}
