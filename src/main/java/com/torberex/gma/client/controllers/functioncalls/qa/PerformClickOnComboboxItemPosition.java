/*
 * Clicks a row of a combobox popup by position, for QA. The first argument picks the node the same
 * way OpenCombobox does, either a combobox node or a form field's first combobox child. The second
 * argument is the row index in the popup's list view. Two runnables are posted to the
 * application's input handler: the empty reply goes first and the click goes second, so the reply
 * is queued ahead of the selection.
 */
package com.torberex.gma.client.controllers.functioncalls.qa;

import android.widget.CheckedTextView;

import androidx.appcompat.app.AlertDialog;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.ComboBoxController;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ComboBoxNode;
import com.torberex.gma.client.model.FormFieldNode;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ViewHelper;

public class PerformClickOnComboboxItemPosition extends AbstractFunctionCall {
    @Override
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");

        if (args.length != 2) {
            throwIllegalArgumentException(Arg.TWO);
        }

        final AbstractClientActivity activity = (AbstractClientActivity) getCurrentActivity();
        AbstractNode focusedNode = activity.getCurrentApplication().getNodesManager().getNode((Integer) args[0]);

        if (focusedNode != null) {
            ComboBoxController controller = null;
            if (focusedNode instanceof ComboBoxNode)
                controller = ((ComboBoxNode) focusedNode).getController();
            else if (focusedNode instanceof FormFieldNode && focusedNode.getFirstChild(ComboBoxNode.class) != null)
                controller = focusedNode.getFirstChild(ComboBoxNode.class).getController();

            if (controller != null) {
                // Nothing here calls showPopup, so the row comes from whatever popup the
                // controller currently holds.
                AlertDialog dialog = controller.getPopup();
                // ListView.getChildAt counts visible child views, so index 0 is the first row on
                // screen, which is not necessarily the first item of the data.
                final CheckedTextView checkedTextView = (CheckedTextView) dialog.getListView().getChildAt((Integer) args[1]);
                activity.getCurrentApplication().getDvmInputHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        returnValues(new Object[]{null});
                    }
                });
                activity.getCurrentApplication().getDvmInputHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        ViewHelper.clickOnView(checkedTextView);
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
