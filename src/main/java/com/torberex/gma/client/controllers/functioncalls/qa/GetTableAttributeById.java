/*
 * Builds a GetAttributeData from a node id reference and an attribute name, logs the call, and
 * replies synchronously with the value from the inherited getAttribute.
 */
package com.torberex.gma.client.controllers.functioncalls.qa;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;

public class GetTableAttributeById extends AbstractGetAttributeFonctionCall {

    @Override
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");

        if (args.length != 4) {
            throwIllegalArgumentException(Arg.FOUR);
        }

        GetAttributeData data = new GetAttributeData();

        String auiId = (String) args[0];
        Integer tableNodeIdRef = (Integer) args[1];
        // args[2] is the Integer id reference and args[3] the attribute name. Each cast throws
        // ClassCastException on a wrong type.
        data.mIdRef = (Integer)args[2];

        data.mAttribute = Attribute.fromName((String) args[3]);

        StringBuilder msg = new StringBuilder("QA: getTableAttributeById");
        for (Object arg : args) {
            msg.append(" ").append(arg);
        }

        Log.d(msg.toString());

        returnValues(getAttribute(data));
    }

}
