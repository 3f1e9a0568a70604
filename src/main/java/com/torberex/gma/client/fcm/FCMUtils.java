package com.torberex.gma.client.fcm;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.functioncalls.mobile.RegisterForRemoteNotifications;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.db.helpers.SettingsDbHelper;

import java.util.LinkedList;

/**
 * Static helpers over two tables of the settings database. fcm_registrations holds a token per
 * project and app version, and fcm_notifications queues received pushes until the app reads them.
 * Each method opens its own database handle from a new SettingsDbHelper.
 */
public class FCMUtils
{
    public static final String NOTIFICATION_ACTION_NAME = "notificationpushed";

    public static final String NOTIFICATION_DATA        = "NOTIFICATION_DATA";
    public static final String NOTIFICATION_FROM        = "NOTIFICATION_FROM";
    public static final String NOTIFICATION_TYPE        = "NOTIFICATION_TYPE";

    /**
     * Get the current application version of the package.
     *
     * @param context the application context
     * @return the application version.
     */
    private static int getAppVersion(Context context)
    {
        // This version code is stamped on each stored registration, and a token saved under
        // another version is treated as stale. Looking up this app's own package is expected to
        // succeed, so a failure is raised unchecked.
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * The broadcast carries no extras, so receivers must read the queued pushes from the database.
     * The action string has to match the filter the receiver was registered with.
     */
    public static void sendNotificationBroadcast(Context context)
    {
        Log.v("public void sendNotificationBroadcast()");

        Intent i = new Intent(RegisterForRemoteNotifications.NOTIFICATION_INTENT_FILTER);
        context.sendBroadcast(i);
    }

    /**
     * Get the FCM Registration from the database.
     *
     * @param context the application context
     * @return the first registration found, with null values and version 0 if there is none.
     */
    public static FcmRegistration getRegistration(Context context)
    {
        // Reads with no WHERE clause or sort order, so when several projects are stored, SQLite
        // decides which row comes first.
        SettingsDbHelper settingsDbHelper = new SettingsDbHelper(context);

        SQLiteDatabase settingsReadableDatabase  = settingsDbHelper.getReadableDatabase();

        String[] projection = {
            "_id",
            "project_id",
            "reg_token",
            "app_version",
        };

        Cursor cursor = settingsReadableDatabase.query(
            "fcm_registrations",  // The table to query
            projection,           // The array of columns to return (pass null to get all)
            null,                 // The columns for the WHERE clause
            null,                 // The values for the WHERE clause
            null,                 // don't group the rows
            null,                 // don't filter by row groups
            null                  // The sort order
        );

        String projectId = null;
        String registrationToken = null;
        int appVersion = 0;

        // On an empty table the result has a null project id and token and version 0. Callers test
        // the project id before using it.
        if (cursor.moveToFirst())
        {
            projectId = cursor.getString(cursor.getColumnIndexOrThrow("project_id"));
            registrationToken = cursor.getString(cursor.getColumnIndexOrThrow("reg_token"));
            appVersion = cursor.getInt(cursor.getColumnIndexOrThrow("app_version"));
        }
        cursor.close();
        settingsReadableDatabase.close();

        return new FcmRegistration(projectId, registrationToken, appVersion);
    }

    /**
     * Get the FCM Registration for the Google project id from the database.<br/>
     * We assume the registration exist for the version of the application
     *
     * @param context the application context.
     * @param senderId the Google project id.
     * @return the registration id or an empty string if the registration does not exist or if the app version has changed.
     */
    public static String getRegistrationFromProjectId(Context context, String senderId)
    {
        String registrationId = null;
        // Only compared when a row was read; without one, the null token returns first.
        int previousAppVersion = Integer.MIN_VALUE;

        SettingsDbHelper settingsDbHelper = new SettingsDbHelper(context);

        SQLiteDatabase settingsReadableDatabase  = settingsDbHelper.getReadableDatabase();

        String[] projection = {
            "_id",
            "project_id",
            "reg_token",
            "app_version",
        };

        String selection =
            "project_id = ?";

        String[] selectionArgs = {
            senderId
        };

        Cursor cursor = settingsReadableDatabase.query(
            "fcm_registrations",
            projection,
            selection,
            selectionArgs,
            null, // don't group the rows
            null, // don't filter by row groups
            null  // The sort order
        );

        Log.d("[CLIENT][FCM] count =", cursor.getCount());
        // Exactly one row is required. No row, or two rows for the same project, both end in "",
        // so the caller registers again.
        if (cursor.getCount() == 1 )
        {
            // take first result. everyone knows a 'cause' has only one "effect"
            cursor.moveToFirst();

            registrationId =
                cursor.getString(
                    cursor.getColumnIndexOrThrow("reg_token")
                );

            previousAppVersion =
                cursor.getInt(
                    cursor.getColumnIndexOrThrow("app_version")
                );

        }
        cursor.close();

        settingsReadableDatabase.close();

        // A null and an empty token are both reported as "", never as null.
        if (registrationId == null || registrationId.isEmpty())
        {
            Log.i("Registration id not found in settings database");
            return "";
        }

        int currentAppVersion = getAppVersion(context);

        // Any difference counts, including a downgrade, so a token from another build is never
        // reused.
        if (previousAppVersion != currentAppVersion)
        {
            Log.i("App version has changed - Register to FCM again");
            return "";
        }

        return registrationId;
    }

    /**
     * Store the new FCM registration and saves it in a SQLite database.
     *
     * @param context the application context
     * @param registrationId the registration token
     * @param senderIdGcm the Google project id
     */
    public static void storeProject(Context context, String registrationId, String senderIdGcm)
    {
        Log.v("public void storeProject(registrationToken='", registrationId, "', projectId='", senderIdGcm, "')");

        // Stored with the row so getRegistrationFromProjectId can detect an app update.
        int appVersion = getAppVersion(context);

        SettingsDbHelper settingsDbHelper = new SettingsDbHelper(context);
        SQLiteDatabase settingsReadableDatabase  = settingsDbHelper.getReadableDatabase();
        SQLiteDatabase settingsWritableDatabase  = settingsDbHelper.getWritableDatabase();

        // Look if some registration of this project is in the db with an older app version
        String[] projection = {
            "_id",
            "project_id",
            "reg_token",
            "app_version",
        };

        // Only rows from an older app version are removed. A row already saved under the current
        // version is kept, so a caller replacing a token for the same build must remove the
        // project first, as InstanceIDTokenListenerService does.
        String selection =
            "project_id = ?" + " AND " +
            "app_version < ?";

        String[] selectionArgs = {
            senderIdGcm,
            String.valueOf(appVersion)
        };

        Cursor cursor = settingsReadableDatabase.query(
            "fcm_registrations",
            projection,
            selection,
            selectionArgs,
            null, // don't group the rows
            null, // don't filter by row groups
            null  // The sort order
        );

        // Only the first matching row is deleted per call; further older rows for the project
        // stay.
        if (cursor.getCount() > 0)
        {
            // take first result. everyone knows a 'cause' has only one "effect"
            cursor.moveToFirst();

            int itemId =
                cursor.getInt(
                    cursor.getColumnIndexOrThrow("_id")
                );

            // Define 'where' part of query.
            String selection2 = "_id LIKE ?";
            // Specify arguments in placeholder order.
            String[] selectionArgs2 = {
                String.valueOf(itemId)
            };
            // Issue SQL statement.
            int numberOfRowsAffected = settingsWritableDatabase.delete("fcm_registrations", selection2, selectionArgs2);

            if (numberOfRowsAffected != 0)
            {
                Log.d("[CLIENT][FCM] Removing project id '", senderIdGcm, "' data with old app version from database");
            }
        }
        cursor.close();

        ContentValues values = new ContentValues();
        values.put("project_id", senderIdGcm);
        values.put("reg_token", registrationId);
        values.put("app_version", appVersion);

        // insert returns -1 on failure, which is only logged; the caller is not told.
        long newRowId = settingsWritableDatabase.insert("fcm_registrations", null, values);

        if (newRowId != -1)
        {
            Log.d("[CLIENT][FCM] Saving project id '", senderIdGcm, "' from database on app version " + appVersion);
        }

        settingsReadableDatabase.close();
        settingsWritableDatabase.close();
    }

    /**
     * Remove project from the application database.
     *
     * @param context the application context
     * @param projectId the project id
     */
    public static void removeProject(Context context, String projectId)
    {
        // Deletes every row of the project, whatever its app version.
        Log.v("public void removeProject(projectId='", projectId, "')");

        SettingsDbHelper settingsDbHelper = new SettingsDbHelper(context);
        SQLiteDatabase settingsWritableDatabase  = settingsDbHelper.getWritableDatabase();

        // Define 'where' part of query.
        String selection = "project_id = ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = {
            projectId
        };
        // Issue SQL statement.
        int numberOfRowsAffected = settingsWritableDatabase.delete("fcm_registrations", selection, selectionArgs);

        if (numberOfRowsAffected != 0)
        {
            Log.i("Removing project id '", projectId, "' from database");
        }

        settingsWritableDatabase.close();
    }

