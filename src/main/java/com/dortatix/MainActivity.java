/*
 * Entry activity that turns a launch or a later intent into a request for the SDK's AppActivity.
 * Each intent is first reduced to launchData, then passed to a shared, lazily created
 * DynamicLinkHandler along with the Holder listener. When onResult fires, executeFlow builds the
 * JSON flow input from the link data, or from launchData if the result is null, and starts
 * AppActivity. If an AppActivity instance is already running, it is also updated in place and its
 * web view reloaded. A listener set on the receiver's dispatcher finishes this activity.
 */
package com.dortatix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.dynamiclink.DynamicLinkHandler;
import app.sdk.events.EnabledFlag;
import app.sdk.events.EventDispatcher;
import app.sdk.events.EventForwarder;
import app.sdk.events.FinishActivityTask;
import app.sdk.events.JsonCallback;
import app.sdk.events.SdkLoadedReceiver;
import app.sdk.events.SharedDispatch;
import app.logging.LogUtil;

import com.dortatix.sdk.AppActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Latest intent extras in JSON form; replaced on every create or new intent, and used as the
   * fallback input when the deep-link result is null.
   */
  public JSONObject launchData = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    launchData = parseIntentParams(intent);

    // The handler instance is a static field shared by both entry points, so only the first call
    // that finds it missing creates it.
    if (DynamicLinkHandler.instance == null) {
      DynamicLinkHandler.instance = new DynamicLinkHandler();
    }
    DynamicLinkHandler.instance.handleDeepLink(intent, intentListener);
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    launchData = parseIntentParams(intent);

    if (DynamicLinkHandler.instance == null) {
      DynamicLinkHandler.instance = new DynamicLinkHandler();
    }
    DynamicLinkHandler.instance.handleDeepLink(intent, intentListener);
  }

  public final Holder intentListener = new Holder(this);

  public static class Holder extends DynamicLinkHandler.ActivityHolder {
    public final MainActivity activity;

    public Holder(MainActivity activity) {
      this.activity = activity;
    }

    public void onResult(JSONObject extra) {
      // A null result falls back to launchData from the most recent intent; executeFlow then adds
      // callingApplication to whichever object it receives.
      executeFlow(activity, extra != null ? extra : activity.launchData);
    }
  }

  public final JSONObject parseIntentParams(Intent intent){
    JSONObject jsonObject = new JSONObject();
    Bundle extras = intent.getExtras();
    // Only the agentSocketName string extra is copied; with no extras or no such key the result is
    // an empty object, which executeFlow treats as having no link data.
    String agentSocketName = extras != null && extras.containsKey("agentSocketName")
        ? extras.getString("agentSocketName") : null;

    /* If value of agentSocketName exists, add it to json object */
    try {
      if(agentSocketName != null) jsonObject.put("agentSocketName", agentSocketName);
    }catch (JSONException ignored){
      //Nothing to do here
    }

    return jsonObject;
  }

  // Builds the flow input from the link data and launches the SDK activity
  public static void executeFlow(MainActivity activity, JSONObject logData){
    final JSONObject mobileLaunchpadFlowInput = new JSONObject();
    final JSONObject autoLaunchFlow = new JSONObject();
    try {
      // Example: linkParameters {journeyId: j1, categoryId: c2} yields autoLaunchFlow {path:
      // categories/c2, journeyId: j1}; optString returns an empty string for missing keys, so
      // absent ids are simply skipped.
      if (logData != null && logData.length() > 0) {
        JSONObject linkParameters = logData.optJSONObject("linkParameters");
        if (linkParameters != null) {
          final String journeyId = linkParameters.optString("journeyId");
          final String categoryId = linkParameters.optString("categoryId");
          try {
            if(!categoryId.isEmpty()) autoLaunchFlow.put("path",  "categories/" + categoryId);
            if(!journeyId.isEmpty()) autoLaunchFlow.put("journeyId", journeyId);
          }catch (Exception exc){
            Log.e("mce", "[MainActivity] (executeFlow) failed to add journeyId & categoryId: " + exc);
          }
        }else if (logData.has("journeyId")){
          try {
            autoLaunchFlow.put("journeyId", logData.getString("journeyId"));
          }catch (JSONException exc){
            Log.e("mce", "[MainActivity] (executeFlow) failed to add journeyId: " + exc);
          }
        }
      }

      if (logData == null) logData = new JSONObject();
      // This writes into the caller's object, overwriting any existing callingApplication value.
      logData.put("callingApplication", "unknown");

      autoLaunchFlow.put("logData", logData);
      mobileLaunchpadFlowInput.put("autoLaunchFlow", autoLaunchFlow);
      Log.e("mce", "[MainActivity] (executeFlow) mobileLaunchpadFlowInput: " + mobileLaunchpadFlowInput);
    } catch (JSONException e) {
      Log.e("mce", "[MainActivity] (executeFlow) failed to create flowInput: " + e);
    }

    final EnabledFlag options = new EnabledFlag();
    final EventDispatcher promise = new EventDispatcher();
    promise.listener = new EventForwarder();

    final Intent intent = new Intent(activity, AppActivity.class);
    final Bundle extras = new Bundle();
    extras.putSerializable("promise", promise);
    extras.putSerializable("options", options);
    // The flow input travels as a string, while promise and options are passed as serializable
    // objects.
    extras.putSerializable("flowInput", mobileLaunchpadFlowInput.toString());
    intent.putExtras(extras);

    if (AppActivity.currentActivity != null) {

      AppActivity.currentActivity.updateMembersFromExtras(extras);
      AppActivity.currentActivity.updateHeaderColor();
      EnabledFlag localOptions = AppActivity.currentActivity.options;
      EventDispatcher localPromise = AppActivity.currentActivity.promise;
      // Options and promise are read after updateMembersFromExtras, so the new page-load task uses
      // whatever that call left on the running activity.
      AppActivity.currentActivity.webView.pageLoadListener = new FinishActivityTask(AppActivity.currentActivity, localPromise, localOptions);
      AppActivity.currentActivity.webView.setFlowInput(AppActivity.currentActivity.flowInput);
      AppActivity.currentActivity.webView.reload();

    }

    try{
      activity.startActivity(intent);
    }catch (Exception exception){
      LogUtil.logError("[mceSDK] (execute) failed to startActivity, Exception " + exception);
      // Retries once with the new-task flag; a second failure is not caught.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      activity.startActivity(intent);
    }

    SdkLoadedReceiver receiver = new SdkLoadedReceiver(SharedDispatch.dispatcher, activity);
    JsonCallback callback = (ev) -> activity.finish();
    EventDispatcher receiverPromise = receiver.dispatcher;
    // Without a dispatcher on the receiver, nothing here finishes this activity.
    if (receiverPromise == null) {
      LogUtil.logWarn("[mceSDKHandler] (onDone) promise is null, Ignoring call to onDone");
    } else {
      receiverPromise.listener = callback;
    }
  }



}
