/*
 * Turns QA mode off on the current application and replies 0. Any argument count other than zero
 * goes to the illegal-argument path.
 */
package com.torberex.gma.client.controllers.functioncalls.qa;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;

public class Cleanup extends AbstractFunctionCall {

    @Override
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");

        if (args.length != 0) {
            throwIllegalArgumentException(Arg.NO);
        }
        Log.d("[CLIENT][CONTROLLER] QA: cleanup");
        // The cast assumes the current activity is an AbstractClientActivity and throws
        // ClassCastException otherwise.
        AbstractClientActivity clientActivity = (AbstractClientActivity) getCurrentActivity();
        clientActivity.getCurrentApplication().setQAEnabled(false);
        returnValues(0);
    }

}
