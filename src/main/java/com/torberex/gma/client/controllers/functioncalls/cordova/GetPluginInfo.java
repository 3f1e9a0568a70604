/*
 * Returns the bundled description of one Cordova plugin as JSON, found by feature name, id or name
 * through EmbeddedCordovaPlugins; an unknown name or a serialization failure is raised as an
 * error.
 */
package com.torberex.gma.client.controllers.functioncalls.cordova;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.cordova.EmbeddedCordovaPlugin;
import com.torberex.gma.core.android.Log;

import org.json.JSONException;

public class GetPluginInfo extends AbstractFunctionCall {

    @Override
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");

        // Exactly one argument, the plugin name, is accepted.
        if (args.length != 1) {
            throwIllegalArgumentException(Arg.ONE);
        }

        String cordovaPluginName = String.valueOf(args[0]);
        EmbeddedCordovaPlugin embeddedCordovaPlugin = EmbeddedCordovaPlugins.getCordovaPluginFromName(cordovaPluginName);
        if (embeddedCordovaPlugin != null) {
            try {
                this.returnValues(embeddedCordovaPlugin.toJson());
            } catch (JSONException e) {
                raiseError(e.getMessage());
            }
        } else {
            raiseError("No information for plugin '" + cordovaPluginName + "' bundled");
        }
    }
}
