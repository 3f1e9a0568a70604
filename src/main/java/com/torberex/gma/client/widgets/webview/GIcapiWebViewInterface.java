package com.torberex.gma.client.widgets.webview;

import com.torberex.gma.client.controllers.webcomponent.AbstractWebComponentController;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.core.android.Log;

/**
 * Class added to the {@link FWebView} instances
 * on GICAPI {@link WebviewWebComponent Web Components}
 * to feed them with data from, and inform of actions on,
 * the Web Component.<br />
 * It is {@link FWebView#addJavascriptInterface(Object, String) added as a javascript interface}
 * to the {@link FWebView}.
 * @see FWebView#addJavascriptInterface(Object, String)
 * @see #mWebComponentController
 */
public class GIcapiWebViewInterface {

    /**
     * Used only to reach the activity that posts each bridge call to the UI thread.
     */
    private final IValueContainerNode mContainerNode;
    private final AbstractWebComponentController mWebComponentController;
    /**
     * Text a page passes instead of null for the error message. It is compared ignoring case, so
     * "UNDEFINED" also maps to null.
     */
    private final String UNDEFINED = "undefined";

    /**
     * @param containerNode The {@link IValueContainerNode} which is the parent of the tag that declared the calling {@link WebviewWebComponent}
     * @param webComponentController The {@link WebComponentController} to both feed data to on {@link #SetData(String)} and inform of actions on {@link #Action(String)}
     */
    public GIcapiWebViewInterface(IValueContainerNode containerNode, AbstractWebComponentController webComponentController) {
        Log.v("public GIcapiWebViewInterface(containerNode='",containerNode,
                          "', webComponentController='",webComponentController,"')");
        mContainerNode = containerNode;
        mWebComponentController = webComponentController;
    }

    /**
     * Accessed from the Web Page through the added {@link FWebView#addJavascriptInterface(Object, String) javascript interface}.<br />
     * Keep in mind this method will be called in a thread that is not the UI one, and will switch to the UI one via {@link Activity#runOnUiThread(Runnable)} for {@link #sendData(String)}
     * @param data The data that was sent from the Web Page.
     * @see #mWebComponentController
     * @see WebComponentController#sendData(String)
     */
    public void SetData(final String data) {
        Log.v("public void SetData(data='",data,"')");
        // Posting makes SetData return before sendData runs. Posted calls run on the UI thread in
        // the order they were posted.
        mContainerNode.getApplication().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebComponentController.sendData(data);
            }
        });
    }

    /**
     * Accessed from the Web Page through the added {@link FWebView#addJavascriptInterface(Object, String) javascript interface}.<br />
     * Keep in mind this method will be called in a thread that is not the UI one, and will switch to the UI one via {@link Activity#runOnUiThread(Runnable)} for {@link #sendFocus()}
     * @see #mWebComponentController
     * @see WebComponentController#sendFocus()
     */
    public void SetFocus() {
        Log.v("public void SetFocus()");
        // Like SetData, the focus request is queued on the UI thread rather than applied in the
        // calling thread.
        mContainerNode.getApplication().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebComponentController.sendFocus();
            }
        });
    }

    /**
     * Accessed from the Web Page through the added {@link FWebView#addJavascriptInterface(Object, String) javascript interface}.<br />
     * Keep in mind this method will be called in a thread that is not the UI one, and will switch to the UI one via {@link Activity#runOnUiThread(Runnable)} for {@link #sendAction(String)}
     * @param action The name of the action that was executed in the Web Page.
     * @see #mWebComponentController
     * @see WebComponentController#sendAction(String)
     */
    public void Action(final String action) {
        Log.v("public void Action(action='",action,"')");
        // The action name reaches the controller unchanged, including null or empty values.
        mContainerNode.getApplication().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebComponentController.sendAction(action);
            }
        });
    }

    /**
     * Accessed from the Web Page through the added {@link FWebView#addJavascriptInterface(Object, String) javascript interface}.<br />
     * Keep in mind this method will be called in a thread that is not the UI one, and will switch to the UI one via {@link Activity#runOnUiThread(Runnable)} for {@link #onGICAPICallReturn(String, String)}
     * @param errorMessage the message to log, if any; use UNDEFINED string to pass null (undefined is a keyword in javascript).
     * @param returnValue the returned value.
     * @see #mWebComponentController
     * @see WebComponentController#onGICAPICallReturn(String, String)
     */
    public void CallReturn(final String errorMessage, final String returnValue) {
        Log.v("public void CallReturn(errorMessage='",errorMessage,"'), returnValue='",returnValue,"')");
        mContainerNode.getApplication().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the error message gets the undefined-to-null mapping. The return value is
                // passed as received.
                mWebComponentController.onGICAPICallReturn(UNDEFINED.equalsIgnoreCase(errorMessage) ? null : errorMessage, returnValue);
            }
        });
    }
}
