/*
 * Launches an external barcode scanner activity through an intent action and waits for its result.
 * onActivityResult returns two values, the scanned contents and the format name. A cancel returns
 * null with the word "canceled", and any other result code raises an error.
 */
package com.torberex.gma.client.controllers.functioncalls.mobile;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;

/**
 *  gst_os_scanbarcode := FUNCTION scanBarCode() RETURNS (contents, bartype);
 */
public class ScanBarCode extends AbstractFunctionCall {
    /**
     * These have the same values as Activity.RESULT_OK (-1) and Activity.RESULT_CANCELED (0),
     * which onActivityResult compares against.
     */
    private static final int RESULT_OK = -1;
    private static final int RESULT_CANCELED = 0;
    private static final String INTENT_ACTION = "com.google.zxing.client.android.SCAN";
    private static final String SCAN_RESULT = "SCAN_RESULT";
    private static final String SCAN_RESULT_FORMAT = "SCAN_RESULT_FORMAT";

    @Override
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");

        // The function takes no arguments. Any argument is reported as an argument error.
        if (args.length != 0) throwIllegalArgumentException(Arg.NO);
        try {
            Intent intent = new Intent(INTENT_ACTION);

            startActivityForResult(intent);
        } catch(ActivityNotFoundException e) {
            // No activity on the device handles the scan action, so the missing app becomes a
            // script error instead of an uncaught exception.
            raiseError("Zxing Barcode Scanner application isn't installed. Please install it from the PlayStore");
        }
    }

    @Override
    public void onActivityResult(int resultCode, Intent data) {
        Log.v("public void onActivityResult(resultCode='", resultCode, "', data='", data, "')");

        if (resultCode == RESULT_OK) {
            String contents = data.getStringExtra(SCAN_RESULT);
            String type = data.getStringExtra(SCAN_RESULT_FORMAT);
            returnValues(contents, type);
        } else if (resultCode == RESULT_CANCELED) {
            // A cancel is not treated as an error. A null contents value together with the literal
            // type "canceled" lets the caller tell it apart from a real scan.
            returnValues(null, "canceled");
        } else {
            raiseError("Error with barcode scanner, code: " + resultCode);
        }
    }
}
