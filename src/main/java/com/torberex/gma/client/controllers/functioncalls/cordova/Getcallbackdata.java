/*
 * Pops one queued plugin result and returns it with the identifier it was stored under, so a
 * caller can poll results one at a time; it takes no arguments.
 */
package com.torberex.gma.client.controllers.functioncalls.cordova;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.Application;
import com.torberex.gma.client.CordovaManager;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.PluginResult;

public class Getcallbackdata extends AbstractFunctionCall {

    @Override
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");


        if (args.length != 0) {
            throwIllegalArgumentException(Arg.NO);
        }

        AbstractClientActivity androidClientActivity = (AbstractClientActivity) getCurrentActivity();
        Application application = androidClientActivity.getCurrentApplication();
        CordovaManager cordovaManager = application.getCordovaManager();
        Map<String, List<PluginResult>> pendingData = cordovaManager.getPendingData();

        // The entry taken is whichever the map's iterator yields first; an empty map falls through
        // to an empty return.
        Iterator<Map.Entry<String, List<PluginResult>>> iterator = pendingData.entrySet().iterator();
        // Only the first result of the first pending entry is consumed
        if (iterator.hasNext()) {
            Map.Entry<String, List<PluginResult>> element = iterator.next();
            List<PluginResult> pluginResults = element.getValue();
            // The result is removed before its status is checked, so NO_RESULT and error results
            // are consumed too.
            PluginResult pluginResult = pluginResults.remove(0);
            if (pluginResult != null) {
                // An identifier whose last result was just taken is dropped, so later polls do not
                // find it with an empty list.
                if (pluginResults.size() == 0) {
                    pendingData.remove(element.getKey());
                }

                if (pluginResult.getStatus() == PluginResult.Status.NO_RESULT.ordinal()) {
                    this.returnValues();
                    return;
                }

                String messageToReturn;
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
                    String pluginNamedIdentifier = element.getKey();
                    // Success returns two values, the message and then its identifier, e.g. a
                    // result queued under Foo-bar:7. returns its message and Foo-bar:7.; any other
                    // status is raised as an error.
                    this.returnValues(messageToReturn, pluginNamedIdentifier);
                } else {
                    this.raiseError(messageToReturn);
                }
                return;
            }
        }


        // Reached when nothing is pending or the removed result was null, and returns no values,
        // as for NO_RESULT.
        this.returnValues();
    }


}
