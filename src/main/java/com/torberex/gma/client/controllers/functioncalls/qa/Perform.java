/*
 * Runs a named UI action for QA, chosen by the single argument. The only action opens the
 * navigation drawer of the current application's user interface, and an empty reply follows.
 */
package com.torberex.gma.client.controllers.functioncalls.qa;

import android.view.Gravity;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.core.android.Log;

import java.util.Locale;

/**
 * This qa function invokes some actions.
 */
public class Perform extends AbstractFunctionCall {

    @Override
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");

        if (args.length != 1) {
            throwIllegalArgumentException(Arg.ONE);
        }

        // Upper-casing with Locale.US maps "openDrawer" to "OPENDRAWER" whatever the device
        // locale. An unknown name makes valueOf throw IllegalArgumentException.
        Actions action = Actions.valueOf(String.valueOf(args[0]).toUpperCase(Locale.US));
        switch (action) {
            case OPENDRAWER:
                UserInterfaceNode userInterfaceNode = ((AbstractClientActivity) getCurrentActivity()).getCurrentApplication().getUserInterfaceNode();
                if (userInterfaceNode != null && userInterfaceNode.getController() != null)
                    userInterfaceNode.getController().getDrawerLayout().openDrawer(Gravity.START);
                break;
        }
        // This is reached even when the user interface node or its controller is null, so the
        // reply does not tell whether the drawer opened.
        returnValues();
    }

    /**
     * Action that can be performed by the qa function
     */
    private enum Actions {
        OPENDRAWER
    }

}
