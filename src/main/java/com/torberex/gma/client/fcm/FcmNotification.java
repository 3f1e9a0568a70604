package com.torberex.gma.client.fcm;

import com.torberex.gma.core.android.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines the interface for the token / message notification data got from the fcm database.
 */
public class FcmNotification
{
    /**
     * Defines public constants for fcm type notification
     */
    @SuppressWarnings("UnusedDeclaration")
    public enum Type
    {
        /**
         * The ordinal is stored in push_type, MESSAGE as 0 and TOKEN as 1. Reordering or inserting
         * constants changes what existing rows mean.
         */
        MESSAGE,
        TOKEN
    }

    private final Type    mNotificationType;
    private final String  mNotificationData;
    private final String  mNotificationFrom;

    /**
     * FcmNotification constructor
     * @param type the notification type
     * @param data the data inside the notification
     * @param from the sender
     */
    public FcmNotification(Type type, String data, String from)
    {
        Log.v("public FcmNotification(type='", type, "', data='", data, "', from='", from, "')");

        mNotificationType = type;
        mNotificationData = data;
        mNotificationFrom = from;
    }

    /**
     * Returns notification type
     * @return the notification type.
     */
    public Type getNotificationType()
    {
        return mNotificationType;
    }

    /**
     * Returns notification data
     * @return the notification data.
     */
    public String getNotificationData()
    {
        return mNotificationData;
    }

    /**
     * Returns notification sender
     * @return the notification sender.
     */
    public String getNotificationFrom()
    {
        return mNotificationFrom;
    }

    /**
     * Returns the FCM notification in json format.
     * @return the FCM notification in json format.
     */
    public JSONObject toJson()
    {
        Log.v("public JSONObject toJson()");

        JSONObject jsonObject = new JSONObject();
        try
        {
            // Gives "message" or "token"; the fixed locale keeps the result independent of the
            // device language.
            jsonObject.put("type", getNotificationType().name().toLowerCase(Locale.US));
            jsonObject.put("data", getNotificationData());
            jsonObject.put("from", getNotificationFrom());
        }
        catch (JSONException e)
        {
            // On failure the object is returned with whatever keys were already set.
            Log.e(e);
        }

        return jsonObject;
    }
}
