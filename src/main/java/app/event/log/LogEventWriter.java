package app.event.log;

import e.b.a.i.v.f_2;
import e.b.a.i.v.g_2;

public class LogEventWriter implements f_2 {
    public final LogEvent event;

    public LogEventWriter(LogEvent event) {
        this.event = event;
    }

    @Override
    public void a(g_2 w) {
        w.d("event_time", event.eventTime);
        w.d("event_id", event.eventId);
        w.d("event_type", event.eventType);
        w.d("framework_id", event.frameworkId);
        w.a("event_info", CustomType.JSON, event.eventInfo);
        // Writes the severity's value string, not the enum name.
        w.d("event_severity", event.severity.value);
        w.c("event_source", new TagListWriter(this));
        // Context and package_version are written only when their b flag is set. When it is set,
        // package_version may be written as null.
        if (event.context.b) {
            w.a("context", CustomType.JSON, event.context.a_4);
        }
        if (event.packageVersion.b) {
            w.b("package_version", event.packageVersion.a_4 != null ? new PackageVersionWriter(event.packageVersion.a_4) : null);
        }
    }
}
