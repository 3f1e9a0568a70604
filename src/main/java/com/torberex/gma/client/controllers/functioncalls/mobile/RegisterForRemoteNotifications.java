/*
 * Obtains an FCM registration token and returns it to the caller. After checking for Google Play
 * Services, it reads the sender id from the default FirebaseApp and looks up a token stored for
 * that id. A stored token is returned at once, while an empty one starts a background fetch. That
 * background thread requests a token from FirebaseMessaging and blocks until the completion
 * listener sets it and signals, then onPostExecute registers the broadcast, stores the token with
 * the project id and returns it. mRegistrationToken and mTokenTaskDone are shared between the
 * listener and the waiting thread.
 */
package com.torberex.gma.client.controllers.functioncalls.mobile;

import android.os.AsyncTask;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.client.fcm.FCMUtils;
import com.torberex.gma.core.android.AsyncTasksFactory;
import com.torberex.gma.core.android.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

public class RegisterForRemoteNotifications extends AbstractFunctionCall
{
	public static final String NOTIFICATION_INTENT_FILTER = "com.torberex.gma.client.controllers.functioncalls.mobile.RegisterForRemoteNotifications.NOTIFICATION_INTENT_FILTER";
	/**
	 * Request code attached to the Play Services resolution dialog.
	 */
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Starts empty; an empty value triggers a fresh fetch, and null marks a failed fetch.
	 */
	private String mRegistrationToken = "";
	private final Object mLock = new Object();
	/**
	 * Completion flag for the token request, checked in the wait loop and set by the listener.
	 */
	private boolean mTokenTaskDone = false;

	@Override
	public void invoke(Object[] args) throws RuntimeException
	{
		Log.v("public void invoke(args='", args, "')");

		if (args.length >= 1)
		{
			Log.d("[CLIENT][CONTROLLER] <sender-id> is deprecated. You don't need to use it anymore. Call registerForRemoteNotification without any arguments.");
		}

		AbstractClientActivity activity = (AbstractClientActivity) getCurrentActivity();

		if (checkPlayServices(activity))
		{
			try
			{
				// FirebaseApp.getInstance throws IllegalStateException when no default app is
				// initialized, and the catch below reports that as the same project id error.
				FirebaseApp firebaseApp = FirebaseApp.getInstance();
				if (firebaseApp != null)
				{
					FirebaseOptions options = firebaseApp.getOptions();
					// The GCM sender id serves as the project id key under which tokens are
					// stored.
					String projectId = options.getGcmSenderId();

					mRegistrationToken = FCMUtils.getRegistrationFromProjectId(activity, projectId);

					// Only an empty stored token starts the background fetch; any other value,
					// including null, takes the immediate-return branch.
					if (mRegistrationToken != null && mRegistrationToken.isEmpty())
					{
						registerToFCMInBackground(activity, projectId);
					}
					else
					{
						Log.i("Got registration ID from shared preferences");
						Log.d("[CLIENT][CONTROLLER] Registration ID: '", mRegistrationToken, "'");

						// The broadcast is registered on this path as well as after a background
						// fetch.
						FCMUtils.registerBroadcast(activity);

						returnValues(mRegistrationToken);
					}
				}
				else
				{
					raiseError("No valid Google Play Services project id found. You may have forgotten to add your google-services.json file inside your app before build it.");
				}
			}
			catch (Exception ex)
			{
				Log.e(ex.getMessage());
				raiseError("No valid Google Play Services project id found. You may have forgotten to add your google-services.json file inside your app before build it.");
			}
		}
		else
		{
			raiseError("No valid Google Play Services APK found");
		}
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK.
	 */
	private boolean checkPlayServices(AbstractClientActivity activity)
	{
		Log.v("private boolean checkPlayServices(activity='", activity, "')");

		int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);

		// Any result other than SUCCESS returns false, and a user-resolvable one also shows the
		// Play Services dialog.
		if (resultCode != ConnectionResult.SUCCESS)
		{
			if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode))
			{
				GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			else
			{
				Log.e("[CLIENT][CONTROLLER] This device is not supported");
			}

			return false;
		}

		return true;
	}

	/**
	 * Fetches the FCM registration token in the background.
	 * <p>
	 * On success, registers the broadcast and stores the token with the project id.
	 */
	private void registerToFCMInBackground(final AbstractClientActivity clientActivity, final String projectId)
	{
		Log.v("private void registerToFCMInBackground(clientActivity='", clientActivity, "', projectId='", projectId, "')");

		AsyncTasksFactory.createAndExecute(new AsyncTasksFactory.Callback<String, String>()
		{
			@Override
			public String doInBackground(AsyncTask asyncTask, String... params)
			{
				Log.v("public String doInBackground(params='", params, "')");
				Log.i("Registering to FCM");

				synchronized (mLock)
				{
					// The flag is reset before the request, so the wait below cannot see an
					// earlier run's completion.
					mTokenTaskDone = false;
					FirebaseMessaging.getInstance().getToken()
							.addOnCompleteListener(task ->
							{
								if (task.isSuccessful())
								{
									mRegistrationToken = task.getResult();

									Log.i("Device registered");
									Log.d("[CLIENT][CONTROLLER] Registration ID is '", mRegistrationToken, "'");
								}
								else
								{
									// onPostExecute raises the error for a null token.
									mRegistrationToken = null;
								}
								// The listener runs later on the Task's callback thread, so it
								// sets the flag and calls notifyAll under this instance's monitor,
								// the same one the wait loop uses.
								synchronized (RegisterForRemoteNotifications.this)
								{
									mTokenTaskDone = true;
									RegisterForRemoteNotifications.this.notifyAll();
								}
							});
				}

				// Block until the token listener signals completion
				try
				{
					// The background thread waits on this instance until the listener marks the
					// task done, then returns the token that listener set.
					synchronized (RegisterForRemoteNotifications.this)
					{
						// The loop rechecks the flag after each wakeup, and it skips waiting when
						// the listener finished first.
						while (!mTokenTaskDone)
						{
							RegisterForRemoteNotifications.this.wait();
						}
					}
				}
				catch (InterruptedException e)
				{
					// After an interruption, the current token is returned, which may still be the
					// empty string from the stored-token lookup.
					Log.e(e);
				}

				return mRegistrationToken;
			}

			@Override
			public void onPostExecute(String registrationToken)
			{
				Log.v("public void onPostExecute(registrationToken='", registrationToken, "')");

				// Null is the failure value set by the listener.
				if (registrationToken == null)
				{
					raiseError("Something went wrong when trying to register the device to FCM");
				}
				else
				{
					FCMUtils.registerBroadcast(clientActivity);

					// Storing the token with the project id lets the next invoke return it
					// directly, without another fetch.
					FCMUtils.storeProject(clientActivity, registrationToken, projectId);

					returnValues(registrationToken);
				}
			}
		}, new String[0]);
	}
}
