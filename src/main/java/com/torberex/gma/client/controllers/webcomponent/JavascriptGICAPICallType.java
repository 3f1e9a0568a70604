package com.torberex.gma.client.controllers.webcomponent;

/**
 *  Javascript calls type
 */
public enum JavascriptGICAPICallType {

    /**
     * onICHostReady is called as a global function. All the other types are called on the gICAPI
     * object.
     */
    ON_IC_HOST_READY("onICHostReady", false),
        ON_DATA("onData", true),
        ON_FLUSH_DATA("onFlushData", true),
        ON_FOCUS("onFocus", true),
    ON_STATE_CHANGED("onStateChanged", true),
       ON_PROPERTY("onProperty", true);

    /**
     * The javascript function name
     */
    public final String mFunctionCall;

    /**
     * True if mFunctionCall is called on the gICAPI object
     */
    public final boolean mHasGicapi;

    JavascriptGICAPICallType(String functionCall, boolean hasGicapi) {
        mFunctionCall = functionCall;

        mHasGicapi = hasGicapi;
    }
}
