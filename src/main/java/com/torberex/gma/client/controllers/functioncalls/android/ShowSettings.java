/*
 * Opens SettingsActivity for result from the current activity and ends the client call with no
 * values once the two-argument result callback arrives.
 */
package com.torberex.gma.client.controllers.functioncalls.android;

import android.content.Intent;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.monitor.settings.SettingsActivity;

public class ShowSettings extends AbstractFunctionCall {

    @Override
    public void invoke(final Object[] aArguments) throws RuntimeException {
        Log.v("public void invoke(args='", aArguments, "')");
        // Any argument throws before the settings screen is started.
        if (aArguments.length != 0) {
            throwIllegalArgumentException(Arg.NO);
        }
        final Intent intent = new Intent(getCurrentActivity(), SettingsActivity.class);
        startActivityForResult(intent);
    }

    /**
     * The result code and data are ignored; returning empty values is what completes the pending
     * call.
     */
    @Override
    public void onActivityResult(final int aResultCode, final Intent aData) {
        Log.v("public void onActivityResult(resultCode='", aResultCode, "', data='", aData, "')");
        // no return values for this function
        returnValues();
    }

}
