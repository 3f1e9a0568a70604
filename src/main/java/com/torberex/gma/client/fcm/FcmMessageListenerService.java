/*
 * Turns each incoming FCM data message into a queued MESSAGE row in the fcm_notifications table
 * through FCMUtils and broadcasts that a push is waiting. When the payload also carries a
 * genero_notification entry, it shows a status bar notification built from that entry. A missing
 * title, content or icon falls back to app resources, and on Android O and later the channel is
 * created once before the notification is posted. Token refreshes go to the inherited handler,
 * which replaces the stored registration and queues a TOKEN row.
 */
package com.torberex.gma.client.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.core.helpers.StringHelper;
import com.torberex.gma.monitor.Startup;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Service used for receiving FCM messages. It is the app's one MESSAGING_EVENT service, so it also
 * gets the new tokens, which InstanceIDTokenListenerService stores and queues.
 */
public class FcmMessageListenerService extends InstanceIDTokenListenerService
{
    /**
     * The channel is created only when none with this id exists, so changing the name, importance
     * or light settings here does not reach devices that already have the channel.
     */
    private static final String CHANNEL_ID      = "GMA_FCM_CHANNEL_1";
    private static final String CHANNEL_NAME    = "GMA FCM channel";

    /**
     * Keys read inside the genero_notification object; each is optional and has a resource
     * default.
     */
    static final String NOTIFICATION_ICON       = "icon";
    static final String NOTIFICATION_TITLE      = "title";
    static final String NOTIFICATION_CONTENT    = "content";
    /**
     * Fixed id passed to notify, so a new notification replaces the one still showing instead of
     * stacking.
     */
    static final int    NOTIFICATION_ID         = 3000;
    /**
     * Top-level payload key; without it the push is only queued and no status bar notification
     * appears.
     */
    static final String GENERO_NOTIFICATION     = "genero_notification";

    /**
     * The new token replaces the stored registration and is queued for the runtime.
     */
    @Override
    public void onNewToken(String token)
    {
        // The superclass replaces and queues the token only when a project id is already stored;
        // if none is stored, the token is logged and dropped.
        super.onNewToken(token);

        Log.v("public void onNewToken(token='", token, "')");
    }

    /**
     * Callback for FCM message received.
     *
     * @param remoteMessage the FCM message
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Log.v("public void onMessageReceived(remoteMessage='", remoteMessage, "')");

        String      from                    =   remoteMessage.getFrom();
        Map<String, String> params          =   remoteMessage.getData();

        Log.d("[CLIENT][FCM] FCM from: " + from);
        Log.d("[CLIENT][FCM] FCM data: " + params.toString());

        // Need to convert the payload to a json object
        String dataInJSONString = StringHelper.dataToJson(params);

        Log.d("[CLIENT][FCM] FCM data to JSON string: ", dataInJSONString);

        // Save the push to the dedicated SQLite database
        FCMUtils.storePushNotification(this, FcmNotification.Type.MESSAGE.ordinal(), dataInJSONString, from);
        // The row stored above uses the MESSAGE ordinal, 0, which FCMUtils reads back as MESSAGE
        // and any other value as TOKEN, so reordering the enum changes how stored rows are read.
        // Queueing and broadcasting come before parsing, so even a payload that fails to parse
        // below reaches the runtime; the failure only skips the status bar notification.
        FCMUtils.sendNotificationBroadcast(this);

        JSONObject jsonData;

        try
        {
            jsonData = new JSONObject(dataInJSONString);
        }
        catch (JSONException jsonException)
        {
            Log.e("[CLIENT][FCM] Couldn't parse json data got from the notification: ", jsonException);
            return;
        }

        // Create graphical Android notification to be shown in the status bar

        // Put all required elements into a new entry
        if(jsonData.has(GENERO_NOTIFICATION))
        {
            String notificationTitle    =   null;
            String notificationContent  =   null;
            int notificationIconId      =   0;
            Bitmap icon                 =   null;
            try
            {
                // The entry is read as a string and parsed a second time; text that is not valid
                // JSON goes to the catch below and no notification is shown.
                String jsonLocalNotif = jsonData.getString(GENERO_NOTIFICATION);
                JSONObject localNotification = new JSONObject(jsonLocalNotif);

                if(localNotification.has(NOTIFICATION_TITLE))
                {
                    notificationTitle = localNotification.getString(NOTIFICATION_TITLE);
                }

                if(localNotification.has(NOTIFICATION_CONTENT))
                {
                    notificationContent = localNotification.getString(NOTIFICATION_CONTENT);
                }

                if(localNotification.has(NOTIFICATION_ICON))
                {
                    // Only a positive resource id counts as found; for 0, both the small and the
                    // large icon fall back to the deploy_package drawables below.
                    notificationIconId = ActivityHelper.getDrawableItentifier(this, localNotification.getString(NOTIFICATION_ICON));
                    if (notificationIconId > 0)
                    {
                        icon = BitmapFactory.decodeResource(getResources(), notificationIconId);
                    }
                }
            }
            catch(JSONException jsonException)
            {
                Log.e("[CLIENT][FCM] Couldn't create graphical Android notification: ", jsonException);
                return;
            }

            // Defaults
            if (notificationTitle == null)
            {
                notificationTitle = getResources().getString(R.string.fcm_notification_title);
            }

            if (notificationContent == null)
            {
                notificationContent = getResources().getString(R.string.fcm_notification_content);
            }

            if (notificationIconId == 0)
            {
                notificationIconId = R.drawable.deploy_package_status_icon;
            }

            if (icon == null)
            {
                icon = BitmapFactory.decodeResource(getResources(), R.drawable.deploy_package_icon);
            }

            // Notify the system that there is a notification to be shown
            NotificationManager notificationManager =
                (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

            if (notificationManager != null)
            {
                // The channel check avoids recreating the channel on every message.
                if (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    notificationManager.getNotificationChannel(CHANNEL_ID) == null
                )
                {
                    NotificationChannel notificationChannel =
                        new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);

                    notificationChannel.enableLights(true);

                    notificationChannel.setLightColor(getColor(R.color.primary));
                    notificationChannel.enableVibration(true);
                    notificationChannel.setShowBadge(true);

                    notificationManager.createNotificationChannel(notificationChannel);
                }

                NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this, CHANNEL_ID);

                // Set the content of the notification
                builder.setSmallIcon(notificationIconId);
                builder.setLargeIcon(icon);
                builder.setContentTitle(notificationTitle);
                builder.setContentText(notificationContent);

                // Be sure notification clean when user selects it
                builder.setAutoCancel(true);

                // Creates an explicit intent for an Activity in your app
                Intent resultIntent = new Intent(this, Startup.class);
                PendingIntent resultPendingIntent;
                // FLAG_IMMUTABLE exists only from API 23, so older versions pass
                // FLAG_UPDATE_CURRENT alone; with request code 0, each notification reuses one
                // pending intent to Startup.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }
                else
                {
                    resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                builder.setContentIntent(resultPendingIntent);

                // Issues the notification
                Notification notification = builder.build();
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        }
    }
}
