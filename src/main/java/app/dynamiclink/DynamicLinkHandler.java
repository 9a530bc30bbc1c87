/*
 * Turns an incoming Android intent into a JSON object of deep-link values and delivers it to the
 * activity at most once per run. handleDeepLink first copies the intent's journeyId and extras
 * into the JSON. It then asks Firebase Dynamic Links to resolve the intent and, on the main
 * thread, adds link query parameters, click and accept times, referral data and campaign fields.
 * Success, failure, cancellation and a 3-second timeout all end in finish, whose handled flag lets
 * only the first call through. A minimum app version above 210324000 sends the user to the store
 * instead of delivering values.
 */
package app.dynamiclink;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;

import com.dortatix.MainActivity;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicLinkHandler {
    public static DynamicLinkHandler instance;
    /**
     * Set once a result has been delivered; finish ignores later calls until handleDeepLink resets
     * it for a new intent.
     */
    public boolean handled = false;

    /**
     * Empty base type; finish casts every holder to MainActivity.Holder, so callers pass that
     * subclass.
     */
    public abstract static class ActivityHolder {
    }

    /**
     * Only the first call after a reset acts: with upgrade it opens the app's store page and
     * closes the activity, otherwise it hands deepLinkValues, which may be null, to the holder's
     * onResult.
     */
    public final void finish(ActivityHolder activityHolder, boolean success, boolean upgrade, @Nullable JSONObject deepLinkValues) {
        if (!handled) {
            handled = true;
            if (upgrade) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The market URI is built from this app's own package name, so the store opens
                // this app's listing.
                intent.setData(Uri.parse("market://details?id=" + ((MainActivity.Holder) activityHolder).activity.getPackageName()));
                ((MainActivity.Holder) activityHolder).activity.startActivity(intent);
                ((MainActivity.Holder) activityHolder).activity.finish();
            } else {
                ((MainActivity.Holder) activityHolder).onResult(deepLinkValues);
            }
        }
    }

    public void handleDeepLink(@Nullable Intent intent, ActivityHolder activityHolder) {
        // With no intent the result is delivered at once with null values; handled is not reset
        // first, so if an earlier run already finished, this call does nothing.
        if (intent == null) {
            finish(activityHolder, false, false, null);
            return;
        }
        // Cleared before the timeout and listeners exist, so exactly one of them can deliver this
        // run's result.
        handled = false;
        final ScheduledExecutorService timeoutTask = Executors.newSingleThreadScheduledExecutor();
        // Falls back to the flow with no values if no task listener fires within 3 seconds. Each
        // listener shuts this executor down to cancel the fallback, and the fallback shuts it down
        // when it runs.
        timeoutTask.schedule(() -> {
            timeoutTask.shutdown();
            finish(activityHolder, false, false, null);
        }, 3, TimeUnit.SECONDS);
        // Kept in an AtomicInteger because the success lambda writes to it and lambdas may capture
        // only effectively final locals.
        AtomicInteger minAppVersion = new AtomicInteger();
        minAppVersion.set(0);
        JSONObject deepLinkValues = new JSONObject();

        // Stored up front; the extras loop below puts the same key again with the same value,
        // because journeyId is also an ordinary extra.
        String journeyId = intent.getStringExtra("journeyId");
        if (journeyId != null) {
            try {
                deepLinkValues.put("journeyId", journeyId);
            } catch (JSONException e) {
                Log.e("mce", "[DynamicLinkHandler] (handleDeepLink) failed to handle journeyId, Exception: " + e);
            }
        }

        Bundle deepLinkBundle = intent.getExtras();
        // Keys containing a dot are dropped whether their value is a Bundle or not. For example,
        // extras {utm: "x", android.intent.extra.REFERRER: ...} keep only utm. A nested Bundle
        // becomes a JSON object one level deep, and an empty nested Bundle is skipped.
        if (deepLinkBundle != null && deepLinkBundle.size() != 0) {
            for (final String key : deepLinkBundle.keySet()) {
                try {
                    if (deepLinkBundle.get(key) instanceof Bundle) {
                        Bundle deepLinkSubBundle = deepLinkBundle.getBundle(key);
                        if (deepLinkSubBundle != null && deepLinkSubBundle.size() > 0) {
                            JSONObject subJson = new JSONObject();
                            for (final String subKey : deepLinkSubBundle.keySet()) {
                                // A null value is stored as the string "null" rather than being
                                // left out.
                                subJson.put(subKey, deepLinkSubBundle.get(subKey) != null ? deepLinkSubBundle.get(subKey) : "null");
                            }
                            if (!key.contains(".")) {
                                deepLinkValues.put(key, subJson);
                            }
                        }
                    } else if (!key.contains(".")) {
                        deepLinkValues.put(key, deepLinkBundle.get(key) != null ? deepLinkBundle.get(key) : "null");
                    }
                } catch (Exception exception) {
                    // A failure on one key is logged and the loop moves on to the next key.
                    Log.e("mce", "[DynamicLinkHandler] (handleNotificationData) failed to add key to json: " + exception);
                }
            }
        }

        OnSuccessListener<PendingDynamicLinkData> onSuccessListener = data -> {
            try {
                // Cancels the pending fallback so it cannot deliver a second result.
                timeoutTask.shutdownNow();
                // Null data means no dynamic link was found; the values from the extras are
                // delivered as they are, and minAppVersion stays 0, so there is no upgrade.
                if (data != null) {
                    minAppVersion.set(data.getMinimumAppVersion());
                    Uri deepLink = data.getLink();
                    if (deepLink == null) {
                        // Uri.parse("null") has no query, so linkParameters ends up empty and
                        // deepLink is recorded as the text "null".
                        deepLink = Uri.parse("null");
                    }
                    Set<String> queryParameters = deepLink.getQueryParameterNames();
                    JSONObject deepLinkQueryJson = new JSONObject();
                    for (String parameter : queryParameters) {
                        // For a repeated parameter getQueryParameter gives the first value, so
                        // ?a=1&a=2 yields a: "1".
                        deepLinkQueryJson.put(parameter, deepLink.getQueryParameter(parameter));
                    }
                    deepLinkValues.put("linkParameters", deepLinkQueryJson);
                    deepLinkValues.put("minAppVersion", minAppVersion.get());
                    deepLinkValues.put("clickTimestamp", data.getClickTimestamp());
                    deepLinkValues.put("deepLink", deepLink.toString());

                    if (deepLinkBundle != null) {
                        // Referral details are read from the original intent extras, not from the
                        // resolved link data.
                        Bundle invitationData = deepLinkBundle.getBundle("com.google.android.gms.appinvite.REFERRAL_BUNDLE");
                        if (invitationData != null) {
                            deepLinkValues.put("openedFromPlayStore", invitationData.getBoolean("com.google.android.gms.appinvite.OPENED_FROM_PLAY_STORE"));
                            deepLinkValues.put("invitationId", invitationData.getString("com.google.android.gms.appinvite.INVITATION_ID"));
                        }
                    }

                    Bundle dynamicLinkData = data.getExtensions();
                    if (dynamicLinkData != null) {
                        // Analytics fields are nested two levels deep (scionData, then
                        // dynamic_link_app_open); if either bundle is absent, none of the six keys
                        // is added.
                        Bundle scionBundle = dynamicLinkData.getBundle("scionData");
                        if (scionBundle != null) {
                            Bundle dynamicLinkAppOpenScionBundle = scionBundle.getBundle("dynamic_link_app_open");
                            if (dynamicLinkAppOpenScionBundle != null) {
                                deepLinkValues.put("dynamicLinkAcceptTime", dynamicLinkAppOpenScionBundle.getLong("dynamic_link_accept_time"));
                                deepLinkValues.put("dynamicLinkName", dynamicLinkAppOpenScionBundle.getString("dynamic_link_link_name"));
                                deepLinkValues.put("dynamicLinkId", dynamicLinkAppOpenScionBundle.getString("dynamic_link_link_id"));
                                deepLinkValues.put("campaign", dynamicLinkAppOpenScionBundle.getString("campaign"));
                                deepLinkValues.put("medium", dynamicLinkAppOpenScionBundle.getString("medium"));
                                deepLinkValues.put("source", dynamicLinkAppOpenScionBundle.getString("source"));
                            }
                        }
                    }
                    Log.v("mce", "[DynamicLinkHandler] (handleDeepLink) succeeded to handle deepLinkValues");

                    if (!deepLinkValues.has("dynamicLinkId")) {
                        // Falls back to the short link read from the intent; if that returns null,
                        // JSONObject.put with a null value removes the mapping, so the key stays
                        // absent.
                        deepLinkValues.put("dynamicLinkId", getShortDynamicLink(intent));
                    }
                }
                // The upgrade is triggered only when the minimum version is strictly greater:
                // 210324001 opens the store, while 210324000 delivers the values.
                finish(activityHolder, deepLinkValues.length() > 0, minAppVersion.get() > 210324000, deepLinkValues);
            } catch (Exception exception) {
                Log.e("mce", "[DynamicLinkHandler] (handleDeepLink) Exception: " + exception);
                // Delivers whatever was gathered before the exception, still applying the version
                // check if minAppVersion was already set.
                finish(activityHolder, false, minAppVersion.get() > 210324000, deepLinkValues);
            }
        };

        OnFailureListener onFailureListener = e -> {
            // Like cancellation below, this cancels the timeout and delivers only the values taken
            // from the intent extras.
            timeoutTask.shutdownNow();
            Log.e("mce", "[DynamicLinkHandler] (handleDeepLink) onFailure: " + e);
            finish(activityHolder, false, false, deepLinkValues);
        };

        OnCanceledListener onCanceledListener = () -> {
            timeoutTask.shutdownNow();
            Log.e("mce", "[DynamicLinkHandler] (handleDeepLink) onCancel called");
            finish(activityHolder, false, false, deepLinkValues);
        };

        FirebaseDynamicLinks dls = FirebaseDynamicLinks.getInstance();
        Task<PendingDynamicLinkData> task = dls.getDynamicLink(intent);
        // Listeners run on the main thread; whichever fires first cancels the timeout, and finish
        // keeps any other caller from delivering again.
        task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, onSuccessListener)
                .addOnCanceledListener(TaskExecutors.MAIN_THREAD, onCanceledListener)
                .addOnFailureListener(TaskExecutors.MAIN_THREAD, onFailureListener);
    }

    public final String getShortDynamicLink(@Nullable Intent intent) {
        try {
            // Rebuilds the DynamicLinkData parcel stored as an intent extra.
            DynamicLinkData dynamicLinkData = SafeParcelableSerializer.deserializeFromIntentExtra(intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA", DynamicLinkData.CREATOR);
            // The short link is only held in a private field, so it is read reflectively
            Field field = DynamicLinkData.class.getDeclaredField("zzj");
            field.setAccessible(true);
            return (String) field.get(dynamicLinkData);
        } catch (Exception e) {
            Log.e("mce", "[DynamicLinkHandler] (getShortDynamicLink) Exception: " + e);
            // If the extra is absent or the field cannot be read, the exception is logged and null
            // is returned.
            return null;
        }
    }
}
