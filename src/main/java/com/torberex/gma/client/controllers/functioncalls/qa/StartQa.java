/*
 * Turns QA mode on in both the ConnectivityService singleton and the current application, then
 * returns 0. It takes no arguments and raises the no-argument error otherwise. Both flags are
 * always set together, and nothing in this call turns them off.
 */
package com.torberex.gma.client.controllers.functioncalls.qa;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.monitor.ConnectivityService;

public class StartQa extends AbstractFunctionCall {

    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");
        if (args.length == 0) {
            Log.d("[CLIENT][CONTROLLER] QA: Start the client QA");
            ConnectivityService.getInstance().setQAEnabled(true);
            ((AbstractClientActivity) getCurrentActivity()).getCurrentApplication().setQAEnabled(true);
            returnValues(0);
        } else {
            throwIllegalArgumentException(Arg.NO);
        }

    }

}
