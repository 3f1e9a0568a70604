/*
 * Re-declares both inherited methods with @JavascriptInterface, because from Android API 17 a
 * WebView exposes only annotated methods to page JavaScript. Each override delegates to the
 * superclass unchanged.
 */
package com.torberex.gma.client.widgets.webview;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.WebComponentNode;
import com.torberex.gma.core.android.Log;

public class WebComponentWebViewInterface17 extends WebComponentWebViewInterface {

    public WebComponentWebViewInterface17(Context c, IValueContainerNode containerNode, WebComponentNode webComponentNode) {
        super(c, containerNode, webComponentNode);
        Log.v("public WebComponentWebViewInterface17(c='", c, "', containerNode='", containerNode, "', webComponentNode='", webComponentNode, "')");
    }

    @JavascriptInterface
    @Override
    public void getReturnValue(final String returnValue) {
        super.getReturnValue(returnValue);
    }

    /**
     * The superclass builds this value once per instance as a Base64 encoding of a random UUID, so
     * each call from the page returns the same string.
     */
    @JavascriptInterface
    @Override
    public String getDomainName() {
        return super.getDomainName();
    }
}
