package com.torberex.gma.client.controllers.webcomponent;

import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.torberex.gma.client.cache.AbstractCacheManager;
import com.torberex.gma.client.controllers.AbstractFocusableController;
import com.torberex.gma.client.controllers.functioncalls.IJavascriptCallResultListener;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.model.WebComponentNode;
import com.torberex.gma.client.widgets.webview.FWebView;
import com.torberex.gma.client.widgets.webview.IWebViewClient;
import com.torberex.gma.client.widgets.webview.WebComponentWebViewInterface;
import com.torberex.gma.client.widgets.webview.WebComponentWebViewInterface17;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.http.WebViewClientHelper;
import com.torberex.gma.monitor.debug.DebugService;

import java.io.File;
import java.util.LinkedList;

/**
 * Base controller for web components
 */

public abstract class AbstractWebComponentController extends AbstractFocusableController implements IWebViewClient {

    public abstract void sendData(String value);

    public abstract void sendAction(String actionName);

    public abstract void sendFocus();

    /**
     * GICAPI version number
     */
    static final String GICAPI_VERSION = "1.0";

    static final int ON_PAGE_READY_DELAY_MS = 100;


    /**
     * Name of the JavaScript object exposing the GICAPI functions. JavascriptGICAPICall prefixes
     * calls and CallReturn with it.
     */
    static final String GICAPI = "gICAPI";

    /**
     * Key of the saved WebView state inside the node's restore bundle.
     */
    static final String WEB_VIEW_STATE = "WEB_VIEW_STATE";

    private final WebComponentWebViewInterface mWebComponentWebViewInterface;

    private final WebComponentNode mWebComponentNode;

    /**
     * The WebView
     */
    private final FWebView mWebView;

    /**
     * True if the web view is ready to receive calls
     */
    private boolean mWebViewIsReady = false;

    /**
     * The queue of waiting calls
     */
    private final LinkedList<JavascriptGICAPICall> mJavascriptGICAPICalls = new LinkedList<>();
    /**
     * Plain JavaScript calls from front calls. Unlike GICAPI calls, they are not sent one at a
     * time: every pending one runs in one pass.
     */
    private final LinkedList<String> mJavascriptCalls = new LinkedList<>();

    /**
     * The current waiting call
     */
    private JavascriptGICAPICall mCurrentJavascriptGICAPICall = null;

    /**
     * The plain call last sent; a console error answers the waiting listener whose command it is
     */
    private String mCurrentJavascriptCall = null;

    /**
     * True while a call is in progress
     */
    private boolean mGICAPIJsCallProcessing = false;

    /**
     * The listener for a waiting call
     */
    private IJavascriptCallResultListener mJavascriptCallResultListener;

    /**
     * Guards every read and write of mFoundWebComponentPath.
     */
    private final Object mFoundWebComponentPathSync = new Object();

    // Path prefix under which the component's HTML file was found
    private String mFoundWebComponentPath = "";


    /*
     ** GETTERS ********************************************************************************
     */

    @Override
    public WebComponentNode getNode() {
        return mWebComponentNode;
    }

    boolean isWebViewReady() {
        return mWebViewIsReady;
    }

    /**
     * Setting the flag does not flush the queues. sendNextCall or sendNextGICAPICall must run
     * afterwards to send what was queued earlier.
     */
    void setWebViewIsReady() {
        mWebViewIsReady = true;
    }

    WebView getWebView() {
        return mWebView;
    }

    @Override
    public WebView getView() {
        return mWebView;
    }

    JavascriptGICAPICall getCurrentJavascriptGICAPICall() {
        return mCurrentJavascriptGICAPICall;
    }

    /**
     * Returns the live queue, not a copy.
     */
    LinkedList<JavascriptGICAPICall> getJavascriptGICAPICalls() {
        return mJavascriptGICAPICalls;
    }

    public String getFoundWebComponentPath(){
        synchronized (mFoundWebComponentPathSync) {
            return mFoundWebComponentPath;
        }
    }

    public IJavascriptCallResultListener getJavascriptCallResultListener() {
        return mJavascriptCallResultListener;
    }

    /*
     ** SETTERS ********************************************************************************
     */


    @SuppressWarnings("WeakerAccess")
    public void setJavascriptCallResultListener(IJavascriptCallResultListener javascriptCallResultListener) {
        Log.v("public void setJavascriptCallResultListener(javascriptCallResultListener='", javascriptCallResultListener, "')");
        mJavascriptCallResultListener = javascriptCallResultListener;
    }

    /*
     ** PUBLIC METHODS *************************************************************************
     */

