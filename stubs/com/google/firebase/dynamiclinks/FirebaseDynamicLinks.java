package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;

/**
 * Stand-in for Firebase Dynamic Links (not served by the registry). Resolves without a server: the
 * link data the intent carries (extra com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA), else a
 * long dynamic link as the intent's data (https://host/?link=<deep link>&amv=<min version code>),
 * else no link (null).
 */
public class FirebaseDynamicLinks {
    public static final String EXTRA_DYNAMIC_LINK_DATA = "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA";

    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        DynamicLinkData data = SafeParcelableSerializer.deserializeFromIntentExtra(intent, EXTRA_DYNAMIC_LINK_DATA, DynamicLinkData.CREATOR);
        if (data != null) {
            return Tasks.forResult(new PendingDynamicLinkData(data));
        }
        Uri uri = intent.getData();
        if (uri != null && uri.isHierarchical() && uri.getQueryParameter("link") != null) {
            String amv = uri.getQueryParameter("amv");
            return Tasks.forResult(new PendingDynamicLinkData(new DynamicLinkData(uri.getQueryParameter("link"),
                    amv != null ? Integer.parseInt(amv) : 0, System.currentTimeMillis(), null, uri.toString())));
        }
        return Tasks.forResult(null);
    }
}
