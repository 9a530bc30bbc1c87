package app.task;

public class TransportListener implements d.r.c_2.a {
    public final WebViewTransport transport;

    public TransportListener(WebViewTransport webTransport) {
        this.transport = webTransport;
    }
}
