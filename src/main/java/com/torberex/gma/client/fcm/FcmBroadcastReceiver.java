package com.torberex.gma.client.fcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.torberex.gma.core.android.Log;

/**
 * Forwards the received FCM intents to {@link FcmMessageListenerService},
 * keeping the device awake while the service is launching.
 */
public class FcmBroadcastReceiver extends WakefulBroadcastReceiver
{
    public FcmBroadcastReceiver()
    {
        super();

        Log.v("public FcmBroadcastReceiver()");
    }

    /**
     * Forwards the intent to the FirebaseMessagingService.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.v("public void onReceive(context='", context, "', intent='", intent, "')");

        // The explicit component routes the received intent, with its action and extras unchanged,
        // to FcmMessageListenerService in this package.
        ComponentName comp =
            new ComponentName(
                context.getPackageName(),
                FcmMessageListenerService.class.getName()
            );

        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        // Result codes only apply to ordered broadcasts.
        if(isOrderedBroadcast())
        {
            setResultCode(Activity.RESULT_OK);
        }
    }
}
