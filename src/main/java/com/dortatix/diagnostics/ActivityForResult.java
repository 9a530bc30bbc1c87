package com.dortatix.diagnostics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import app.logging.LogUtil;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.List;

/**
 * Starts an activity, wait for it to finish and handle the result.
 *
 * the result will be return as ActivityResultRunnable object.
 */
public class ActivityForResult extends AppCompatActivity {

  /**
   * Shared counter that gives each request a new key in mContextMap; it is never reset.
   */
  public static int globalContext = 0;
  public final static HashMap<Integer, ActivityResultRunnable> mContextMap = new HashMap<Integer, ActivityResultRunnable>();

  public int mContext = 0;

  public final static String EXTRA_INTENT             = "ActivityForResult.extra.intent";
  public final static String EXTRA_REQUEST_CODE       = "ActivityForResult.extra.requestCode";
  public final static String EXTRA_OPTIONS            = "ActivityForResult.extra.options";
  public final static String ACTION_CANCEL_ACTIVITY   = "ActivityForResult.action.cancel";
  public final static int ACTIVITY_NOT_FOUND          = -2;

  public abstract static class ActivityResultRunnable {
    public abstract void run(int resultCode, Intent data);
  }

  private boolean isActivityExists(Intent intent) {
    PackageManager packageManager = this.getPackageManager();
    // Uses MATCH_DEFAULT_ONLY, unlike isIntentWorks, which resolves with flags 0.
    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    return list.size() > 0;
  }

  public static boolean isIntentWorks(Context context, Intent intent) {
    // A null intent counts as not launchable.
    if (intent == null) {
      return false;
    }
    final ResolveInfo launchable = context.getPackageManager().resolveActivity(intent, 0);
    return launchable != null;
  }

  public static int startActivityForResult(Context context, Intent intent, ActivityResultRunnable run) {
    globalContext++;
    mContextMap.put(globalContext, run);
    Intent launchIntent = new Intent(context.getApplicationContext(), ActivityForResult.class);
    launchIntent.putExtra(EXTRA_INTENT, intent);
    launchIntent.putExtra(EXTRA_REQUEST_CODE, globalContext);
    // Needed when the context is not an activity
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(launchIntent);
    // The returned key is what cancel() expects.
    return globalContext;
  }

  public static int startActivityForResult(Context context, Intent intent, Integer requestCode, ActivityResultRunnable run) {
    globalContext++;
    // The runnable is stored under the counter, and the counter is what gets
    // forwarded, since onActivityResult looks up by that forwarded code.
    mContextMap.put(globalContext, run);
    Intent launchIntent = new Intent(context.getApplicationContext(), ActivityForResult.class);
    launchIntent.putExtra(EXTRA_INTENT, intent);
    launchIntent.putExtra(EXTRA_REQUEST_CODE, globalContext);
    // Needed when the context is not an activity
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(launchIntent);
    return globalContext;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    ActivityResultRunnable run = mContextMap.get(requestCode);
    // An unknown code finishes the activity without any callback.
    if (run == null) {
      this.finish();
      return;
    }

    // Removed before running so each runnable fires at most once, even if it throws.
    mContextMap.remove(requestCode);

    try {
      run.run(resultCode, data);
    } catch (Exception e) {
      LogUtil.logError("[ActivityForResult] (onActivityResult) Exception: " + e);
    }
    this.finish();
  }

  /**
   * Causes the activity to be destroyed.
   */
  public final BroadcastReceiver mCancelReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle extra = intent.getExtras();
      if (extra == null) {
        // No extra? Cancel request code is required
        return;
      }
      int requestCode = extra.getInt(EXTRA_REQUEST_CODE, 0);
      // 0 is the default for a missing extra, so it never matches a request.
      if (requestCode > 0 && requestCode == mContext) {
        ActivityForResult.this.finish();
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_activity_for_result);

    // Get the invoking intent and extras
    Intent invokeIntent = this.getIntent();
    Bundle extras = invokeIntent.getExtras();

    // Get the intent required to start an activity to retrieve the result
    Intent intent = extras.getParcelable(EXTRA_INTENT);
    // Use the same requestCode to forward it to internal activity (next)
    mContext = extras.getInt(EXTRA_REQUEST_CODE, 0);
    // The target activity receives the same code in its own extras.
    intent.putExtra(EXTRA_REQUEST_CODE, mContext);

    // Set a listener in case this activity needs to be forcefully canceled
    LocalBroadcastManager.getInstance(this).registerReceiver(mCancelReceiver, new IntentFilter(ACTION_CANCEL_ACTIVITY));

    // On recreation the target activity has already been launched
    if (savedInstanceState != null) {
      return;
    }

    // Check if there is anything that can handle this intent and if so, launch it
    if (isActivityExists(intent)) {
      ActivityForResult.this.startActivityForResult(intent, mContext);
    } else {
      // When nothing can handle the intent, the callback gets ACTIVITY_NOT_FOUND (-2) and null
      // data right away, and the activity finishes.
      ActivityForResult.this.onActivityResult(mContext, ActivityForResult.ACTIVITY_NOT_FOUND, null);
    }
  }

  @Override
  protected void onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mCancelReceiver);
    super.onDestroy();
  }

  public static void cancel(Context context, int requestCode) {
    Intent intent = new Intent(ACTION_CANCEL_ACTIVITY);
    intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
    // Broadcast locally, and only the instance whose mContext equals requestCode finishes.
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

}
