/*
 * Runs a plugin action without waiting: the caller gets the call's identifier at once, and each
 * later plugin result is queued in the CordovaManager under that identifier for the callback-data
 * calls to collect.
 */
package com.torberex.gma.client.controllers.functioncalls.cordova;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.Application;
import com.torberex.gma.client.CordovaManager;
import com.torberex.gma.core.android.Log;

import org.apache.cordova.PluginResult;

public class Callwithoutwaiting extends Call {

    @Override
    public void invoke(final Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");

        initArgs(args);
        returnValues(getNamedIdentifier());
        processCall();
    }

    @Override
    public void sendPluginResult(final PluginResult pluginResult, String callbackId) {
        Log.v("public void sendPluginResult(pluginResult='", pluginResult, "', callbackId='", callbackId, "')");

        Log.v("Got plugin result: ", pluginResult.getMessage(), " callbackId: ", callbackId);
        AbstractClientActivity androidClientActivity = (AbstractClientActivity) getCurrentActivity();
        Application application = androidClientActivity.getCurrentApplication();
        CordovaManager cordovaManager = application.getCordovaManager();
        // The key is rebuilt from the current fields, so it matches the identifier returned by
        // invoke while those fields stay unchanged.
        cordovaManager.addPluginResult(getNamedIdentifier(), pluginResult);

        application.notifyProcessEvents();
    }
}
