package app.event.log;

import e.b.a.i.v.g_2;

public class EventListWriter implements g_2.b {
    public final EventBatchWriter batchWriter;

    public EventListWriter(EventBatchWriter batchWriter) {
        this.batchWriter = batchWriter;
    }

    @Override
    public void a(g_2.a out) {
        for (LogEvent event: batchWriter.batch.events) {
            // Null entries are written as null items rather than skipped, so positions stay
            // aligned.
            out.a(event != null ? new LogEventWriter(event) : null);
        }
    }
}