    /**
     * Store the FCM push notification payload and saves it in a SQLite database.
     *
     * @param context the application context
     * @param nType the notification type
     * @param pushNotification the notification payload
     * @param gcmScopeID the sender
     */
    public static void storePushNotification(Context context, int nType, String pushNotification, String gcmScopeID)
    {
        // nType is an ordinal of FcmNotification.Type, 0 for message and 1 for token, and
        // cursorToNotif reads it back that way.
        Log.v("public void storePushNotification(type='", nType, "', pushNotification='", pushNotification, "', from='", gcmScopeID, "')");

        SettingsDbHelper settingsDbHelper = new SettingsDbHelper(context);
        SQLiteDatabase settingsReadableDatabase  = settingsDbHelper.getReadableDatabase();
        SQLiteDatabase settingsWritableDatabase  = settingsDbHelper.getWritableDatabase();

        String[] projection = {
            "_id",
            "push_type",
            "push_notif",
            "push_from",
        };

        Cursor cursor = settingsReadableDatabase.query(
            "fcm_notifications",
            projection,
            null,
            null,
            null, // don't group the rows
            null, // don't filter by row groups
            null  // The sort order
        );

        cursor.close();

        ContentValues values = new ContentValues();
        values.put("push_type", nType);
        values.put("push_notif", pushNotification);
        values.put("push_from", gcmScopeID);

        // Each call adds a row, so the same payload received twice is queued twice.
        long newRowId = settingsWritableDatabase.insert("fcm_notifications", null, values);

        if (newRowId != -1)
        {
            Log.d("[CLIENT][FCM] Saving push notification payload '", pushNotification, "' from database on app");
        }

        settingsReadableDatabase.close();
        settingsWritableDatabase.close();
    }

