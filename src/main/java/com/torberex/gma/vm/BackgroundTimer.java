/*
 * Runs one-shot countdown timers keyed by an integer id, and announces each expiry with a local
 * broadcast whose action is "BACKGROUND_TIMER_SEND_EVENT_" followed by that id. onStartCommand
 * builds a timer from the "idRef" and "timeout" extras, and building it arms it at once. After
 * that, control arrives as local broadcasts that rearm, stop, remove or batch-update timers and
 * move the service in and out of the foreground. All timers live in mHashMap and post to a
 * Handler. The service stops itself once the last timer is removed.
 */
package com.torberex.gma.vm;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ForegroundServiceNotificationHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public class BackgroundTimer extends Service {

    @Override
    public void onCreate() {
        Log.v("public void onCreate()");

        // The partial wake lock is only created here. It is acquired on START_FOREGROUND and
        // released on STOP_FOREGROUND or in onDestroy.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        mWakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Gma::BackgroundTimer");

        IntentFilter filter = new IntentFilter();
        filter.addAction("BACKGROUND_TIMER_SERVICE_START_FOREGROUND");
        filter.addAction("BACKGROUND_TIMER_SERVICE_STOP_FOREGROUND");
        filter.addAction("BACKGROUND_TIMER_SERVICE_ADD_MAP");
        filter.addAction("BACKGROUND_TIMER_SERVICE_SCHEDULE");
        filter.addAction("BACKGROUND_TIMER_SERVICE_CANCEL");
        filter.addAction("BACKGROUND_TIMER_SERVICE_REMOVE");
        // The receiver is unregistered in onDestroy, so control broadcasts are handled only while
        // the service exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.v("public void onDestroy()");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // Each pending post is removed before its entry is dropped, so no runnable fires after the
        // service is gone. Removal goes through the iterator because removing through the map
        // while iterating would throw ConcurrentModificationException.
        for (Iterator<Map.Entry<Integer, DvmWriterRunnable>> it = mHashMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, DvmWriterRunnable> timer = it.next();
            timer.getValue().removeCallbacks();
            it.remove();
        }
        if (mWakelock.isHeld()) mWakelock.release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v("public int onStartCommand(intent='", intent, "', flags='", flags, "', startId='", startId, "')");
        // The intent can be null when the system restarts the service, which the default sticky
        // return from super allows.
        if (intent != null) {
            int idRef = intent.getIntExtra("idRef", 0);
            int timeout = intent.getIntExtra("timeout", 0);
            // An absent extra reads as 0, so a missing id or a zero timeout creates no timer.
            if (idRef != 0 && timeout != 0) {
                DvmWriterRunnable dvmWriterRunnable = new DvmWriterRunnable(idRef, timeout);
                // Sending an existing id again replaces its timer, and the old timer's pending
                // post is removed so only the new countdown fires.
                DvmWriterRunnable previous = mHashMap.put(idRef, dvmWriterRunnable);
                if (previous != null) previous.removeCallbacks();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v("public IBinder onBind(intent='", intent, "')");
        // Binding is refused, so clients control the service only through start intents and local
        // broadcasts.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v("public boolean onUnbind(intent='", intent, "')");
        return super.onUnbind(intent);
    }

    private void scheduleEvent(int idRef) {
        Log.v("private void scheduleEvent(idRef='", idRef, "')");
        DvmWriterRunnable dvmWriterRunnable = mHashMap.get(idRef);
        if (dvmWriterRunnable != null) {
            // Removing first keeps at most one pending post per timer, so rescheduling restarts
            // the full timeout instead of adding a second firing.
            dvmWriterRunnable.removeCallbacks();
            dvmWriterRunnable.postDelayed();
        }
    }

    private void cancelTimer(int idRef) {
        Log.v("private void cancelTimer(idRef='", idRef, "')");
        DvmWriterRunnable dvmWriterRunnable = mHashMap.get(idRef);
        if (dvmWriterRunnable != null) {
            dvmWriterRunnable.removeCallbacks();
        }
    }

    private void sendMessage(int idRef) {
        Log.v("private void sendMessage(idRef='", idRef, "')");
        // The id is carried both in the action and in the extra, so a listener can subscribe to a
        // single timer.
        Intent sendMessage = new Intent("BACKGROUND_TIMER_SEND_EVENT_" + idRef);
        sendMessage.putExtra("idRef", idRef);
        LocalBroadcastManager.getInstance(this).sendBroadcast(sendMessage);
    }

    private void removeTimer(int idRef) {
        Log.v("private void removeTimer(idRef='", idRef, "')");
        DvmWriterRunnable dvmWriterRunnable = mHashMap.get(idRef);
        if (dvmWriterRunnable != null) {
            dvmWriterRunnable.removeCallbacks();
            mHashMap.remove(idRef);
            // Unknown ids are ignored. Removing the last timer calls stopSelf, which leads to
            // onDestroy.
            if (mHashMap.isEmpty()) {
                stopSelf();
            }
        }
    }

    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("public void onReceive(context='", context, "', intent='", intent, "')");
            if (intent != null) {
                int idRef = intent.getIntExtra("idRef", 0);
                String action = intent.getAction();
                // Every action in the filter built in onCreate is non-null, so this only throws
                // for an intent without an action.
                Objects.requireNonNull(action);
                switch (action) {
                    case "BACKGROUND_TIMER_SERVICE_STOP_FOREGROUND":
                        if (mWakelock.isHeld()) mWakelock.release();
                        stopForeground(true);
                        break;
                    case "BACKGROUND_TIMER_SERVICE_START_FOREGROUND":
                        Notification notification = ForegroundServiceNotificationHelper.getForegroundNotification(BackgroundTimer.this, CHANNEL_ID, CHANNEL_NAME);
                        startForeground(ForegroundServiceNotificationHelper.NOTIFICATION_ID, notification);
                        // The lock has no timeout and stays held until STOP_FOREGROUND or
                        // onDestroy. The isHeld checks keep a repeated start or stop from
                        // acquiring or releasing twice.
                        if (!mWakelock.isHeld()) mWakelock.acquire();
                        break;
                    case "BACKGROUND_TIMER_SERVICE_ADD_MAP":
                        @SuppressWarnings("unchecked")
                        HashMap<Integer,Boolean> intentHashMap = (HashMap<Integer,Boolean>)intent.getSerializableExtra("map");
                        if (intentHashMap != null && !intentHashMap.isEmpty())
                            for (Map.Entry<Integer,Boolean> entry : intentHashMap.entrySet()) {
                                cancelTimer(entry.getKey());
                                if (entry.getValue())
                                    scheduleEvent(entry.getKey());
                            }
                        break;
                    case "BACKGROUND_TIMER_SERVICE_SCHEDULE":
                        cancelTimer(idRef);
                        scheduleEvent(idRef);
                        break;
                    case "BACKGROUND_TIMER_SERVICE_CANCEL":
                        // Cancelling only drops the pending post; unlike REMOVE, the timer stays
                        // in the map.
                        cancelTimer(idRef);
                        break;
                    case "BACKGROUND_TIMER_SERVICE_REMOVE":
                        removeTimer(idRef);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * The timer is one-shot because run does not post again. After firing it stays idle until
     * SCHEDULE or ADD_MAP rearms it.
     */
    public class DvmWriterRunnable implements Runnable {

        DvmWriterRunnable(int idRef, int timeOut) {
            mIdRef = idRef;
            mTimeOut = timeOut;
            // Casting to long before multiplying keeps large timeouts from overflowing int; for
            // example, a timeout of 5 posts after 5000 ms. The countdown starts as soon as the
            // object is built.
            mHandler.postDelayed(this, (long) mTimeOut * 1000);
        }

        @Override
        public void run() {
            sendMessage(mIdRef);
        }

        void postDelayed() {
            mHandler.postDelayed(this, (long) mTimeOut * 1000);
        }

        void removeCallbacks() {
            mHandler.removeCallbacks(this);
        }

        /**
         * new Handler() binds to the looper of the constructing thread, which is the main thread
         * when the timer is built from onStartCommand, so run is delivered on that thread.
         */
        private final Handler mHandler = new Handler();
        private final int mIdRef;
        private final int mTimeOut;
    }

    private final HashMap<Integer,DvmWriterRunnable> mHashMap = new HashMap<>();
    private static final String CHANNEL_ID = "GMA_BACKGROUND_TIMER_CHANNEL_1";
    private static final String CHANNEL_NAME = "GMA BACKGROUND_TIMER channel";
    private PowerManager.WakeLock mWakelock = null;
}
