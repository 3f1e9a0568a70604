/*
 * Exposes methods to page scripts under the name gURAPI and passes each call on to URApplication.
 * Methods that act hand their work to the activity's UI thread with runOnUiThread, because web
 * view bridge calls do not arrive on that thread. childStart and showDebugger only log. Arguments
 * are passed on unchanged, and no method returns a value to the page.
 */
package com.torberex.gma.client.ur;

import android.webkit.JavascriptInterface;

import com.torberex.gma.core.android.Log;

public class URJavascriptInterface {

    private final URApplication mURApplication;

    URJavascriptInterface(URApplication URApplication) {
        mURApplication = URApplication;
    }

    /**
     * Makes URApplication answer with the READY payload.
     */
    @JavascriptInterface
    public void urMethodsOverriden() {
        Log.v("public void urMethodsOverriden()");
        Log.d("[CLIENT][UR] UR methods overriden");
        mURApplication.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mURApplication.onURMethodsOverriden();
            }
        });
    }

    @JavascriptInterface
    public void childStart() {
        Log.v("public void childStart()");
        Log.d("[CLIENT][UR] childStart called");
    }

    @JavascriptInterface
    public void close() {
        Log.v("public void close()");
        Log.d("[CLIENT][UR] close called");
        mURApplication.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mURApplication.onClose();
            }
        });
    }

    @JavascriptInterface
    public void interrupt() {
        Log.v("public void interrupt()");
        Log.d("[CLIENT][UR] interrupt called");
        mURApplication.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mURApplication.onInterrupt();
            }
        });
    }

    /**
     * Data and options pass through as raw strings; parsing happens in onSendData on the UI
     * thread, so a parse failure is thrown there and not back into the page script.
     */
    @JavascriptInterface
    public void send(final String data, final String options) {
        Log.v("public void send(data='", data, "', options='", options, "')");
        Log.d("[CLIENT][UR] send called with data='", data, "' and options='", options, "'");
        mURApplication.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mURApplication.onSendData(data, options);
            }
        });
    }

    /**
     * The JSON string is parsed later on the UI thread; malformed input is only logged there.
     */
    @JavascriptInterface
    public void nativeCall(final String data) {
        Log.v("public void nativeCall(data='", data, "')");
        mURApplication.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mURApplication.onNativeCall(data);
            }
        });
    }

    /**
     * nodeId is looked up in the current application's nodes manager; ids that are not function
     * call nodes do nothing.
     */
    @JavascriptInterface
    public void frontcall(final int nodeId) {
        Log.v("public void frontcall(nodeId='", nodeId, "')");
        Log.d("[CLIENT][UR] frontcall called with nodeId='", nodeId);
        mURApplication.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mURApplication.onFrontCall(nodeId);
            }
        });
    }

    @JavascriptInterface
    public void showDebugger(final int data) {
        Log.v("public void showDebugger(data='", data, "')");
        Log.d("[CLIENT][UR] showDebugger called with data='", data, "'");
    }

    /**
     * Marks the runtime ready, sends the options to the DVM as client meta, and starts the replay
     * of queued AUI orders.
     */
    @JavascriptInterface
    public void URReady(final String options) {
        Log.v("public void URReady(options='", options, "')");
        Log.d("[CLIENT][UR] URReady called");
        mURApplication.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mURApplication.onURReady(options);
            }
        });
    }

}
