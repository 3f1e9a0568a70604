// A small replacement of Cordova's plugin API for this project: where a plugin sends the results of one call.
package org.apache.cordova;

import android.os.Handler;
import android.os.Looper;

/**
 * Sends a plugin's results for one callback id back to the front call that made the call. The
 * context is finished by the first result that does not keep the callback; later results are
 * dropped. Results sent from other threads reach the front call on the main thread.
 */
public class CallbackContext {
    private static final String TAG = "CordovaCallback";

    private final String mCallbackId;
    private final ICordovaFunctionCall mFunctionCall;
    private boolean mFinished;

    public CallbackContext(String callbackId, ICordovaFunctionCall functionCall) {
        mCallbackId = callbackId;
        mFunctionCall = functionCall;
    }

    public String getCallbackId() {
        return mCallbackId;
    }

    public synchronized boolean isFinished() {
        return mFinished;
    }

    public void sendPluginResult(final PluginResult pluginResult) {
        synchronized (this) {
            if (mFinished) {
                android.util.Log.w(TAG, "Result dropped, the callback " + mCallbackId + " is finished: " + pluginResult);
                return;
            }
            mFinished = !pluginResult.getKeepCallback();
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mFunctionCall.sendPluginResult(pluginResult, mCallbackId);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mFunctionCall.sendPluginResult(pluginResult, mCallbackId);
                }
            });
        }
    }
}
