/*
 * Immutable holder for one fcm_registrations row as FCMUtils.getRegistration reads it; when no row
 * exists, it carries null ids and version 0.
 */
package com.torberex.gma.client.fcm;

import com.torberex.gma.core.android.Log;

public class FcmRegistration
{
    final String mProjectId;
    final String mRegistrationToken;
    /**
     * Package versionCode the token was stored under; 0 when there is no row.
     */
    final int mAppVersion;

    public FcmRegistration(String projectId, String registrationToken, int appVersion)
    {
        Log.v("public FcmRegistration(projectId='", projectId, "', registrationToken='", registrationToken, "', appVersion='", appVersion ,"')");

        this.mProjectId          = projectId;
        this.mRegistrationToken  = registrationToken;
        this.mAppVersion         = appVersion;
    }

    public String getProjectId()
    {
        return mProjectId;
    }

    public int getAppVersion()
    {
        return mAppVersion;
    }

    public String getRegistrationToken()
    {
        return mRegistrationToken;
    }
}
