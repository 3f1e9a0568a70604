package com.torberex.gma.monitor.debug;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.widgets.GeneroGridLayout;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;

import java.io.File;
import java.io.IOException;

/**
 * Foreground service that runs the debug HTTP server on port 6480. It keeps an in-memory console
 * capped at MAX_LOG_BUFFER_SIZE characters and can record logcat to a file. It reports start and
 * stop through RECEIVER_NOTIFICATION broadcasts.
 */
public class DebugService extends Service {
    /**
     * State of the service
     */
    public enum State {
        /**
         * Defines that the state of the service is started
         */
        START,

        /**
         * Defines that the state of the service is stopped
         */
        STOP
    }

    /**
     * The notification channel identifier
     */
    public static final String CHANNEL_ID = "GMA_DEBUG_CHANNEL_1";

    /** The name of the foreground service channel */
    private static final String CHANNEL_NAME = "GMA DEBUG SERVICE channel";

    /**
     * The notification identifier
     */
    private static final int NOTIFICATION_ID = 0x3E8;

    /**
     * The action of the broadcasts sent to the receivers
     */
    public static final String RECEIVER_NOTIFICATION = "com.torberex.gma.debugservice.DebugService.RECEIVER";

    /**
     * The stop intent identifier
     */
    public static final String STOP = "com.torberex.gma.debugservice.DebugService.STOP";

    /**
     * The extra key telling whether the service is started
     */
    public static final String IS_STARTED = "IS_STARTED";

    /**
     * The extra key telling whether the logcat recording is started
     */
    public static final String IS_RECORD_LOGCAT_STARTED = "IS_RECORD_LOGCAT_STARTED";

    /**
     * The debug console limit
     */
    private static final int MAX_LOG_BUFFER_SIZE = 262144;

    /**
     * DebugService service instance
     */
    @SuppressLint("StaticFieldLeak")
    private static DebugService mInstance = null;

    /**
     * DebugService http service
     */
    private DebugHttpServer mHttpServer;

    /**
     * Stop broadcast receiver
     */
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * The debug console
     */
    private final StringBuilder mConsole = new StringBuilder();

    /**
     * Logcat recording thread
     */
    private Thread mRecordLogcatThread;

    /**
     * Get the DebugService instance
     *
     * @return return the DebugService object
     */
    public static DebugService getInstance() {
        // Returns null whenever the service is not running; callers must check.
        return mInstance;
    }

    /**
     * Set the activity for the debug service
     *
     * @param activity the activity where the debug service will be set
     */
    public void setActivity(final AbstractClientActivity activity) {
        Log.v("public void setActivity(activity='", activity, "')");
        // Requires onStartCommand to have run, since mHttpServer is created there.
        mHttpServer.setActivity(activity);
    }

