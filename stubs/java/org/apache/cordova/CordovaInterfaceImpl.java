// A small replacement of Cordova's plugin API for this project: what plugins ask of their host, routed through the front call.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;

/**
 * Lets plugins start activities and ask for permissions through the front call, and routes the
 * answers back: an activity result goes to activityResultCallback, the plugin that started the
 * activity, when its request code is the recorded one; a permission answer goes to the plugin that
 * asked, under the request code it used.
 */
public class CordovaInterfaceImpl {
    /** The plugin waiting for an activity result, or null. */
    public CordovaPlugin activityResultCallback;

    private final ICordovaFunctionCall mFunctionCall;
    private int mActivityResultRequestCode = -1;
    /** Permission requests by the code given to the front call: the plugin and its own code. */
    private final Map<Integer, Pair<CordovaPlugin, Integer>> mPermissionCallbacks = new HashMap<>();
    private int mNextPermissionRequestCode;

    public CordovaInterfaceImpl(ICordovaFunctionCall functionCall) {
        mFunctionCall = functionCall;
    }

    /**
     * Nothing is kept or replayed here: the interface is made with its front call, before any
     * activity result can come, and the plugin manager is reached through the call.
     */
    public void onCordovaInit(PluginManager pluginManager) {
    }

    public Activity getActivity() {
        return mFunctionCall.getCurrentActivity();
    }

    public void setActivityResultCallback(CordovaPlugin plugin) {
        activityResultCallback = plugin;
    }

    public void setActivityResultRequestCode(int requestCode) {
        mActivityResultRequestCode = requestCode;
    }

    /**
     * Starts an activity whose result goes to the plugin's onActivityResult.
     */
    public void startActivityForResult(CordovaPlugin plugin, Intent intent, int requestCode) {
        setActivityResultCallback(plugin);
        mFunctionCall.startActivityForResult(intent, requestCode, null);
    }

    /**
     * @return true when the result went to the waiting plugin, which then waits no more
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        final CordovaPlugin callback = activityResultCallback;
        if (callback == null || requestCode != mActivityResultRequestCode) {
            return false;
        }
        activityResultCallback = null;
        callback.onActivityResult(requestCode, resultCode, intent);
        return true;
    }

    /**
     * Keeps which plugin waits for which activity result.
     */
    public void onSaveInstanceState(Bundle outState) {
        if (activityResultCallback != null) {
            outState.putString("callbackService", activityResultCallback.getServiceName());
            outState.putInt("activityResultRequestCode", mActivityResultRequestCode);
        }
    }

    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        final int mappedRequestCode = mNextPermissionRequestCode++;
        mPermissionCallbacks.put(mappedRequestCode, new Pair<>(plugin, requestCode));
        mFunctionCall.requestPermissions(permissions, mappedRequestCode, this);
    }

    /**
     * Hands the answer of a request made by requestPermissions to its plugin, once.
     */
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        final Pair<CordovaPlugin, Integer> callback = mPermissionCallbacks.remove(requestCode);
        if (callback != null) {
            callback.first.onRequestPermissionResult(callback.second, permissions, grantResults);
        }
    }
}
