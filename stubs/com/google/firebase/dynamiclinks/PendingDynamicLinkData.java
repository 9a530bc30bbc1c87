package com.google.firebase.dynamiclinks;

import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.dynamiclinks.internal.DynamicLinkData;

/**
 * Stand-in for Firebase Dynamic Links' resolved link (not served by the registry).
 */
public class PendingDynamicLinkData {
    private final DynamicLinkData data;

    public PendingDynamicLinkData(DynamicLinkData data) {
        this.data = data;
    }

    public Uri getLink() {
        return data.deepLink != null ? Uri.parse(data.deepLink) : null;
    }

    public int getMinimumAppVersion() {
        return data.minVersion;
    }

    public long getClickTimestamp() {
        return data.clickTimestamp;
    }

    public Bundle getExtensions() {
        return data.extensions;
    }
}
