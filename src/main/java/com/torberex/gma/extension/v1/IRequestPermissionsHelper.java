package com.torberex.gma.extension.v1;

/**
 * An activity that keeps the requesters of a permission until the system's result for it arrives.
 */
public interface IRequestPermissionsHelper
{
    void requestPermission(IPermissionsRequester permissionRequester, String permission);
}