    /**
     * Counts every queued row, token rows included.
     */
    public static long getCountPush(Context context)
    {
        SettingsDbHelper settingsDbHelper = new SettingsDbHelper(context);
        SQLiteDatabase settingsReadableDatabase = settingsDbHelper.getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(settingsReadableDatabase, "fcm_notifications");
        settingsReadableDatabase.close();
        return count;
    }

    /**
     * True while any push, message or token, is queued.
     */
    public static boolean hasPendingData(Context context)
    {
        return (getCountPush(context) > 0);
    }

    /**
     * Pushes come back in the order SQLite yields them, as no sort order is given. On an empty
     * table moveToFirst fails, isAfterLast is already true, and an empty list is returned.
     */
    public static LinkedList<FcmNotification> getAllPush(Context context)
    {
        LinkedList<FcmNotification> pushs = new LinkedList<FcmNotification>();

        SettingsDbHelper settingsDbHelper = new SettingsDbHelper(context);
        SQLiteDatabase settingsReadableDatabase  = settingsDbHelper.getReadableDatabase();

        String[] projection = {
            "_id",
            "push_type",
            "push_notif",
            "push_from",
        };

        Cursor cursor = settingsReadableDatabase.query(
            "fcm_notifications",
            projection,
            null,
            null,
            null, // don't group the rows
            null, // don't filter by row groups
            null  // The sort order
        );

        cursor.moveToFirst();

        while (!cursor.isAfterLast())
        {
            FcmNotification notifToGet = cursorToNotif(cursor);
            pushs.add(notifToGet);
            cursor.moveToNext();
        }

        cursor.close();
        settingsReadableDatabase.close();

        return pushs;
    }

