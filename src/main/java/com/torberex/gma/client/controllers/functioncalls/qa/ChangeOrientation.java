/*
 * Asks the application's orientation manager to switch the screen to a named orientation. It
 * replies only after the manager reports the change through a callback, so invoke itself returns
 * no value and the result 0 comes later from the listener.
 */
package com.torberex.gma.client.controllers.functioncalls.qa;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.OrientationManager;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;

import java.util.Locale;

public class ChangeOrientation extends AbstractFunctionCall {

    @Override
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");

        if (args.length != 1) {
            throwIllegalArgumentException(Arg.ONE);
        }

        // A null argument becomes an empty string before it is handed to the manager. Lower-casing
        // with Locale.US lets the name match in any letter case.
        final String orientation = (args[0] != null) ? ((String)args[0]).toLowerCase(Locale.US) : "";

        OrientationManager.OnOrientationChangedListener listener = new OrientationManager.OnOrientationChangedListener() {
            @Override
            public void onOrientationChanged(int orientation) {
                Log.v("public void onOrientationChanged(orientation='", orientation, "')");
                 // The qualified call reaches the enclosing function call, whose pending reply
                 // this listener completes.
                 ChangeOrientation.this.returnValues(0);
            }
        };

        ((AbstractClientActivity) getCurrentActivity()).getCurrentApplication().getOrientationManager().changeScreenOrientation(orientation, listener);
    }
}
