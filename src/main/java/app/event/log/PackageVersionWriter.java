package app.event.log;

import e.b.a.i.v.f_2;
import e.b.a.i.v.g_2;

public class PackageVersionWriter implements f_2 {
    public final PackageVersion packageVersion;

    public PackageVersionWriter(PackageVersion packageVersion) {
        this.packageVersion = packageVersion;
    }

    @Override
    public void a(g_2 w) {
        // Writes raw, then normalized, as plain string fields.
        w.d("raw", packageVersion.raw);
        w.d("normalized", packageVersion.normalized);
    }
}
