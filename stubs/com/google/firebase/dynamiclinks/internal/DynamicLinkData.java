package com.google.firebase.dynamiclinks.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

/**
 * Stand-in for Firebase Dynamic Links' parcelled link data (not served by the registry). As in
 * the library, the short dynamic link is kept in the private field zzj.
 */
public class DynamicLinkData extends AbstractSafeParcelable {
    public final String deepLink;
    public final int minVersion;
    public final long clickTimestamp;
    public final Bundle extensions;
    private final String zzj;

    public DynamicLinkData(String deepLink, int minVersion, long clickTimestamp, Bundle extensions, String shortLink) {
        this.deepLink = deepLink;
        this.minVersion = minVersion;
        this.clickTimestamp = clickTimestamp;
        this.extensions = extensions;
        this.zzj = shortLink;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(deepLink);
        out.writeInt(minVersion);
        out.writeLong(clickTimestamp);
        out.writeBundle(extensions);
        out.writeString(zzj);
    }

    public static final Parcelable.Creator<DynamicLinkData> CREATOR = new Parcelable.Creator<DynamicLinkData>() {
        @Override
        public DynamicLinkData createFromParcel(Parcel in) {
            return new DynamicLinkData(in.readString(), in.readInt(), in.readLong(), in.readBundle(DynamicLinkData.class.getClassLoader()), in.readString());
        }

        @Override
        public DynamicLinkData[] newArray(int size) {
            return new DynamicLinkData[size];
        }
    };
}