    /**
     * Creates the web view of the web component
     *
     * @param webComponentNode the associated WebComponentNode
     * @param valueContainerNode the associated IValueContainerNode
     * @param valueNode the associated IValueNode
     */
    AbstractWebComponentController(WebComponentNode webComponentNode,
                                   IValueContainerNode valueContainerNode,
                                   IValueNode valueNode) {
        super(webComponentNode);

        Log.v("public AbstractWebComponentController(webComponentNode='", webComponentNode,
                "', valueContainerNode='", valueContainerNode,
                "', valueNode='", valueNode, "')");

        mWebComponentNode = webComponentNode;

        mWebView = new FWebView(getActivity());

        // Lets pages start media playback without a user tap.
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        mWebView.setFocusableInTouchMode(false);
        // Scale 1 percent, together with the wide viewport set below, lets the page be zoomed out
        // to fit the view width.
        mWebView.setInitialScale(1);

        mWebView.setTag("WEBVIEW_" + webComponentNode.getAuiTag());

        // Both shouldInterceptRequest overloads forward to the controller, so interception works
        // whichever one the platform calls.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.v("public void onPageFinished(view='", view, "', url='", url, "')");
                AbstractWebComponentController.this.onPageFinished(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.v("public void onReceivedSslError(view='", view, "', handler='", handler, "', error='", error, "')");
                // Whether to proceed is decided by the shared helper, using the connection's
                // allowed certificates.
                WebViewClientHelper.onReceivedSslError(view, handler, error, getActivity(), getActivity().getDvmConnection().getAllowedCertificates(), null);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Log.v("public WebResourceResponse shouldInterceptRequest(view='", view, "', request='", request, "')");
                return  AbstractWebComponentController.this.shouldInterceptRequest(view, request.getUrl().toString());
            }

            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Log.v("public WebResourceResponse shouldInterceptRequest(view='", view, "', url='", url, "')");

                return AbstractWebComponentController.this.shouldInterceptRequest(view, url);
            }
        });

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAppCacheEnabled(true);

        // From API 17, only methods annotated @JavascriptInterface are reachable from JavaScript.
        // The 17 variant is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mWebComponentWebViewInterface = new WebComponentWebViewInterface17(getActivity(), valueContainerNode, webComponentNode);
        } else {
            mWebComponentWebViewInterface = new WebComponentWebViewInterface(getActivity(), valueContainerNode, webComponentNode);
        }

        // The domain name is the global JavaScript name of the interface. Call builds
        // "<domain>.getReturnValue(...)" against it, so both must use the same value.
        mWebView.addJavascriptInterface(mWebComponentWebViewInterface, mWebComponentWebViewInterface.getDomainName());
        // Web contents debugging applies to every WebView in the process and is enabled only while
        // the debug service is running.
        if (DebugService.getInstance() != null) {
            enableWebContentsDebugging();
        }

        getWebView().setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.v("public boolean onConsoleMessage(cm='", cm, "')");

                Log.d("[CLIENT][CONTROLLER] WebComponent onConsoleMessage: ", cm.sourceId(), ":", cm.lineNumber(), " ", cm.message());

                // we write the error on the calling javascript function returned value
                if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    if ((mJavascriptCallResultListener != null) &&
                            (mCurrentJavascriptCall != null) &&
                            (mCurrentJavascriptCall.equals(mJavascriptCallResultListener.getJSCommand()) == true)) {
                        mJavascriptCallResultListener.onJavascriptCallError("WebComponent: " + cm.sourceId() + ":" + cm.lineNumber() + " " + cm.message());
                        mJavascriptCallResultListener = null;
                    }
                }
                // Returning true marks the message as handled.
                return true;
            }
        });

        // Register listeners
        registerListeners(webComponentNode.getParent(), getWebView());

        FrameLayout frameLayout = new FrameLayout(getActivity());
        frameLayout.addView(getWebView());

        addViewToParent(webComponentNode, this, frameLayout);
    }

    /*
     ** PROTECTED METHODS **********************************************************************
     */

    /**
     * Add a call to the javascript to the queue
     *
     * @param javascriptCall the javascript
     */
    public void registerJavascriptCall(String javascriptCall) {
        Log.v("public void registerJavascriptCall(javascriptCall='", javascriptCall, "')");

        // A call queued before the view is ready is kept and sent by the first sendNextCall after
        // readiness.
        mJavascriptCalls.add(javascriptCall);
        sendNextCall();
    }

    /**
     * Add a new call to the javascript to the queue
     *
     * @param javascriptGICAPICall the javascript to execute
     */
    void registerGICAPIJavascriptCall(JavascriptGICAPICall javascriptGICAPICall) {
        Log.v("public void registerGICAPIJavascriptCall(javascriptGICAPICall='" + javascriptGICAPICall + "')");


        mJavascriptGICAPICalls.add(javascriptGICAPICall);

        sendNextGICAPICall();
    }

    /**
     * Calls a javascript function
     *
     * @param javascriptGICAPICall the javascript to execute
     */
    private void callJavascriptGICAPI(JavascriptGICAPICall javascriptGICAPICall) {
        Log.v("private void callJavascriptGICAPI(javascriptGICAPICall='", javascriptGICAPICall, "')");

        // Recorded so the call's return is handled by the call's type.
        mCurrentJavascriptGICAPICall = javascriptGICAPICall;
        loadUrlOrRestoreState("javascript:"+javascriptGICAPICall.mCall);
    }

    /**
     * If the web view is ready for a call and if there is a call waiting in the queue
     * then it sends next call
     */
    void sendNextGICAPICall() {
        Log.v("public void sendNextGICAPICall()");
        if (mWebViewIsReady == true) {
            // The queue is checked and the call sent on the WebView's thread, not the caller's.
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    // At most one GICAPI call is in flight. Only onGICAPICallReturn clears the
                    // flag, and it then sends the next call.
                    if (mJavascriptGICAPICalls.isEmpty() == false && mGICAPIJsCallProcessing == false ) {
                        mGICAPIJsCallProcessing = true;
                        JavascriptGICAPICall javascriptGICAPICall =  mJavascriptGICAPICalls.pop();
                        callJavascriptGICAPI(javascriptGICAPICall);
                    }
                }
            });
        }
    }
    
    /**
     * If there is a call waiting in the queue then it sends next call
     */
    public void sendNextCall() {
        Log.v("public void sendNextCall()");
        if (mWebViewIsReady == true) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    // Sends every pending call without waiting for any result in between.
                    while (mJavascriptCalls.isEmpty() == false) {
                        String javascriptCall = mJavascriptCalls.pop();
                        mCurrentJavascriptCall = javascriptCall;
                        loadUrlOrRestoreState("javascript:"+javascriptCall);
                    }
                }
            });
        }
    }

    /**
     * Load the url or restore the web view state
     *
     * @param url the url to load
     */
    void loadUrlOrRestoreState(String url) {
        Log.v("private void loadUrlOrRestoreState(url='", url, "')");

        Log.d("[CLIENT][CONTROLLER] Loading URL: ", url);
        // Lets scripts in a page loaded from a file: URL read other file: URLs, such as files next
        // to it in the cache folder.
        if(url.startsWith("file:/") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            WebSettings webSettings = mWebView.getSettings();

            if (webSettings.getAllowFileAccessFromFileURLs() == false) {
                webSettings.setAllowFileAccessFromFileURLs(true);
            }
        }

        // A saved state takes precedence: while the node's bundle holds WEB_VIEW_STATE, the given
        // URL, except javascript: calls, is not loaded and the state is restored instead.
        Bundle state = mWebComponentNode.getRestoreInstanceStateBundle();
        if (state != null && state.containsKey(WEB_VIEW_STATE) && !url.startsWith("javascript:")) {
            mWebView.restoreState(state.getBundle(WEB_VIEW_STATE));
        }
        else
        {
            mWebView.loadUrl(url);
        }
    }

    /*
     ** INTERNAL METHODS ***********************************************************************
     */

    /**
     * Load the url from the cache.
     * If the file is not in the cache asks the VM to transfer the file
     * In case of success loads the page.
     *
     * @param resourceName the resource name
     */
    void loadHtmlFileFromCacheOrDoFileTransfer(String resourceName) {
        Log.v("private void loadHtmlFileFromCacheOrDoFileTransfer(resourceName='", resourceName, "')");
        Log.d("[CLIENT][CONTROLLER] Ask web component '" + resourceName + "' to the VM");
        // Uses the cached file if there is one, otherwise asks the VM to transfer it. Failure is
        // only logged.
        AbstractCacheManager.Response response = getApplication().getResourcesCacheManager().askForResource(getActivity().getDvmConnection(), resourceName);
        if (response.isOK() == true) {
            loadUrlOrRestoreState(response.getFile().toURI().toString());
        }
        else {
            Log.e("[CLIENT][CONTROLLER] Couldn't load HTML file from the VM '", resourceName, "'");
        }
    }

    /**
     * Asks the VM to transfer the component file, trying in order:
     *
     * webcomponents/TypeName/TypeName.html
     * TypeName.html
     * TypeName/TypeName.html
     *
     */
    void loadComponentTypeFromCacheOrDoFileTransfer() {
        Log.v("void loadComponentTypeFromCacheOrDoFileTransfer()");
        // For component type "map" with '/' as separator, the three names are
        // "webcomponents/map/map.html", "map.html" and "map/map.html".
        String webCompCompTypeCompTypeHtml = "webcomponents" + File.separatorChar +
                                             getNode().getAuiComponentType() + File.separatorChar +
                                             getNode().getAuiComponentType() + ".html";
        String compTypeHtml = getNode().getAuiComponentType() + ".html";
        String compTypeCompTypeHtml = getNode().getAuiComponentType() + File.separatorChar +
                                      getNode().getAuiComponentType() + ".html";
        AbstractCacheManager.Response response;

        Log.d("[CLIENT][CONTROLLER] Ask web component '" + webCompCompTypeCompTypeHtml + "' to the VM");
        response = getApplication().getResourcesCacheManager().askForResource(getActivity().getDvmConnection(), webCompCompTypeCompTypeHtml);
        if (response.isOK() == true) {
            // The folder prefix of whichever name was found is stored: "webcomponents/map/", "" or
            // "map/" in the example above.
            synchronized (mFoundWebComponentPathSync) {
                mFoundWebComponentPath = "webcomponents" + File.separatorChar + getNode().getAuiComponentType() + File.separatorChar;
            }
            loadUrlOrRestoreState(response.getFile().toURI().toString());
        } else {
            Log.d("[CLIENT][CONTROLLER] Ask web component '" + compTypeHtml + "' to the VM");
            response = getApplication().getResourcesCacheManager().askForResource(getActivity().getDvmConnection(), compTypeHtml);
            if (response.isOK() == true ) {
                synchronized (mFoundWebComponentPathSync) {
                    mFoundWebComponentPath = "";
                }
                loadUrlOrRestoreState(response.getFile().toURI().toString());
            } else {
                Log.d("[CLIENT][CONTROLLER] Ask web component '" + compTypeCompTypeHtml + "' to the VM");
                response = getApplication().getResourcesCacheManager().askForResource(getActivity().getDvmConnection(), compTypeCompTypeHtml);
                if (response.isOK() == true){
                    synchronized (mFoundWebComponentPathSync){
                        mFoundWebComponentPath = getNode().getAuiComponentType() + File.separatorChar;
                    }

                    loadUrlOrRestoreState(response.getFile().toURI().toString());
                } else{
                    // When no file is found, nothing is loaded and mFoundWebComponentPath keeps
                    // its previous value.
                    Log.d("[CLIENT][CONTROLLER] Couldn't load web component files '" +
                            webCompCompTypeCompTypeHtml + "', '" + compTypeHtml + "', '" + compTypeCompTypeHtml + "'");
                }
            }
        }
    }

    /**
     * Enable web debugging on the web-view
     * Called when the debug service is running
     */
    private void enableWebContentsDebugging() {
        Log.v("private void enableWebContentsDebugging()");
        FWebView.setWebContentsDebuggingEnabled(true);
    }

    /**
     * Retrieves a WebComponentWebViewInterface Object
     *
     * @return the WebComponentWebViewInterface
     */
    public WebComponentWebViewInterface getWebComponentWebViewInterface() {
        return mWebComponentWebViewInterface;
    }

    /**
     * Called when a GICAPI call returns
     *
     * @param errorMessage the error message (null if everything went well)
     * @param returnValue the value returned by the call
     */
    public void onGICAPICallReturn(String errorMessage, String returnValue) {
        Log.v("public void onGICAPICallReturn(errorMessage='", errorMessage, "', returnValue='", returnValue, "')");
        // The flag is cleared whatever errorMessage holds, so a failed call does not block the
        // queue.
        mGICAPIJsCallProcessing = false;

        // Sends the next call in the queue
        sendNextGICAPICall();
    }

    /*
     ** ACTIVITY LIFECYCLE *********************************************************************
     */

    @Override
    public final void onRemoved() {
        Log.v("public void onRemoved()");
        // Unregister self from model
        getNode().unregisterFromChildrenChanged();

        // Release WebView
        mWebView.clearCache(true);
        // Loading a blank page after clearing the cache stops the page's scripts before the
        // clients are detached.
        mWebView.loadUrl("about:blank");
        mWebView.stopLoading();
        // With both clients removed, no further page callbacks reach this controller.
        mWebView.setWebChromeClient(null);
        mWebView.setWebViewClient(null);
        removeViewFromParent(getNode(), mWebView);
        mWebView.removeJavascriptInterface(mWebComponentWebViewInterface.getDomainName());
        mWebView.destroy();
    }

    @Override
    public int getGridExtraWidth() {
        return 0;
    }

    @Override
    public int getGridExtraHeight() {
        return 0;
    }

}
