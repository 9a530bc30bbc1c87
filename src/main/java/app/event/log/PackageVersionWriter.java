/*
 * Writes a PackageVersion as a nested input object with two string fields, raw then normalized.
 * LogEventWriter creates one only for a defined, non-null package version.
 */
package app.event.log;

import com.apollographql.apollo.api.internal.InputFieldMarshaller;
import com.apollographql.apollo.api.internal.InputFieldWriter;

import java.io.IOException;

public class PackageVersionWriter implements InputFieldMarshaller {
    public final PackageVersion packageVersion;

    public PackageVersionWriter(PackageVersion packageVersion) {
        this.packageVersion = packageVersion;
    }

    @Override
    public void marshal(InputFieldWriter w) throws IOException {
        w.writeString("raw", packageVersion.raw);
        w.writeString("normalized", packageVersion.normalized);
    }
}
