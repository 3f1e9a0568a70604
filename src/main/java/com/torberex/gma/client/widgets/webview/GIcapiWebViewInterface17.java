package com.torberex.gma.client.widgets.webview;

import android.webkit.JavascriptInterface;

import com.torberex.gma.client.controllers.webcomponent.AbstractWebComponentController;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.core.android.Log;

public class GIcapiWebViewInterface17 extends GIcapiWebViewInterface {

    /**
     * @param containerNode The {@link IValueContainerNode} which is the parent of the tag that declared the calling {@link WebviewWebComponent}
     * @param webComponentController The {@link WebComponentController} to both feed data to on {@link #SetData(String)} and inform of actions on {@link #Action(String)}
     */
    public GIcapiWebViewInterface17(IValueContainerNode containerNode, AbstractWebComponentController webComponentController) {
        super(containerNode, webComponentController);
        Log.v("public GIcapiWebViewInterface17(containerNode='",containerNode,
                "', webComponentController='",webComponentController,"')");
    }

    @Override
    @JavascriptInterface
    public void SetData(String data) {
        // super only posts the work, so this log line may run before the controller receives the
        // data.
        super.SetData(data);
        Log.v("public void SetData(data='",data,"')");
    }

    @Override
    @JavascriptInterface
    public void SetFocus() {
        super.SetFocus();
        Log.v("public void SetFocus()");
    }

    @Override
    @JavascriptInterface
    public void Action(String action) {
        super.Action(action);
        Log.v("public void Action(action='",action,"')");
    }

    @Override
    @JavascriptInterface
    public void CallReturn(String errorMessage, String returnValue) {
        // Same ordering as above: the log can come before onGICAPICallReturn runs.
        super.CallReturn(errorMessage, returnValue);
        Log.v("public void CallReturn(errorMessage='",errorMessage,"'), returnValue='",returnValue,"')");
    }
}
