/*
 * Describes the focused widget as a path of node types from the root down to the focused node.
 * Each node's NAME attribute is added in parentheses when present. The reply is "__NO__WIDGET__"
 * when nothing is focused.
 */
package com.torberex.gma.client.controllers.functioncalls.qa;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.core.android.Log;

public class GetFocusedWidgetName extends AbstractFunctionCall {

    @Override
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");
        if (args.length != 0) {
            throwIllegalArgumentException(Arg.NO);
        }
        Log.d("[CLIENT][CONTROLLER] QA: getFocusedWidgetName");
        String name = null;

        AbstractClientActivity clientActivity = (AbstractClientActivity) getCurrentActivity();
        AbstractNode node = clientActivity.getCurrentApplication().getUserInterfaceNode().getFocusedNode();
        // Walking up from the focused node and prepending each part puts the root first. For
        // example, Window(main) above Form above Button(ok) gives "Window(main)/Form/Button(ok)".
        while (node != null) {
            String current = node.getTypeString();
            if (node.hasAttribute(AbstractNode.AttributeType.NAME)) {
                String attrValue = node.getAttribute(AbstractNode.AttributeType.NAME);
                if (attrValue != null) {
                    current += "(" + attrValue + ")";
                }
            }
            if (name == null) {
                name = current;
            } else {
                name = current + "/" + name;
            }
            node = node.getParent();
        }
        // name stays null only when the focused node was null, since every visited node adds a
        // part.
        if (name == null) {
            name = "__NO__WIDGET__";
        }
        returnValues(name);
    }

}
