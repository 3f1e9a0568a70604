/*
 * Sets the current application's QA event delay from its single argument, parsing the argument's
 * string form as an integer, and returns 0. Any other argument count raises the one-argument
 * error, and a non-numeric value throws NumberFormatException.
 */
package com.torberex.gma.client.controllers.functioncalls.qa;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;

public class SetEventDelay extends AbstractFunctionCall {

    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");
        if (args.length == 1) {
            // Parsing toString lets both an Integer 250 and the string "250" give 250.
            int delay = Integer.valueOf(args[0].toString());
            ((AbstractClientActivity) getCurrentActivity()).getCurrentApplication().setQADelay(delay);
            Log.d("[CLIENT][CONTROLLER] QA: setEventDelay ", delay);
            returnValues(0);
        } else {
            throwIllegalArgumentException(Arg.ONE);
        }

    }

}
