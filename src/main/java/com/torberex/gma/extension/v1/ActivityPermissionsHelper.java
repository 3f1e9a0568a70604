package com.torberex.gma.extension.v1;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Requests Android runtime permissions for an activity implementing {@link IRequestPermissionsHelper}.
 */
public class ActivityPermissionsHelper
{
    /**
     * This method will init a request to the Android Permission System
     *
     * @param activity
     * @param permissions       The array of permissions needed to be requested
     * @param permissionRequester a callback notified of the permission result
     */
    public static void askForPermissions(Activity activity, String[] permissions, IPermissionsRequester permissionRequester)
    {
        // Default request code for the provided permissions
        int mappedRequestCode = 100;

        // Uses the default request code 100. Callers that share this code cannot tell their
        // results apart by request code alone.
        askForPermissions(activity, permissions, mappedRequestCode, permissionRequester);
    }

    /**
     * This method will init a request to the Android Permission System
     *
     * @param activity
     * @param permissions       The array of permissions needed to be requested
     * @param mappedRequestCode the request code passed to the system permission request
     * @param permissionRequester a callback notified of the permission result
     */
    public static void askForPermissions(Activity activity, String[] permissions, int mappedRequestCode, IPermissionsRequester permissionRequester)
    {
        // The activity must implement IRequestPermissionsHelper. Otherwise this throws before any
        // permission is checked or any callback is made.
        if (!(activity instanceof IRequestPermissionsHelper))
        {
            throw new UnsupportedOperationException("Activity should implement the interface IRequestPermissionsHelper");
        }

        // Collect the basic concrete implementation
        IRequestPermissionsHelper requestPermissionsHelper = (IRequestPermissionsHelper) activity;

        boolean areAllPermissionAlreadyGranted = true;

        int[] grantResults = new int[permissions.length];

        // Stops at the first permission not yet granted. The callbacks fire only when the last
        // index is reached, which means every entry was granted. With an empty array nothing is
        // called and nothing is requested.
        for (int i = 0; i < permissions.length; i++)
        {
            String permission = permissions[i];

            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
            {
                grantResults[i] = PackageManager.PERMISSION_GRANTED;

                if (i == permissions.length - 1)
                {
                    // Call IPermissionsRequester when all Permission are granted
                    permissionRequester.onPermissionResult(mappedRequestCode, permissions, grantResults);
                    // onPermissionResult is always called before onPermissionGranted. grantResults
                    // holds one PERMISSION_GRANTED per permission.
                    permissionRequester.onPermissionGranted(mappedRequestCode, permissions);

                    // No needs to request new permissions
                    return;
                }

                // Continue checking if all specified permissions are granted
                continue;
            }

            // A single missing permission causes the whole array to be requested again, including
            // the permissions already granted.
            areAllPermissionAlreadyGranted = false;
            break;
        }

        if (permissions.length > 0)
        {
            if (!areAllPermissionAlreadyGranted)
            {
                for (String permission : permissions)
                {
                    // The rationale result is not used: every permission gets requested
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);

                    // Registers the requester with the activity for each permission before the
                    // system request is made.
                    requestPermissionsHelper.requestPermission(permissionRequester, permission);
                }

                // Ask java for permission in order to have the system dialogue
                ActivityCompat.requestPermissions(activity, permissions, mappedRequestCode);
            }
        }
    }

    /**
     * This method will init a request to the Android Permission System
     *
     * @param activity
     * @param permission        The permission needed
     * @param permissionRequester a callback notified of the permission result
     */
    public static void askForPermission(Activity activity, String permission, IPermissionsRequester permissionRequester)
    {
        // Default request code for the provided permission
        int mappedRequestCode = 100;

        askForPermission(activity, permission, mappedRequestCode, permissionRequester);
    }

    /**
     * This method will init a request to the Android Permission System
     *
     * @param activity
     * @param permission        The permission needed
     * @param permissionRequester a callback notified of the permission result
     */
    public static void askForPermission(Activity activity,
                                        String permission,
                                        int mappedRequestCode,
                                        IPermissionsRequester permissionRequester)
    {
        if (!(activity instanceof IRequestPermissionsHelper))
        {
            throw new UnsupportedOperationException("Activity should implement the interface IRequestPermissionsHelper");
        }

        // Collect the basic concrete implementation
        IRequestPermissionsHelper requestPermissionsHelper = (IRequestPermissionsHelper) activity;

        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
        {
            // Both branches register the requester and request the permission in the same way, so
            // the rationale answer does not change the outcome.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
            {
                requestPermissionsHelper.requestPermission(permissionRequester, permission);

                // Ask java for permission in order to have the system dialogue
                ActivityCompat.requestPermissions(activity, new String[]{permission}, mappedRequestCode);

            } else
            {
                // The rationale result is not used here
                ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);

                requestPermissionsHelper.requestPermission(permissionRequester, permission);


                // Ask java for permission in order to have the system dialog
                ActivityCompat.requestPermissions(activity, new String[]{permission}, mappedRequestCode);
            }
        }
        else
        {
            // permission is already granted
            permissionRequester.onPermissionResult(mappedRequestCode, new String[]{permission}, new int[]{});
            // Unlike the array version, this passes an empty grantResults array, so listeners must
            // not index into it.
            permissionRequester.onPermissionGranted(mappedRequestCode, permission);
        }
    }
}
