/*
 * Answers a QA call that names one test case. Each known case sends the same string, which holds a
 * newline and a tab, either as a returned value or as a raised error.
 */
package com.torberex.gma.client.controllers.functioncalls.qa;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;

import java.util.Locale;

public class BasicTests extends AbstractGetAttributeFonctionCall {

    @Override
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");

        if(args.length != 1) {
            throwIllegalArgumentException(AbstractFunctionCall.Arg.ONE);
        }

        if (args[0] == null) {
            raiseError("No argument given");
            return;
        }

        // Lower-casing with Locale.US lets the case names match in any letter case, e.g.
        // "UnescapeContentInValues". A non-String argument fails here with ClassCastException.
        final String property = ((String)args[0]).toLowerCase(Locale.US);

        switch (property) {
            case "unescapecontentinvalues":
                returnValues("test\nmy\tunescapedstring");
                break;
            case "unescapecontentinerror":
                raiseError("test\nmy\tunescapedstring");
                break;
            default:
                raiseError("Property: " + property + " unknown");
                break;
        }
    }

}
