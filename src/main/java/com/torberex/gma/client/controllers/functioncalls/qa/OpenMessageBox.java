/*
 * Shows a fixed alert dialog for QA and replies with the button the user pressed. invoke takes no
 * arguments and builds the dialog with a title, a message, and OK and Cancel buttons. It then
 * returns without replying, and the reply comes later from whichever click listener fires.
 */
package com.torberex.gma.client.controllers.functioncalls.qa;

import android.content.DialogInterface;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.client.widgets.AlertDialog;
import com.torberex.gma.core.android.Log;

/**
 * This QA function shows a dialog box.
 */
public class OpenMessageBox extends AbstractFunctionCall {

    @Override
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");

        if (args.length != 0) {
            throwIllegalArgumentException(Arg.NO);
        }

        AlertDialog alertDialog = new AlertDialog(getCurrentActivity());
        alertDialog.setTitle("ALERT DIALOG");
        alertDialog.setMessage("This is an alert dialog triggered by QA");

        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");

                // Reports the literal string "OK", not the button index passed in which.
                returnValues("OK");
            }
        });

        alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");

                returnValues("CANCEL");
            }
        });

        // Nothing is returned here, so the caller waits until a button is clicked.
        alertDialog.show();

    }

}
