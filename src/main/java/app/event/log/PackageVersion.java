/*
 * Pairs a raw and a normalized version string as a GraphQL input value. PackageVersionWriter
 * writes it, and equality and the cached hash use both strings.
 */
package app.event.log;

import com.apollographql.apollo.api.InputType;
import com.apollographql.apollo.api.internal.InputFieldMarshaller;

public final class PackageVersion implements InputType {
    /** Cached result of {@link #hashCode()}. */
    public transient volatile int cachedHashCode;
    /** Whether {@link #cachedHashCode} has been computed. */
    public transient volatile boolean hashCodeComputed;
    public final String raw;
    public final String normalized;

    public PackageVersion(String raw, String normalized) {
        this.raw = raw;
        this.normalized = normalized;
    }

    @Override
    public InputFieldMarshaller marshaller() {
        return new PackageVersionWriter(this);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof PackageVersion) {
            PackageVersion other = (PackageVersion) o;
            return raw.equals(other.raw) && normalized.equals(other.normalized);
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (!hashCodeComputed) {
            // With r and n as the two string hashes, the result is (r ^ 1000003) * 1000003 ^ n in
            // wrapping int arithmetic. Because r is scrambled and n is not, swapping raw and
            // normalized generally gives a different hash.
            cachedHashCode = (raw.hashCode() ^ 0xf4243) * 1000003 ^ normalized.hashCode();
            hashCodeComputed = true;
        }
        return cachedHashCode;
    }
}
