/*
 * Reports the web component front-call API version as a fixed string; invoke accepts no arguments
 * and returns the constant.
 */
package com.torberex.gma.client.controllers.functioncalls.webComponent;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;

public class frontCallAPIVersion extends AbstractFunctionCall {
    private static final String WEBCOMPONENT_API_VERSION = "1.0";

    /*
     ** PUBLIC INTERFACE ***********************************************************************
     */

    @Override
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");

        // Any argument is rejected with an argument-count error.
        if (args.length != 0) {
            throwIllegalArgumentException(Arg.NO);
        }

        returnValues(WEBCOMPONENT_API_VERSION);
   }
}
