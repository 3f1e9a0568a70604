/*
 * Opens AboutActivity for result from the current activity and ends the client call with no values
 * once the two-argument result callback arrives.
 */
package com.torberex.gma.client.controllers.functioncalls.android;

import android.content.Intent;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.monitor.AboutActivity;

/**
 * This controller shows the about view.
 */
public class ShowAbout extends AbstractFunctionCall {

    @Override
    public void invoke(final Object[] aArguments) throws RuntimeException {
        Log.v("public void invoke(args='", aArguments, "')");
        // Any argument throws before the activity is started.
        if (aArguments.length != 0) {
            throwIllegalArgumentException(Arg.NO);
        }
        final Intent intent = new Intent(getCurrentActivity(), AboutActivity.class);
        startActivityForResult(intent);
    }

    /**
     * Returns nothing whatever the result code is, so backing out of the screen still completes
     * the pending call.
     */
    @Override
    public void onActivityResult(final int aResultCode, final Intent aData) {
        Log.v("public void onActivityResult(resultCode='", aResultCode, "', data='", aData, "')");
        // no return values for this function
        returnValues();
    }

}
