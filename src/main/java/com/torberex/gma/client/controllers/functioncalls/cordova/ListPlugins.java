/*
 * Returns the names of all bundled Cordova plugins as a JSON array, in load order; it takes no
 * arguments.
 */
package com.torberex.gma.client.controllers.functioncalls.cordova;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;

import org.json.JSONArray;

public class ListPlugins extends AbstractFunctionCall {

    @Override
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");


        if (args.length != 0) {
            throwIllegalArgumentException(Arg.NO);
        }

        // Plugins with no feature name, id or name are left out.
        this.returnValues(new JSONArray(EmbeddedCordovaPlugins.listNames()));
    }
}
