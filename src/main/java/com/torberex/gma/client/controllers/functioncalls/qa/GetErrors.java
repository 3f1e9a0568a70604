/*
 * Replies with the QA errors the current application has collected, joined into one string with a
 * newline after each entry.
 */
package com.torberex.gma.client.controllers.functioncalls.qa;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;

import java.util.ArrayList;

public class GetErrors extends AbstractFunctionCall {

    @Override
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");
        if (args.length != 0) {
            throwIllegalArgumentException(Arg.NO);
        }
        Log.d("[CLIENT][CONTROLLER] QA: getErrors");
        AbstractClientActivity clientActivity = (AbstractClientActivity) getCurrentActivity();
        ArrayList<String> errors = clientActivity.getCurrentApplication().getQAErrors();
        StringBuilder sb = new StringBuilder();
        // Each entry gets a trailing newline, so ["a","b"] gives "a\nb\n" and an empty list gives
        // an empty string.
        for (String error : errors) {
            sb.append(error);
            sb.append("\n");
        }

        returnValues(sb.toString());
    }

}