    /**
     * Starts the debug HTTP server and puts the service in the foreground
     *
     * @param intent the intent used to start the service
     * @param flags additional data about the start request
     * @param startId id of this start request
     *
     * @return it's always returns Service.START_NOT_STICKY
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        Log.v("public int onStartCommand(intent='", intent, "', flags='", flags, "', startId='", startId, "')");

        Log.w("onStartCommand ", intent != null ? intent : "(null), ", flags, ", ", startId);

        // The port where the Http service will be available
        final int port = 6480;

        // A server from an earlier start is still running; keep it rather than create another
        if (mInstance == this) {
            notifyReceivers(State.START);
            return START_NOT_STICKY;
        }

        // Create the server
        mHttpServer = new DebugHttpServer(this, port);

        // If the server fails to start, listeners are told STOP and the service stops itself.
        // mInstance stays null and no receiver is registered, so onDestroy only skips the
        // unregister step.
        try {
            mHttpServer.start();
        } catch (IOException e) {
            notifyReceivers(State.STOP);
            Log.e("[MONITOR] Unable to start the debug HTTP server on port ", port, e);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Receives the STOP broadcast sent by the notification's cancel action. It stops the
        // service and tells listeners it stopped.
        final IntentFilter intentFilter = new IntentFilter(STOP);
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                Log.v("public void onReceive(context='", context, "', intent='", intent, "')");

                if (intent.getAction().equals(STOP)) {
                    stopSelf();
                    notifyReceivers(State.STOP);
                }
            }
        };

        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Notification channels exist only from API 26. The channel is created once and
                // reused on later starts.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    if (notificationManager.getNotificationChannel(CHANNEL_ID) == null &&
                            notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                        final NotificationChannel notificationChannel =
                                new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN);
                        notificationChannel.enableLights(true);
                        notificationChannel.setLightColor(
                                getColor(R.color.primary));
                        notificationChannel.enableVibration(true);
                        notificationChannel.setShowBadge(true);
                        notificationManager.createNotificationChannel(notificationChannel);
                    }
                }
            }

            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
            notificationBuilder.setContentTitle(getResources().getString(R.string.settings_advanced_toggle_debug_service_title));
            notificationBuilder.setContentText(String.format(getResources().getString(R.string.debug_service_http_text), port));
            notificationBuilder.setSmallIcon(R.drawable.gma_ic_debug_notification);
            // On API 26 and above the channel's IMPORTANCE_MIN governs; this priority applies to
            // older devices only.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                notificationBuilder.setPriority(android.app.Notification.PRIORITY_HIGH);
            } else {
                notificationBuilder.setPriority(android.app.Notification.PRIORITY_MIN);
            }

            // getIdentifier yields 0 when the resource is absent, so only positive ids are loaded.
            // Non-bitmap drawables are skipped, leaving the notification without a large icon.
            final int resourceId = ActivityHelper.getIdentifier(this, "deploy_package_icon", "drawable");

            if (resourceId > 0) {
                try {
                    final Drawable drawable = ActivityHelper.getDrawable(this, resourceId);
                    if (drawable instanceof BitmapDrawable) {
                        notificationBuilder.setLargeIcon(((BitmapDrawable) drawable).getBitmap());
                    }
                } catch (Resources.NotFoundException ignored) {
                }
            }

            final Intent notificationIntent = new Intent(STOP);
            final PendingIntent pendingIntent;

            // The stop action fires once, and FLAG_CANCEL_CURRENT replaces any pending intent left
            // from an earlier start. FLAG_IMMUTABLE exists only from API 23, hence the split.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent =
                        PendingIntent.getBroadcast(this, 0, notificationIntent,
                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
            }

            notificationBuilder.addAction(R.drawable.gma_ic_cancel, getString(android.R.string.cancel), pendingIntent);

            final Notification notification = notificationBuilder.build();

            startForeground(NOTIFICATION_ID, notification);
        } catch (Exception e) {
            Log.e("[MONITOR] Error while building the notification");
        }

        // Set only once the server has started, so isRunning() and getInstance() reflect a live
        // server. A failure while building the notification does not prevent this.
        mInstance = this;

        registerReceiver(mBroadcastReceiver, intentFilter);

        notifyReceivers(State.START);

        // Log that the service has started
        Log.d(getResources().getString(R.string.debug_service_started));

        // The system will not recreate the service after killing it; it must be started again
        // explicitly.
        return START_NOT_STICKY;
    }

    /**
     * Called when the DebugService is destroyed
     */
    @Override
    public void onDestroy() {
        Log.v("public void onDestroy()");

        Log.w("onDestroy");

        // Cleared first so isRunning() is already false while teardown runs.
        mInstance = null;

        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }

        GeneroGridLayout.disableDebugGrid();

        mHttpServer.stop();

        clearLogs();

        // Interrupts any running logcat recording and broadcasts that recording is off.
        recordLogcat(false);

