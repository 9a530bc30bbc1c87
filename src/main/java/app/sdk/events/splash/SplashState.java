package app.sdk.events.splash;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import app.sdk.events.ViewIds;

/**
 * Shows the splash page (an asset) in the layout's splash web view and hides the app's web view
 * until SplashRemover takes the splash away.
 */
public class SplashState {
    public WebView webView;

    public SplashState(Activity activity, String assetName) {
        activity.findViewById(ViewIds.webview).setVisibility(View.INVISIBLE);
        webView = activity.findViewById(ViewIds.splashWebView);
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl("file:///android_asset/" + assetName);
    }
}
