/*
 * Runnable that calls the transport's named page function with the id under which dispatch stored
 * a response, for example fn("id"). It must run on the UI thread.
 */
package app.task;

public class ScriptInvoker implements Runnable {
    public final WebViewTransport transport;
    public final String callbackId;

    public ScriptInvoker(WebViewTransport transport, String callbackId) {
        this.transport = transport;
        this.callbackId = callbackId;
    }

    @Override
    public void run() {
        String js = "javascript:" + this.transport.functionName + "(\"" + this.callbackId + "\")";
        this.transport.webView.loadUrl(js);
    }
}
