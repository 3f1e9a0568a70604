/*
 * Declares callbacks for a finished page load and for supplying a response to a requested URL.
 */
package com.torberex.gma.client.widgets.webview;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

public interface IWebViewClient {
    void onPageFinished(WebView view, String url);
    WebResourceResponse shouldInterceptRequest(WebView view, String url);
}
