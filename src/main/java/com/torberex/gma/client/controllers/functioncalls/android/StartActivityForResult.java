/*
 * Launches the same intent that StartActivity builds, but for result, and answers the client only
 * from the two-argument result callback. Success yields the result data URI plus a JSON string of
 * the result extras; a cancel yields two nulls; any other code raises an error.
 */
package com.torberex.gma.client.controllers.functioncalls.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.torberex.gma.core.android.Log;

import org.json.JSONObject;

/**
 * This controller allows to start new Android activity for result.
 */
public class StartActivityForResult extends StartActivity {

    @Override
    public void invoke(final Object[] aArguments) throws RuntimeException {
        Log.v("public void invoke(args='", aArguments, "')");

        final Intent intent = createIntent(aArguments);
        if(intent != null) {
            try {
                // No values are returned here; the pending call completes in onActivityResult.
                startActivityForResult(intent);

            } catch (final ActivityNotFoundException e) {
                Log.e("[CLIENT][CONTROLLER] Activity not found");
                throw e;
            }
        } else {
            raiseError("Cannot create intent");
        }
    }

    @Override
    public void onActivityResult(final int aResultCode, final Intent aData) {
        Log.v("public void onActivityResult(resultCode='", aResultCode, "', data='", aData, "')");
        if (aResultCode == Activity.RESULT_OK) {
            if (aData != null) {
                Bundle extras = aData.getExtras();

                // Builds a flat JSON object of string values, e.g. extras a=1, b=true give
                // {"a":"1","b":"true"}. Key order follows the Bundle; keys and values are quoted
                // as JSON strings.
                StringBuilder extra_json = new StringBuilder();

                extra_json.append('{');
                if (extras != null) {
                    boolean first = true;
                    for (String key : extras.keySet()) {
                        if (first) first = false; else extra_json.append(',');
                        // A null extra value becomes the string "null", so an extra k set to null
                        // is returned as {"k":"null"}.
                        extra_json.append(JSONObject.quote(key)).append(':').append(JSONObject.quote(String.valueOf(extras.get(key))));
                    }
                }
                extra_json.append('}');

                // The data URI may be null, while the extras string is at least "{}".
                returnValues(aData.getData(), extra_json.toString());
            } else {
                returnValues(null, null);
            }
        } else {
            if (aResultCode == Activity.RESULT_CANCELED) {
                Log.d("[CLIENT][CONTROLLER] Activity canceled");
                // Cancel is treated as a normal empty answer, not an error, matching the
                // success-without-data case.
                returnValues(null, null);
            } else {
                // For a custom code such as 2 the message reads "Activity doesn't succeeded, code:
                // 2".
                raiseError("Activity doesn't succeeded, code: " + aResultCode);
            }
        }
    }
}
