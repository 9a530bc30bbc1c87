/*
 * Writes an EventBatch into an Apollo input writer, emitting one field, events, as a list whose
 * items EventListWriter produces.
 */
package app.event.log;

import com.apollographql.apollo.api.internal.InputFieldMarshaller;
import com.apollographql.apollo.api.internal.InputFieldWriter;

import java.io.IOException;

public class EventBatchWriter implements InputFieldMarshaller {
    public final EventBatch batch;

    public EventBatchWriter(EventBatch batch) {
        this.batch = batch;
    }

    @Override
    public void marshal(InputFieldWriter w) throws IOException {
        w.writeList("events", new EventListWriter(this));
    }
}
