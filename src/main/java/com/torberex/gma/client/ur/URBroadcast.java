/*
 * Turns calls from URApplication into JavaScript that runs in the web view against the
 * window.gbcWrapper object. Each type becomes an emit call with an event name, except
 * FUNCTION_CALL, which invokes the pending front-call callback and then clears it. The data must
 * match the type: JSONObject for READY and NATIVE_ACTION, URFunctionCallAnswer for FUNCTION_CALL,
 * and any value for DEBUG_NODE and RECEIVE, which insert its string form.
 */
package com.torberex.gma.client.ur;

import com.torberex.gma.core.android.Log;

import java.util.Locale;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONObject;

public class URBroadcast {

    private final URWebView mWebView;

    private static final String GBC_WRAPPER = "window.gbcWrapper";

    public enum Type {
        READY,
        END,
        CLOSE,
        DEBUG_NODE,
        RECEIVE,
        NATIVE_ACTION,
        FUNCTION_CALL
    }

    URBroadcast(URWebView webView) {
        mWebView = webView;
    }

    /**
     * END has no case here and produces no script. Any exception, such as data of the wrong class,
     * is rethrown as a RuntimeException that names the type.
     */
    public void call(Type type, Object data) {
        Log.v("public void call(type='", type, "', data='", data, "')");
        Log.d("[CLIENT][UR] Call ", type.name().toLowerCase(Locale.US));
        try {
            switch (type) {
                case READY:
                    final JSONObject jsonObject = (JSONObject) data;
                    mWebView.loadUrl("javascript:" + GBC_WRAPPER + ".emit(\"ready\", " + jsonObject.toString() + ");");
                    break;
                case DEBUG_NODE:
                    mWebView.loadUrl("javascript:" + GBC_WRAPPER + ".emit(\"debugNode\", " + data + ");");
                    break;
                case CLOSE:
                    mWebView.loadUrl("javascript:" + GBC_WRAPPER + ".emit(\"close\");");
                    break;
                case RECEIVE:
                    // The AUI text is escaped for a JavaScript string literal, so quotes and line
                    // breaks in it cannot end the literal early.
                    mWebView.loadUrl("javascript:" + GBC_WRAPPER + ".emit(\"receive\", \"" + StringEscapeUtils.escapeEcmaScript(String.valueOf(data)) + "\");");
                    break;
                case NATIVE_ACTION:
                    final JSONObject actionJsonObject = (JSONObject) data;
                    mWebView.loadUrl("javascript:" + GBC_WRAPPER + ".emit(\"nativeAction\", " + actionJsonObject.toString() + ");");
                    break;
                case FUNCTION_CALL:
                    final URFunctionCallAnswer functionCallAnswer = (URFunctionCallAnswer) data;
                    // The callback is set to undefined right after the call, so each pending
                    // callback is used only once.
                    mWebView.loadUrl("javascript:" + GBC_WRAPPER + ".nativePendingFrontCallCallback(" + functionCallAnswer.toJson() + ");" +
                            GBC_WRAPPER + ".nativePendingFrontCallCallback = undefined;");
                    break;
            }
        } catch (Exception e) {
            throw new RuntimeException("Something went wrong when calling " + type + ", to UR wrapper: ", e);
        }
    }
}
