package app.event.log;

import e.b.a.i.v.f_2;
import e.b.a.i.v.g_2;

public class EventBatchWriter implements f_2 {
    public final EventBatch batch;

    public EventBatchWriter(EventBatch batch) {
        this.batch = batch;
    }

    @Override
    public void a(g_2 w) {
        // Events are written under "events" as a list, one item per entry.
        w.c("events", new EventListWriter(this));
    }
}
