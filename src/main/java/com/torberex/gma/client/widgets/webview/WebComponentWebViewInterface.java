package com.torberex.gma.client.widgets.webview;

import android.content.Context;
import android.util.Base64;

import com.torberex.gma.client.controllers.functioncalls.IJavascriptCallResultListener;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.WebComponentNode;
import com.torberex.gma.core.android.Log;

import java.util.UUID;

/**
 * Class added to the {@link FWebView} instances
 * on {@link WebComponentNode Web Components}
 * to feed them with data from, and inform of actions on,
 * the Web Component.<br />
 * It is {@link FWebView#addJavascriptInterface(Object, String) added as a javascript interface}
 * to the {@link FWebView}.
 * @see FWebView#addJavascriptInterface(Object, String)
 */
public class WebComponentWebViewInterface {
    final Context mContext;
    final IValueContainerNode mContainerNode;
    /**
     * Source of the controller whose result listener and call queue getReturnValue drives.
     */
    final WebComponentNode mWebComponentNode;
    final String mDomainName;

    public WebComponentWebViewInterface(Context c, IValueContainerNode containerNode, WebComponentNode webComponentNode) {
        Log.v("public WebComponentWebViewInterface(c='", c, "', containerNode='", containerNode, "', webComponentNode='", webComponentNode, "')");
        mContext = c;
        mContainerNode = containerNode;
        mWebComponentNode = webComponentNode;
        // A random name per instance, fixed for its lifetime. The 36-character UUID text gives 36
        // bytes and 48 Base64 characters with no padding. NO_WRAP keeps it on one line.
        mDomainName = Base64.encodeToString(UUID.randomUUID().toString().getBytes(), Base64.NO_WRAP);
    }

    /**
     * Accessed from the Web Page through the added
     * {@link FWebView#addJavascriptInterface(Object, String) javascript interface}.<br />
     * Keep in mind this method will be called in a thread that is not the
     * UI one, and will switch to the UI one via {@link Activity#runOnUiThread(Runnable)}.
     * @param returnValue
     *            The value returned by the javascript call, passed to the
     *            controller's javascript call result listener, if any.
     */
    public void getReturnValue(final String returnValue) {
        // The listener and the call queue are touched only on the UI thread.
        mContainerNode.getApplication().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                IJavascriptCallResultListener javascriptCallResultListener =
                        mWebComponentNode.getController().getJavascriptCallResultListener();
                // The listener is optional. sendNextCall runs either way, so queued calls keep
                // going without one. An answered call is not answered again by a later error.
                if (javascriptCallResultListener != null) {
                    mWebComponentNode.getController().getJavascriptCallResultListener()
                            .onJavascriptCallResult(returnValue);
                    mWebComponentNode.getController().setJavascriptCallResultListener(null);
                }
                mWebComponentNode.getController().sendNextCall();
            }
        });
    }

    public String getDomainName() {
        return mDomainName;
    }
}
