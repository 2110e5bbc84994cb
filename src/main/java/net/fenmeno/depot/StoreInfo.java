/*
 * Extracts a display label for the selected store from a WebView cookie: current fetches the
 * site's cookie string through CookieManager and parse picks the store name or number out of it,
 * returning an empty string on every failure.
 */
package net.fenmeno.depot;

import android.webkit.CookieManager;

import java.net.URLDecoder;

/** Reads the user's chosen Home Depot store from the page cookie. */
final class StoreInfo {

    private StoreInfo() {}

    static String current() {
        try {
            return parse(CookieManager.getInstance().getCookie("https://www.homedepot.com/"));
        } catch (Throwable error) {
            return "";
        }
    }

    /**
     * URLDecoder runs before the split, so a bare + becomes a space and only %2B separates fields:
     * 1234%2BMain St yields Main St, cut to 60 characters; without a name, a 3–5 digit first field
     * gives store #1234.
     */
    static String parse(String cookies) {
        if (cookies == null) return "";
        for (String raw : cookies.split(";")) {
            String cookie = raw.trim();
            if (!cookie.startsWith("THD_LOCSTORE=")) continue;
            try {
                String value = URLDecoder.decode(cookie.substring("THD_LOCSTORE=".length()), "UTF-8");
                String[] parts = value.split("\\+");
                if (parts.length >= 2 && !parts[1].trim().isEmpty()) {
                    String name = parts[1].trim();
                    return name.length() > 60 ? name.substring(0, 60) : name;
                }
                if (parts.length >= 1 && parts[0].matches("\\d{3,5}")) {
                    return "store #" + parts[0];
                }
            } catch (Exception ignored) {}
        }
        return "";
    }
}
