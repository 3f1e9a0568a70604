package com.torberex.gma.client.controllers.functioncalls.android;

import android.os.Build;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.extension.v1.ActivityPermissionsHelper;
import com.torberex.gma.extension.v1.IPermissionsRequester;

/**
 * This function call ask and return result for a given permission.
 */
public class AskForPermission extends AbstractFunctionCall {


    /**
     * Returned when the user denies the permission. It is distinct from FAILED, which is not used
     * here.
     */
    private static final String REJECTED = "rejected"; //NON-NLS

    /**
     * Ask for permission to use dangerous protection level permission.
     */

    @Override
    public void invoke(final Object[] aArguments) throws RuntimeException {

        Log.v("public void invoke(args='", aArguments, "')");

        String permission;

        // Get permission name
        if (aArguments.length == 1) {
            permission = (String) aArguments[0];
        } else {
            throwIllegalArgumentException(Arg.ONE);
            // Never reached, because the helper always throws. It keeps permission definitely
            // assigned for the compiler.
            return;
        }

        // Check permission from android system if version superior to marshmallow
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            final IPermissionsRequester permissionsRequester = new IPermissionsRequester() {


                @Override
                public void onPermissionResult(int aRequestCode, String[] aPermissions, int[] aGrantResults) {
                    // Returns nothing here. The granted and denied callbacks report the outcome,
                    // and returning here as well would answer the call twice.
                    Log.v("public void onPermissionResult(requestCode='", aRequestCode, "', permissions='", aPermissions,
                            "', grantResults='", aGrantResults, "')");
                    //Handled by following permission callbacks
                }

                @Override
                public void onPermissionGranted(int aRequestCode, String... aPermissions) {
                    Log.v("public void onPermissionGranted(permissions='", aPermissions, "')");

                    returnValues(OK);
                }

                @Override
                public void onPermissionDenied(int aRequestCode, String... aPermissions) {
                    Log.v("public void onPermissionDenied(permissions='", aPermissions, "')");
                    returnValues(REJECTED);
                }
            };

            ActivityPermissionsHelper.askForPermission(getCurrentActivity(), permission, permissionsRequester);

        } else {
            // Set permission to granted for version lower than marshmallow
            returnValues(OK);
        }
    }


}
