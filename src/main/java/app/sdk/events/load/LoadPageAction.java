package app.sdk.events.load;

import android.webkit.WebView;

/**
 * Loads the web app: the dev URL when one is given, else the asset page under the base URL, with
 * the query string appended when it is not empty.
 */
public class LoadPageAction implements Runnable {
    public final String baseUrl;
    public final String webViewUrl;
    public final String devUrl;
    public final String query;
    public final WebView webView;

    public LoadPageAction(String baseUrl, String webViewUrl, String devUrl, String query, WebView webView) {
        this.baseUrl = baseUrl;
        this.webViewUrl = webViewUrl;
        this.devUrl = devUrl;
        this.query = query;
        this.webView = webView;
    }

    @Override
    public void run() {
        String url = devUrl != null ? devUrl : baseUrl + webViewUrl;
        if (query != null && !query.isEmpty()) {
            url = url + "?" + query;
        }
        webView.loadUrl(url);
    }
}
