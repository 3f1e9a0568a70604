package com.torberex.gma.extension.v1;

/**
 * Told the outcome of a permission request made through {@link ActivityPermissionsHelper}: first
 * the raw result, then the granted and the denied permissions.
 */
public interface IPermissionsRequester
{
    void onPermissionResult(int requestCode, String[] permissions, int[] grantResults);

    void onPermissionGranted(int requestCode, String... permissions);

    void onPermissionDenied(int requestCode, String... permissions);
}