    /**
     * Reads by column position, so the projection order in getAllPush is binding: 1 is push_type,
     * 2 is push_notif and 3 is push_from. Any type other than 0 becomes TOKEN.
     */
    private static FcmNotification cursorToNotif(Cursor cursor)
    {
        Log.v("private FcmNotification cursorToNotif(cursor='", cursor, "')");

        // TODO add a case in case the type is not registration nor message
        FcmNotification notifToReturn;
        if (cursor.getInt(1) == 0)
        {
            notifToReturn = new FcmNotification(FcmNotification.Type.MESSAGE,cursor.getString(2),cursor.getString(3));
        }
        else
        {
            notifToReturn = new FcmNotification(FcmNotification.Type.TOKEN,cursor.getString(2),cursor.getString(3));
        }
        return notifToReturn;
    }

    /**
     * Deletes every queued push, token rows (type 1) included.
     */
    public static void removeAllPush(Context context)
    {
        Log.v("public void removeAllPush()");

        SettingsDbHelper settingsDbHelper = new SettingsDbHelper(context);
        SQLiteDatabase settingsWritableDatabase  = settingsDbHelper.getWritableDatabase();

        settingsWritableDatabase.delete("fcm_notifications", null, null);
        settingsWritableDatabase.close();
    }

    /**
     * pushID is the row's _id as text.
     */
    public static void removePush(Context context, String pushID)
    {
        Log.v("public void removePush(pushID='", pushID, "')");

        SettingsDbHelper settingsDbHelper = new SettingsDbHelper(context);
        SQLiteDatabase settingsWritableDatabase  = settingsDbHelper.getWritableDatabase();

        // Define 'where' part of query.
        String selection = "_id = ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = {
            pushID
        };
        // Issue SQL statement.
        int numberOfRowsAffected = settingsWritableDatabase.delete("fcm_notifications", selection, selectionArgs);

        if (numberOfRowsAffected != 0)
        {
            Log.i("Removing push id '", pushID, "' from database");
        }

        settingsWritableDatabase.close();
    }

    /**
     * Register the broadcaster receiver.
     * @param clientActivity the instance of {@link AbstractClientActivity}
     */
    public static void registerBroadcast(final AbstractClientActivity clientActivity)
    {
        // The receiver ignores the intent's content. Each broadcast only asks the running
        // application to process pending events, which then read the queue.
        Log.v("public void registerBroadcast(clientActivity='", clientActivity, "')");

          BroadcastReceiver fcmBroadcastReceiver = new BroadcastReceiver()
          {
              @Override
              public void onReceive(Context context, Intent intent)
              {
                  Log.v("public void onReceive(context='", context, "', intent='", intent, "')");

                  // Let the current application process the pending events
                  clientActivity.getCurrentApplication().notifyProcessEvents();
              }
          };

          clientActivity.setFcmBroadcastReceiver(fcmBroadcastReceiver);
          clientActivity.registerFcmReceiver();
    }

    /**
     * Checks the settings database and is true when any project has a registration stored under
     * the current app version. The gcm tables are migrated first so their rows are counted too.
     */
    public static boolean hasProjectInSharedPreferences(Context context)
    {
        SettingsDbHelper settingsDbHelper = new SettingsDbHelper(context);
        SQLiteDatabase settingsReadableDatabase  = settingsDbHelper.getReadableDatabase();

        // Migrate the old GCM tables to the FCM ones
        settingsDbHelper.migrateGCMToFCM(settingsReadableDatabase, "gcm_registrations", "fcm_registrations");
        settingsDbHelper.migrateGCMToFCM(settingsReadableDatabase, "gcm_notifications", "fcm_notifications");

        String[] projection = {
            "app_version",
        };

        String selection =
            "app_version = ?";

        String[] selectionArgs = {
            String.valueOf(getAppVersion(context))
        };

        Cursor cursor = settingsReadableDatabase.query(
            "fcm_registrations",  // The table to query
            projection,           // The array of columns to return (pass null to get all)
            selection,            // The columns for the WHERE clause
            selectionArgs,        // The values for the WHERE clause
            null,                 // don't group the rows
            null,                 // don't filter by row groups
            null                  // don't order the results
        );

        // A row stored only under an older version yields false.
        boolean result = cursor.getCount() > 0;

        cursor.close();
        settingsReadableDatabase.close();

        return result;
    }
}
