/*
 * Origin prefixes that BridgeWebViewClient.handleUrl allows in addition to its base URL.
 */
package app.task;

public final class AllowedUrls {
    public static final String[] TRUSTED_ORIGINS = {
            "https://tradein.example/"
    };
}
