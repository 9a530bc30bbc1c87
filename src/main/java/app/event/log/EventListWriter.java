/*
 * Produces the items of the events list by walking the batch held by the owning EventBatchWriter,
 * one object per LogEvent, in list order.
 */
package app.event.log;

import com.apollographql.apollo.api.internal.InputFieldWriter;

import java.io.IOException;

public class EventListWriter implements InputFieldWriter.ListWriter {
    public final EventBatchWriter batchWriter;

    public EventListWriter(EventBatchWriter batchWriter) {
        this.batchWriter = batchWriter;
    }

    @Override
    public void write(InputFieldWriter.ListItemWriter out) throws IOException {
        for (LogEvent event: batchWriter.batch.events) {
            // A null entry is written as a null item rather than skipped, so the written list
            // keeps the batch's length.
            out.writeObject(event != null ? new LogEventWriter(event) : null);
        }
    }
}
