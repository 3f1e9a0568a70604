package com.torberex.gma.client.fcm;

import com.torberex.gma.core.android.Log;
import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Listen for changes in the registration token from FCM.
 */
public class InstanceIDTokenListenerService extends FirebaseMessagingService
{
    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);

        Log.v("public void onNewToken()");

        Log.d("[CLIENT][FCM] FCM token needs to be refreshed");

        // Get and replace current registration for the project id with the new one
        FcmRegistration fcmRegistration = FCMUtils.getRegistration(this);
        String projectId                = fcmRegistration.getProjectId();

        // Removing first is needed because storeProject only clears older app versions, which
        // would leave this build's old row beside the new one. The token is also queued as a TOKEN
        // push for the runtime.
        if (projectId != null && !projectId.isEmpty())
        {
            // Remove old project id
            FCMUtils.removeProject(this, projectId);

            // Store new project
            FCMUtils.storeProject(this, token, projectId);

            // Save the token to the dedicated SQLite database
            FCMUtils.storePushNotification(this, FcmNotification.Type.TOKEN.ordinal(), token, projectId);
            FCMUtils.sendNotificationBroadcast(this);
        }
        else
        {
            Log.d("[CLIENT][FCM] Project id got from FCM registration in the shared preferences is null or empty. This should never happen");
        }
    }
}
