/*
 * Opens the popup of a combobox chosen by node id, for QA. The single argument is looked up in the
 * current application's nodes manager: a combobox node is used directly, while a form field falls
 * back to its first combobox child. After the popup is shown, the empty reply is posted to the
 * combobox view, so it is sent only after invoke has returned. Lookup failures go through
 * raiseError instead.
 */
package com.torberex.gma.client.controllers.functioncalls.qa;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.ComboBoxController;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ComboBoxNode;
import com.torberex.gma.client.model.FormFieldNode;
import com.torberex.gma.core.android.Log;

public class OpenCombobox extends AbstractFunctionCall {
    @Override
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");

        if (args.length != 1) {
            throwIllegalArgumentException(Arg.ONE);
        }

        final AbstractClientActivity activity = (AbstractClientActivity) getCurrentActivity();
        // args[0] must be an Integer node id, because any other type fails this cast.
        AbstractNode focusedNode = activity.getCurrentApplication().getNodesManager().getNode((Integer) args[0]);

        if (focusedNode != null) {
            ComboBoxController controller = null;
            // A form field qualifies only when it has a ComboBoxNode child; otherwise controller
            // stays null and the error branch runs.
            if (focusedNode instanceof ComboBoxNode)
                controller = ((ComboBoxNode) focusedNode).getController();
            else if (focusedNode instanceof FormFieldNode && focusedNode.getFirstChild(ComboBoxNode.class) != null)
                controller = focusedNode.getFirstChild(ComboBoxNode.class).getController();

            if (controller != null) {
                controller.showPopup();
                controller.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        returnValues(new Object[]{null});
                    }
                });

            } else {
                raiseError("focused node isn't a combobox");
            }
        } else {
            raiseError("no focused node");
        }
    }
}
