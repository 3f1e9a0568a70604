/*
 * Collects queued plugin results into one JSON array text, either from every identifier or from
 * one given identifier, and returns it; the first non-OK result turns the whole call into an error
 * instead.
 */
package com.torberex.gma.client.controllers.functioncalls.cordova;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.Application;
import com.torberex.gma.client.CordovaManager;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Getallcallbackdata extends AbstractFunctionCall {
    @Override
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");


        // Zero or one argument: none means all identifiers, and one is the identifier to read.
        if (args.length > 1) {
            throwIllegalArgumentException(Arg.NO, Arg.ONE);
        }

        AbstractClientActivity androidClientActivity = (AbstractClientActivity) getCurrentActivity();
        Application application = androidClientActivity.getCurrentApplication();
        CordovaManager cordovaManager = application.getCordovaManager();
        List<PluginResult> pendingData;
        if (args.length == 0) {
            pendingData = cordovaManager.getAllPluginResults();
        } else {
            String identifier = String.valueOf(args[0]);
            pendingData = cordovaManager.getPluginResultsForIdentifier(identifier);
        }

        JSONArray jsonArray = new JSONArray();
        if (!pendingData.isEmpty()) {
            String messageToReturn;
            for (PluginResult pluginResult : pendingData) {
                // NO_RESULT entries carry nothing to return and are skipped.
                if (pluginResult.getStatus() == PluginResult.Status.NO_RESULT.ordinal()) {
                    continue;
                }

                // Message types 1 and 5 are returned as their string form
                switch (pluginResult.getMessageType()) {
                    case PluginResult.MESSAGE_TYPE_STRING:
                    case PluginResult.MESSAGE_TYPE_NULL:
                        messageToReturn = pluginResult.getStrMessage();
                        break;
                    default:
                        messageToReturn = pluginResult.getMessage();
                        break;
                }

                if (pluginResult.getStatus() == PluginResult.Status.OK.ordinal()) {
                    // Empty messages are dropped; text that parses as a JSON object is added as an
                    // object and anything else as a string, e.g. {"a":1} and abc give
                    // [{"a":1},"abc"].
                    if (!messageToReturn.isEmpty()) {
                        try {
                            jsonArray.put(new JSONObject(messageToReturn));
                        } catch (JSONException e) {
                            jsonArray.put(messageToReturn);
                        }
                    }
                } else {
                    // Values gathered so far are discarded, and only the error message reaches the
                    // caller.
                    raiseError(messageToReturn);
                    return;
                }
            }
        }

        // With no queued results, or only skipped ones, this returns [].
        returnValues(jsonArray.toString());
    }
}
