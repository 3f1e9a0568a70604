/*
 * Handles a folder QA action given as an action name, a folder node id and a page. Only
 * "clickOnFolder" is handled: it switches the folder's tab to that page and replies 1. Other
 * actions and non-folder nodes raise errors.
 */
package com.torberex.gma.client.controllers.functioncalls.qa;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.FolderController;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.FolderNode;
import com.torberex.gma.core.android.Log;

public class GetFolderInfo extends AbstractFunctionCall {

    @Override
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");
        if (args.length != 3) {
            throwIllegalArgumentException(Arg.THREE);
        }
        String action = (String) args[0];
        // The node id arrives as a numeric String and the page as an Integer. A non-numeric id
        // throws NumberFormatException before the action is checked.
        int idref = Integer.valueOf((String)args[1]);
        int switchPage = (Integer)args[2];

        if (action.equals("clickOnFolder")) {

                AbstractClientActivity clientActivity = (AbstractClientActivity) getCurrentActivity();
                AbstractNode node = clientActivity.getCurrentApplication().getNodesManager().getNode(idref);
                // instanceof is false for a null node, so an unknown id also reaches the error
                // branch.
                if (node instanceof FolderNode) {
                    FolderNode folderNode = (FolderNode) node;
                    FolderController folderController = folderNode.getController();
                    folderController.switchTabTo(switchPage);
                    returnValues(1);
                } else {
                    raiseError("QA getFolderInfo: node id " + idref + " is not a folder node");
                }
        } else {
            raiseError("QA getFolderInfo: action not handled yet:  " + action);
        }
    }

}
