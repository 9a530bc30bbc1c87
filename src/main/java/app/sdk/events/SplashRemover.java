/*
 * Runnable that tears down the splash screen and restores the activity's original orientation. If
 * the splash view, host activity and splash WebView are all present, it shows the main WebView and
 * destroys the splash one; with no splash view it removes the splash layout from the SDK layout;
 * otherwise it only logs a warning. A splash_end info log is sent only if splashReady was set, and
 * splashReady is then cleared.
 */
package app.sdk.events;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.dortatix.sdk.AppActivity;

import app.logging.LogUtil;

import org.json.JSONObject;

public class SplashRemover implements Runnable {
	public final AppActivity activity;
	public final Activity hostActivity;

	@Override
	public void run() {
		if (activity.splashView != null && hostActivity != null && activity.splashView.webView != null) {
			WebView webView0 = (WebView) hostActivity.findViewById(ViewIds.webview);
			webView0.setVisibility(View.VISIBLE);

			WebView webView1 = (WebView) hostActivity.findViewById(ViewIds.splashWebView);
			// The field is replaced with the view found by id before that view is hidden and
			// destroyed.
			activity.splashView.webView = webView1;
			webView1.setVisibility(View.GONE);

			activity.splashView.webView.removeAllViews();
			activity.splashView.webView.destroy();
			activity.splashView.webView = null;
		} else if (activity.splashView == null) {
			RelativeLayout relativeLayout = (RelativeLayout) activity.findViewById(ViewIds.sdkLayout);
			relativeLayout.removeView(activity.splashLayout);
		} else {
			LogUtil.logWarnAlt("[SplashHtmlHandler] (removeSplash) Ignoring, activity is null: " + (hostActivity == null) + " webView is null: " + (activity.splashView.webView == null));
		}

		// splashReady is read under the activity's lock.
		synchronized (activity) {
			if (activity.splashReady) {
				SdkLoggingServiceHandler.sendInfoLog("splash_end", new JSONObject(), "info");
			}
		}

		// An orientation failure is logged and does not stop splashReady from being cleared.
		try {
			activity.setRequestedOrientation(activity.originalOrientation);
		} catch (Exception e) {
			LogUtil.logError("[AppActivity] onCreate failed to RequestedOrientation " + e);
		}
		activity.splashReady = false;
	}

	public SplashRemover(AppActivity appActivity, final Activity activityToHost) {
		activity = appActivity;
		hostActivity = activityToHost;
	}
}
