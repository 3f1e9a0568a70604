/*
 * Builds the notification shown while a foreground service runs. Tapping it opens the Startup
 * activity. It posts to a channel named by the caller, which is created on Android 8.0 and later
 * if missing. It carries the app label as its title and adds a large icon when a bitmap drawable
 * named deploy_package_icon can be loaded.
 */
package com.torberex.gma.core.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.torberex.gma.core.R;
import com.torberex.gma.monitor.Startup;

public class ForegroundServiceNotificationHelper {

    public static final int NOTIFICATION_ID = 2000;

    public static Notification getForegroundNotification(Context context, String CHANNEL_ID, String CHANNEL_NAME) {
        // Intent launched when the notification is pressed
        final Intent startupIntent = new Intent(context, Startup.class);
        // Action MAIN with category LAUNCHER is the same pair the home screen uses to start the
        // app.
        startupIntent.setAction(Intent.ACTION_MAIN);
        startupIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent startupPendingIntent;

        // FLAG_IMMUTABLE only exists from API 23, hence the split; request code 0 plus
        // FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            startupPendingIntent = PendingIntent.getActivity(context, 0, startupIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            startupPendingIntent = PendingIntent.getActivity(context, 0, startupIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only when absent, because the system keeps an existing
            // channel's importance, light and vibration settings whatever the app passes later.
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(context.getColor(R.color.primary));
                notificationChannel.enableVibration(false);
                notificationChannel.setShowBadge(false);

                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.deploy_package_status_icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentIntent(startupPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        final int identifier = ActivityHelper.getIdentifier(context, "deploy_package_icon", "drawable");
        // The large icon is optional: a missing identifier, a NotFoundException, or a drawable
        // that is not a BitmapDrawable, such as a vector, leaves only the small icon.
        if (identifier > 0) {
            try {
                Drawable drawable = ActivityHelper.getDrawable(context, identifier);
                if (drawable instanceof BitmapDrawable) {
                    builder.setLargeIcon(((BitmapDrawable) drawable).getBitmap());
                }
            } catch (Resources.NotFoundException ignored) { }
        }
        return builder.build();
    }
}
