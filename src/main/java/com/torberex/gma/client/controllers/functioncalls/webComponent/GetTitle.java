/*
 * Returns the page title of the web view that belongs to a named web component. invoke takes
 * exactly one argument, the form field name, and walks all web component nodes of the current user
 * interface. It takes the first one whose parent field carries that name, and raises an error
 * instead if none matches or the node has no controller.
 */
package com.torberex.gma.client.controllers.functioncalls.webComponent;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.client.model.FormFieldNode;
import com.torberex.gma.client.model.WebComponentNode;
import com.torberex.gma.core.android.Log;

public class GetTitle extends AbstractFunctionCall {

    /*
     ** PUBLIC INTERFACE ***********************************************************************
     */

    @Override
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");

        if (args.length != 1) {
            throwIllegalArgumentException(Arg.ONE);
        }

        String auiName  = (String) args[0];

        WebComponentNode webComponentNode = null;

        AbstractClientActivity activity = (AbstractClientActivity) getCurrentActivity();
        // find the webcomponent
        Iterable<WebComponentNode> webComponentNodes = activity.getCurrentApplication()
                .getUserInterfaceNode().getDescendants(WebComponentNode.class);

        // Unlike the lookup in Call, no form visibility is checked, so a same-named field in a
        // hidden form can be chosen.
        for (WebComponentNode wcNode : webComponentNodes) {
            // TODO filter visible items
            if (((FormFieldNode)wcNode.getParent()).getAuiName().equals(auiName) == true) {
                webComponentNode = wcNode;
                break;
            }
        }

        if (webComponentNode == null) {
            raiseError("Cannot find webcomponent with name " + auiName);
            return;
        }

        if (webComponentNode.getController() == null) {
            raiseError("Cannot find webcomponent controller");
            return;
        }

        Object title = webComponentNode.getController().getView().getTitle();
        returnValues(title);
    }

}
