package app.event.log;

import com.apollographql.apollo.api.internal.InputFieldWriter;

import java.io.IOException;

/**
 * Writes the event sources of a {@link LogEvent} as a list of strings.
 */
public class TagListWriter implements InputFieldWriter.ListWriter {
    public final LogEventWriter eventWriter;

    public TagListWriter(LogEventWriter eventWriter) {
        this.eventWriter = eventWriter;
    }

    @Override
    public void write(InputFieldWriter.ListItemWriter out) throws IOException {
        // Reads the sources through the parent writer's event and writes each string in list
        // order.
        for (String s: eventWriter.event.eventSources) {
            out.writeString(s);
        }
    }
}
