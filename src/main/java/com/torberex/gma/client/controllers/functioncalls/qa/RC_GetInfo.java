/*
 * Answers a QA query about a node as a string. The first three arguments are the query kind, an
 * element name and the id of a container node. The call is logged with all its arguments and the
 * node is fetched from the nodes manager. Only the getAttr kind, which needs a fourth argument
 * naming the attribute, produces a value.
 */
package com.torberex.gma.client.controllers.functioncalls.qa;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.core.android.Log;

/**
 * This qa function provides some information on a node.
 */
public class RC_GetInfo extends AbstractFunctionCall {

    @Override
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");

        if (args.length < 3) {
            throwIllegalArgumentException(Arg.THREE, Arg.MORE);
        }

        String what = (String) args[0];
        String element = (String) args[1];
        Integer containerNodeId = (Integer) args[2];

        //Log QA call
        StringBuilder message = new StringBuilder();
        message.append("QA: rc_getInfo");
        // Each argument is appended after a space, so {"getAttr", "x", 5, "title"} logs "QA:
        // rc_getInfo getAttr x 5 title".
        for (Object arg : args) {
            message.append(" ");
            message.append(arg);
        }
        Log.d(message.toString());

        String result = "";

        AbstractClientActivity activity = (AbstractClientActivity) getCurrentActivity();
        AbstractNode containerNode = activity.getCurrentApplication().getNodesManager().getNode(containerNodeId);

        if (what.equals("getAttr")) {
            if (args.length != 4) {
                throw new IllegalArgumentException("rc_getInfo with first args 'getAttr' expects four arguments");
            }
            String attribute = (String) args[3];
            result = containerNode.getAttribute(AbstractNode.AttributeType.fromDvmName(attribute));
            // A missing attribute is reported as the text NULL rather than as a null value. Any
            // other query kind leaves the result as the empty string.
            if (result == null) {
                result = "NULL";
            }
        }

        //Report the value to the dvm
        returnValues(result);
    }

}
