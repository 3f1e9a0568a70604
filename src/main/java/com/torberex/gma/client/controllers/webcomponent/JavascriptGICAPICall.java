package com.torberex.gma.client.controllers.webcomponent;

import com.torberex.gma.core.android.Log;

/**
 *  Defines a waiting javascript call
 */
class JavascriptGICAPICall {

    final JavascriptGICAPICallType mJavascriptGICAPICallType;

    /**
     * The complete script sent via a javascript: URL.
     */
    final String mCall;

    JavascriptGICAPICall(JavascriptGICAPICallType callType) {
        Log.v("public JavascriptGICAPICall(callType='", callType, "')");
        // Must be set before createGIcapiJSString runs, because it reads mHasGicapi from this
        // field.
        mJavascriptGICAPICallType = callType;
        mCall = createGIcapiJSString(callType.mFunctionCall, "");
    }

    JavascriptGICAPICall(JavascriptGICAPICallType callType, String arg) {
        Log.v("public JavascriptGICAPICall(callType='", callType, "', arg='", arg, "')");
        mJavascriptGICAPICallType = callType;
        mCall = createGIcapiJSString(callType.mFunctionCall, arg);
    }

    @Override
    public String toString() {
        return "{TYPE=" + mJavascriptGICAPICallType.name() + ", CALL='" + mCall + "'}";
    }

    /**
     * Creates the javascript string to execute
     *
     * @param function the javascript function to call
     * @param arg the argument
     * @return the javascript string
     */
    private String createGIcapiJSString(String function, String arg) {
        Log.v("private String createGIcapiJSString(function='", function, "', arg='", arg, "')");


        // The try/catch makes gICAPI.CallReturn run even when the function throws, passing the
        // error message or the return value. Without it the GICAPI queue would never advance. The
        // arg is inserted verbatim, e.g. ON_DATA with x gives "gICAPI.onData(x)".
        return "var __fgl_errmsg__ = undefined; var __fgl_return_value__ = undefined; try { __fgl_return_value__ = "
                + (mJavascriptGICAPICallType.mHasGicapi ? AbstractWebComponentController.GICAPI+"." : "")
                + function+"("+arg+"); } catch(msg) { __fgl_errmsg__ = msg.message; } "
                + AbstractWebComponentController.GICAPI
                + ".CallReturn(__fgl_errmsg__, __fgl_return_value__);";
    }
}
