/*
 * Reads the current screen orientation from the application's orientation manager and replies with
 * one of four names. Any other orientation value raises an error.
 */
package com.torberex.gma.client.controllers.functioncalls.qa;

import android.content.pm.ActivityInfo;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;

public class GetOrientation extends AbstractFunctionCall {

    /**
     * Reply strings for the four fixed orientations that invoke maps from ActivityInfo constants.
     */
    private static final String LANDSCAPE = "LANDSCAPE";
    private static final String LANDSCAPE_REVERSE = "LANDSCAPE_REVERSE";
    private static final String PORTRAIT = "PORTRAIT";
    private static final String PORTRAIT_REVERSE = "PORTRAIT_REVERSE";

    @Override
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");

        if (args.length != 0) {
            throwIllegalArgumentException(Arg.ONE, Arg.MORE);
        }

        AbstractClientActivity clientActivity =
                (AbstractClientActivity) getCurrentActivity();
        int orientation = clientActivity.getCurrentApplication().getOrientationManager().getScreenOrientation();

        switch (orientation) {
        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            returnValues(LANDSCAPE);
            break;

        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            returnValues(PORTRAIT);
            break;

        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            returnValues(PORTRAIT_REVERSE);
            break;

        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            returnValues(LANDSCAPE_REVERSE);
            break;

        // Any other value lands here, such as SCREEN_ORIENTATION_UNSPECIFIED or a sensor-driven
        // mode.
        default:
        	raiseError("Current orientation hasn't a understandable match");
        }
    }
}
