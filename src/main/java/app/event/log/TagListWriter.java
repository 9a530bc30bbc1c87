package app.event.log;

import e.b.a.i.v.g_2;

/**
 * Writes the event sources of a {@link LogEvent} as a list of strings.
 */
public class TagListWriter implements g_2.b {
    public final LogEventWriter eventWriter;

    public TagListWriter(LogEventWriter eventWriter) {
        this.eventWriter = eventWriter;
    }

    @Override
    public void a(g_2.a out) {
        // Reads the sources through the parent writer's event and writes each string in list
        // order.
        for (String s: eventWriter.event.eventSources) {
            out.b(s);
        }
    }
}
