/*
 * Web message listener that collects each page's reply proxy into the WebViewTransport, and
 * dispatch posts every bridge response to those proxies. The message content and origin are
 * ignored.
 */
package app.task;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

public class TransportListener implements WebViewCompat.WebMessageListener {
    public final WebViewTransport transport;

    public TransportListener(WebViewTransport webTransport) {
        this.transport = webTransport;
    }

    // A page posts any message once to receive the bridge replies through this reply proxy
    @Override
    public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        // The membership check keeps each proxy once, so repeated posts from one page do not cause
        // duplicate replies.
        if (!transport.listeners.contains(replyProxy)) {
            transport.listeners.add(replyProxy);
        }
    }
}
