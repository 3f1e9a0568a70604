/*
 * Bridges java.net cookie handling to the WebView's cookie store: put parses each Set-Cookie or
 * Set-Cookie2 value, asks the policy, and writes the raw value into android.webkit.CookieManager,
 * and get reads that store's cookie string for the URI back as a single Cookie header. Neither
 * override reads or writes the CookieStore passed to the superclass.
 */
package com.torberex.gma.client.sso;

import com.torberex.gma.core.android.Log;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Java cookie handler of the app's HTTP connections, which keeps its cookies in the WebView's
 * cookie manager, so that the runtime's connections and the web views (single sign-on pages,
 * universal rendering) share one session.
 */
public class WebkitCookieManagerProxy extends CookieManager {

    private final android.webkit.CookieManager mWebkitCookieManager;

    private final CookiePolicy mCookiePolicy;

    public WebkitCookieManagerProxy(final CookieStore store, final CookiePolicy cookiePolicy) {
        super(store, cookiePolicy);
        Log.v("public WebkitCookieManagerProxy(store='", store, "', cookiePolicy='", cookiePolicy, "')");
        // One process-wide WebView cookie manager, so cookies written here are seen by every
        // WebView in the app.
        mWebkitCookieManager = android.webkit.CookieManager.getInstance();
        // Kept here because put checks acceptance itself; a null policy falls back to
        // ACCEPT_ORIGINAL_SERVER, matching the superclass default.
        mCookiePolicy = cookiePolicy == null ? CookiePolicy.ACCEPT_ORIGINAL_SERVER : cookiePolicy;
    }

    /** Stores each cookie of the response's Set-Cookie headers that the policy accepts. */
    @Override
    public void put(final URI uri, final Map<String, List<String>> responseHeaders) throws IOException {
        Log.v("public void put(uri='", uri, "', responseHeaders='", responseHeaders, "')");
        if (uri == null || responseHeaders == null) {
            throw new IllegalArgumentException("Argument is null");
        }
        final String url = uri.toString();
        for (final Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            // Header names match case-insensitively; the null key, which holds the status line in
            // HttpURLConnection header maps, is skipped.
            if (header.getKey() == null || !(header.getKey().equalsIgnoreCase("Set-Cookie")
                    || header.getKey().equalsIgnoreCase("Set-Cookie2"))) {
                continue;
            }
            for (final String value : header.getValue()) {
                try {
                    for (final HttpCookie cookie : HttpCookie.parse(value)) {
                        if (mCookiePolicy.shouldAccept(uri, cookie)) {
                            // The whole raw value goes to WebView, which parses its attributes
                            // itself; break writes a multi-cookie value only once, at the first
                            // cookie the policy accepts.
                            mWebkitCookieManager.setCookie(url, value);
                            break;
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // Only this value is dropped; the other values and headers are still stored.
                    Log.w("[CLIENT][SSO] Malformed cookie '", value, "' from ", url);
                }
            }
        }
    }

    /** The request's Cookie header from the WebView's cookies for that URI. */
    @Override
    public Map<String, List<String>> get(final URI uri, final Map<String, List<String>> requestHeaders) throws IOException {
        Log.v("public Map get(uri='", uri, "', requestHeaders='", requestHeaders, "')");
        if (uri == null || requestHeaders == null) {
            throw new IllegalArgumentException("Argument is null");
        }
        // Empty when WebView holds no cookie for the URI; the request headers are not copied in.
        final Map<String, List<String>> result = new HashMap<>();
        final String cookie = mWebkitCookieManager.getCookie(uri.toString());
        if (cookie != null) {
            result.put("Cookie", Collections.singletonList(cookie));
        }
        return result;
    }
}
