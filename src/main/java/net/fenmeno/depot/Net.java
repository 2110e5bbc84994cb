package net.fenmeno.depot;

import android.content.Context;
import android.webkit.WebSettings;

/** Shared HTTP helpers. */
final class Net {

    private Net() {}

    // The device's WebView user agent, with a fixed fallback when it can't be read.
    private static String ua;
    /**
     * Computed once and cached; synchronized so concurrent first calls don't race on the field.
     */
    static synchronized String userAgent(Context ctx) {
        if (ua == null) {
            String base;
            // getDefaultUserAgent can throw where no WebView is available; the fallback keeps
            // requests going.
            try { base = WebSettings.getDefaultUserAgent(ctx); }
            catch (Throwable t) {
                base = "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 "
                        + "(KHTML, like Gecko) Chrome/130.0.0.0 Mobile Safari/537.36";
            }
            // Drop the WebView markers ("; wv" and " Version/4.0").
            ua = base.replace("; wv", "").replace(" Version/4.0", "");
        }
        return ua;
    }
}