        // Log that the service has stopped
        Log.d(getResources().getString(R.string.debug_service_stopped));
    }

    /**
     * Returns the communication channel to the service.
     *
     * @param intent contains the method that should be used to bind to the service.
     *
     * @return return a null value
     */
    @Override
    public IBinder onBind(final Intent intent) {
        Log.v("public IBinder onBind(intent='", intent, "')");

        Log.w("onBind ", intent != null ? intent : "(null)");

        return null;
    }

    /**
     * Notify the receivers with appropriate intent
     *
     * @param state State of DebugService
     */
    private void notifyReceivers(final State state) {
        Log.v("private void notifyReceivers(state='", state, "')");

        // Sent with the global sendBroadcast, while logcat recording status goes through
        // LocalBroadcastManager. A listener for both must register with each mechanism.
        final Intent notificationIntent = new Intent(RECEIVER_NOTIFICATION);
        notificationIntent.putExtra(IS_STARTED, state == State.START);
        sendBroadcast(notificationIntent);
    }

    /**
     * This method log a text in the DebugService log
     *
     * @param log String to log
     */
    public void appendLog(final String log) {
        Log.v("public void appendLog(log='", log, "')");

        // Null or empty input is ignored.
        if (log != null && !log.isEmpty()) {
            // Double each line break
            final String replacedLog = log.replace("\n", "\n\n");

            // Overflow clears the whole console rather than trimming it. For example, 262000
            // stored chars plus a 200-char entry exceeds 262144, so afterwards the console holds
            // only those 200 chars. Length is measured after doubling, so "a\nb" counts as 4. A
            // single entry larger than the cap is still appended whole.
            if (mConsole.length() + replacedLog.length() > MAX_LOG_BUFFER_SIZE) {
                clearLogs();
            }

            mConsole.append(replacedLog);
        }
    }

    /**
     * This method clear the DebugService log
     */
    public void clearLogs() {
        Log.v("public void clearLogs()");

        mConsole.setLength(0);
    }

    /**
     * This method return the DebugService log
     */
    public String getConsole() {
        return mConsole.toString();
    }

    /**
     * This method returns whether the DebugService is running
     */
    public static boolean isRunning() {
        return mInstance != null;
    }

    /**
     * This method is used to start or stop the logcat recording.
     *
     * @param shouldRecordLogcat to start or stop the logcat recording.
     */
    public void recordLogcat(final boolean shouldRecordLogcat) {
        Log.v("public void recordLogcat(shouldRecordLogcat='", shouldRecordLogcat, "')");

        final Handler uiHandler = new Handler(getMainLooper());
        boolean isStarted = false;

        if (shouldRecordLogcat) {
            if (mRecordLogcatThread == null || !mRecordLogcatThread.isAlive()) {
                // Only one recording thread exists at a time; a new one is created only when none
                // is alive.
                mRecordLogcatThread =
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Looper.prepare();

                                LocalBroadcastManager.getInstance(DebugService.this)
                                        .sendBroadcast(new Intent(RECEIVER_NOTIFICATION).putExtra(IS_RECORD_LOGCAT_STARTED, true));

                                // Each recording goes to a new file named by the current time in
                                // milliseconds.
                                final File logcatLogFile = new File(Path.getPrivateLogcatLogsPath(getBaseContext()),
                                        System.currentTimeMillis() + ".log");

                                Process executeProcess = null;

                                try {
                                    Log.d(getResources().getString(R.string.start_recording_logcat));

                                    // Clear the existing logs before recording the logcat
                                    final Process clearLogs = Runtime.getRuntime().exec("logcat -c");
                                    // Waits for the clear to finish so that the recording started
                                    // next does not also capture the older entries.
                                    clearLogs.waitFor();

                                    // logcat with -f keeps writing until its process is destroyed,
                                    // so waitFor blocks this thread. interrupt() from
                                    // recordLogcat(false) ends the wait with InterruptedException,
                                    // and the finally block then destroys the process.
                                    executeProcess = Runtime.getRuntime().exec("logcat -v time -f " + logcatLogFile.getAbsolutePath());
                                    executeProcess.waitFor();
                                } catch (IOException e) {
                                    Log.e(e);
                                } catch (InterruptedException e) {
                                    Log.i("Logcat recording interrupted");
                                } finally {
                                    if (executeProcess != null) {
                                        executeProcess.destroy();
                                    }

                                    Log.d(getResources().getString(R.string.finished_recording_logcat));
                                }

                                LocalBroadcastManager.getInstance(DebugService.this)
                                        .sendBroadcast(new Intent(RECEIVER_NOTIFICATION).putExtra(IS_RECORD_LOGCAT_STARTED, false));
                            }
                        });

                mRecordLogcatThread.start();
            }
            isStarted = true;
        } else if (mRecordLogcatThread != null && mRecordLogcatThread.isAlive()) {
            mRecordLogcatThread.interrupt();
        }

        // Reports the requested state, not the thread's state. Asking to record while a thread is
        // already alive starts nothing but still broadcasts true. The thread itself also
        // broadcasts true on start and false on exit, so listeners may receive repeated values.
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent(RECEIVER_NOTIFICATION).putExtra(IS_RECORD_LOGCAT_STARTED, isStarted));
    }

    /**
     * True only while the recording thread is alive, which also covers the clear step before
     * recording.
     */
    public boolean isRecordingLogcat() {
        return mRecordLogcatThread != null && mRecordLogcatThread.isAlive();
    }

    /**
     * Called by the system when the device configuration changes while your component is running.
     * Note that, unlike activities, other components are never restarted when the configuration changes: they must always deal with the results of the
     * change, by searching out the resources they need.
     *
     * @param newConfig the new device configuration
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        Log.w("onConfigurationChanged ", newConfig != null ? newConfig : "(null)");

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Called by the system when the service is first created.
     */
    @Override
    public void onCreate() {
        Log.v("public void onCreate()");

        Log.w("onCreate");

        super.onCreate();
    }

    /**
     * This is called when the overall system is running low on memory, and would like actively running processes to tighten their belts.
     */
    @Override
    public void onLowMemory() {
        Log.v("public void onLowMemory()");

        Log.w("onLowMemory");

        super.onLowMemory();
    }

    /**
     * This is called when new clients have connected to the service, after it had previously been notified that all had disconnected in its
     * onUnbind(Intent).
     * This will only be called if the implementation of onUnbind(Intent) was overridden to return true.
     *
     * @param intent The Intent that was used to bind to this service, as given to Context.bindService. Note that any extras that were included
     *               with the Intent at that point will not be seen here.
     */
    @Override
    public void onRebind(final Intent intent) {
        Log.v("public void onRebind(intent='", intent, "')");

        Log.w("onRebind ", intent != null ? intent : "(null)");

        super.onRebind(intent);
    }

    /**
     * Called by the system when the service is no longer running and the user has removed a task that comes from the service's application.
     * If you set ServiceInfo#FLAG_STOP_WITH_TASK then you will not receive this callback; instead, the service will simply be stopped.
     *
     * @param rootIntent The original root Intent that was used to launch the task that is being removed.
     */
    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        Log.v("public void onTaskRemoved(rootIntent='", rootIntent, "')");

        Log.w("onTaskRemoved ", rootIntent != null ? rootIntent : "(null)");

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Called when the operating system has determined that it is a good time for a process to trim unneeded memory from its process.
     * This will happen for example when it goes in the background and there is not enough memory to keep as many background processes running as desired.
     *
     * @param level The context of the trim, giving a hint of the amount of trimming the application may like to perform.
     */
    @Override
    public void onTrimMemory(final int level) {
        Log.v("public void onTrimMemory(level='", level, "')");

        Log.w("onTrimMemory ", level);

        super.onTrimMemory(level);
    }

    /**
     * Called when all clients have disconnected from a particular interface published by the service. The default implementation does nothing and
     * returns false.
     *
     * @param intent The Intent that was used to bind to this service, as given to Context.bindService.
     *               Note that any extras that were included with the Intent at that point will not be seen here.
     *
     * @return Return true if you would like to have the service's onRebind(Intent) method later called when new clients bind to it.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        Log.v("public boolean onUnbind(intent='", intent, "')");

        Log.w("onUnbind ", intent != null ? intent : "(null)");

        return super.onUnbind(intent);
    }
}
