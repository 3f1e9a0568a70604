/*
 * Removes this device's Firebase Cloud Messaging token and, on success, detaches the app from
 * remote notifications. A background task asks Firebase to delete the token and blocks until the
 * completion listener reports back. The listener hands over the outcome through mUnregisterResult
 * and mUnregisterDone, using wait/notifyAll on this object. onPostExecute then removes the stored
 * project for the sender id, drops and unregisters the activity's FCM receiver, and returns no
 * values, or raises an error on failure.
 */
package com.torberex.gma.client.controllers.functioncalls.mobile;

import android.os.AsyncTask;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.client.fcm.FCMUtils;
import com.torberex.gma.core.android.AsyncTasksFactory;
import com.torberex.gma.core.android.Log;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

public class UnregisterFromRemoteNotifications extends AbstractFunctionCall {
    /**
     * mLock guards the start of the token deletion. The done flag and the result are written by
     * the completion listener and read by the waiting background thread under the monitor of this
     * object.
     */
    private final Object mLock = new Object();
    private boolean mUnregisterResult;
    private boolean mUnregisterDone;

    @Override
    public void invoke(Object[] args) throws RuntimeException {
        Log.v("public void invoke(args='", args, "')");

        // Arguments are accepted but ignored. Any argument only logs a deprecation note.
        if (args.length >= 1) {
            Log.d("[CLIENT][CONTROLLER] <sender-id> is deprecated. You don't need to use it anymore. Call unregisterFromRemoteNotifications without any arguments.");
        }

        // The activity is captured before the background work starts, so onPostExecute acts on the
        // same activity that made the call.
        final AbstractClientActivity activity = (AbstractClientActivity) getCurrentActivity();

        AsyncTasksFactory.createAndExecute(new AsyncTasksFactory.Callback<Object, Boolean>() {
            @Override
            public Boolean doInBackground(AsyncTask asyncTask, Object... param) {
                Log.v("public Boolean doInBackground(param='", param, "')");
                synchronized (mLock) {
                    FirebaseMessaging fcm = FirebaseMessaging.getInstance();
                    // The flag is reset before deleteToken is called so that a true value left
                    // over from an earlier call cannot end the wait below at once.
                    mUnregisterDone = false;

                    // Without an executor, a Task's listeners run on the main thread, which lets
                    // this background thread block until the listener fires.
                    fcm.deleteToken().addOnCompleteListener(task -> {
                        mUnregisterResult = task.isSuccessful();
                        // Also give the ability to notify to caller thread that the unregister process is done.
                        synchronized (UnregisterFromRemoteNotifications.this) {
                            mUnregisterDone = true;
                            UnregisterFromRemoteNotifications.this.notifyAll();
                        }
                    });
                }

                try {
                    synchronized (UnregisterFromRemoteNotifications.this) {
                        // The loop re-checks the flag after each wake-up. Because the listener
                        // sets the flag under the same monitor before calling notifyAll, a
                        // completion that happens before wait is still seen.
                        while (!mUnregisterDone) {
                            UnregisterFromRemoteNotifications.this.wait();
                        }
                    }
                }
                catch (InterruptedException e) {
                    // After an interrupt the method returns whatever mUnregisterResult holds at
                    // that moment.
                    Log.e(e);
                }

                return mUnregisterResult;
            }

            @Override
            public void onPostExecute(Boolean result) {
                Log.v("public void onPostExecute(result='", result, "')");

                if (result) {
                    Log.d("[CLIENT][CONTROLLER] Device has been unregistered");

                    FirebaseApp firebaseApp = FirebaseApp.getInstance();
                    if (firebaseApp != null) {
                        FirebaseOptions options = firebaseApp.getOptions();
                        // The project is removed under the sender id taken from the default
                        // Firebase app's options.
                        String projectId = options.getGcmSenderId();

                        FCMUtils.removeProject(activity, projectId);
                        activity.setFcmBroadcastReceiver(null);
                        activity.unregisterFcmReceiver();
                        // A successful unregistration returns no values to the caller.
                        UnregisterFromRemoteNotifications.this.returnValues();
                    }
                    else {
                        UnregisterFromRemoteNotifications.this.raiseError("No valid Google Play Services project id found");
                    }
                } else {
                    UnregisterFromRemoteNotifications.this.raiseError("Something went wrong when trying to unregister from FCM");
                }
            }
        });
    }
}
