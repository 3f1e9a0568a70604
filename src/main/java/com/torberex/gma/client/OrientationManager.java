/*
 * Turns named screen orientations into Android requested orientations for an activity and reports
 * the orientation that results. changeScreenOrientation maps the name, stores it in
 * mRequestedOrientation and applies it. When the screen is not already in that orientation, it
 * polls on a Handler until it is, then calls the listener. A sensor-driven
 * OrientationEventListener, created in the constructor, reads mRequestedOrientation. In the sensor
 * landscape and sensor portrait modes it locks the activity to the normal or reverse variant.
 * cleanup must be called to stop the sensor listener.
 */
package com.torberex.gma.client;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;

import java.util.ArrayList;
import java.util.Locale;

public class OrientationManager {
	private final Activity mActivity;
	private final OrientationEventListener mOrientationListener;
	/**
	 * Starts at -1 (SCREEN_ORIENTATION_UNSPECIFIED), which is neither sensor mode, so the listener
	 * does nothing until a sensor mode is requested.
	 */
	private int mRequestedOrientation = -1;

	public OrientationManager(Activity activity) {
		Log.v("public OrientationManager(activity='", activity, "')");
		
		mActivity = activity;

		// determine natural orientation of the device
		final boolean isNaturalOrientationLandscape = ActivityHelper.isNaturalOrientationLandscape(activity);

		mOrientationListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
				Log.v("public void onOrientationChanged(orientation='", orientation, "')");
				
				// The activity is locked to a fixed orientation, but mRequestedOrientation keeps
				// the sensor mode, so later readings keep switching between the normal and reverse
				// variants.
				if (mRequestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
						|| mRequestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
					// Only exact readings of 0 or 180 degrees act; every other angle, and the
					// unknown reading -1, leaves the orientation unchanged.
					switch (orientation) {
					case 0:
						// In sensor-landscape mode a reading of 0 locks to landscape only on
						// devices whose natural orientation is landscape; on other devices nothing
						// happens.
						if (isNaturalOrientationLandscape && mRequestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
							mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						} else if (mRequestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
							mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
						break;

					case 180:
						if (isNaturalOrientationLandscape && mRequestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
							mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
						} else if (mRequestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
							mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
						}
						break;

					default:
						break;
					}
				}
			}
		};

		// On devices without a usable sensor the listener stays off, and the sensor modes are
		// handled by the system alone.
		if (mOrientationListener.canDetectOrientation()) {
			mOrientationListener.enable();
		} else {
			mOrientationListener.disable();
		}
	}

	public void changeScreenOrientation(String userWantedOrientation, final OnOrientationChangedListener onOrientationChangedListener) {
		Log.v("public void changeScreenOrientation(userWantedOrientation='", userWantedOrientation, "', onOrientationChangedListener='", onOrientationChangedListener, "')");

		// A null or empty name changes nothing, not even mRequestedOrientation, and reports
		// UNSPECIFIED right away.
		if (userWantedOrientation == null || userWantedOrientation.isEmpty()) {
			if (onOrientationChangedListener != null) {
				onOrientationChangedListener.onOrientationChanged(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
			return;
		}

		final int currentOrientation = getScreenOrientation();
		// A name that matches none of the cases below keeps the current orientation, so nothing
		// changes and the listener hears it at once.
		int requestedOrientation = currentOrientation;
		final ArrayList<Integer> validOrientations = new ArrayList<Integer>();

		// Names are compared in upper case with a fixed locale, so "portrait_all" matches
		// "PORTRAIT_ALL" on any device locale.
		if (userWantedOrientation.toUpperCase(Locale.US).equals("ALL")) {
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

			validOrientations.add(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 1
			validOrientations.add(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); // 9
			validOrientations.add(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // 0
			validOrientations.add(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); // 8
		}

		if (userWantedOrientation.toUpperCase(Locale.US).equals("LANDSCAPE")) {
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}

		if (userWantedOrientation.toUpperCase(Locale.US).equals("LANDSCAPE_ALL")) {
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

			validOrientations.add(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // 0
			validOrientations.add(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); // 8
		}

		if (userWantedOrientation.toUpperCase(Locale.US).equals("LANDSCAPE_REVERSE")) {
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		}

		if (userWantedOrientation.toUpperCase(Locale.US).equals("PORTRAIT")) {
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}

		if (userWantedOrientation.toUpperCase(Locale.US).equals("PORTRAIT_ALL")) {
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;

			validOrientations.add(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 1
			validOrientations.add(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); // 9
		}

		if (userWantedOrientation.toUpperCase(Locale.US).equals("PORTRAIT_REVERSE")) {
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		}

		// The requested value always counts as a match; for "ALL" it is -1, and any of the four
		// listed orientations also ends the wait.
		validOrientations.add(requestedOrientation); // in any case

		mRequestedOrientation = requestedOrientation;
		mActivity.setRequestedOrientation(requestedOrientation);

		if (currentOrientation != requestedOrientation) {
			// the new orientation is not available right after the request,
			// so poll until it is applied
			if (onOrientationChangedListener != null) {
				// The Handler uses the calling thread's Looper, so this method must run on a
				// thread that has one, such as the main thread.
				final Handler handler = new Handler();
				// arrays so that the runnable can update the values
				final int[] count = new int[] { 0 };
				final int[] checkCurrentOrientation = new int[] { getScreenOrientation() };
				handler.post(new Runnable() {
					@Override
					public void run() {
						checkCurrentOrientation[0] = getScreenOrientation();

						boolean orientationHasChanged = validOrientations.contains(checkCurrentOrientation[0]);
						// The first check runs at once with count 0; each miss re-posts after 500
						// ms, so the tenth delayed check, about 5 s in, gives up.
						boolean countDownIsOver = count[0] == 10;

						// we start with a countdown of 0 and run this code
						// again every 500 ms until 10
						if (!orientationHasChanged && !countDownIsOver) {
							handler.postDelayed(this, 500);
							++count[0];
						} else {
							if (countDownIsOver) {
								Log.e("[CLIENT] Couldn't change orientation");
							}
							// The listener gets the orientation measured on the last check, which
							// after a timeout may differ from the one requested.
							onOrientationChangedListener.onOrientationChanged(checkCurrentOrientation[0]);
						}
					}
				});
			}
		} else {
			if (onOrientationChangedListener != null) {
				// The listener runs right away when the screen is already in the requested
				// orientation.
				onOrientationChangedListener.onOrientationChanged(requestedOrientation);
			}
		}
	}

	public int getScreenOrientation() {
		// The orientation is derived from the display rotation and the pixel size; width less than
		// height counts as portrait, so a square display counts as landscape.
		final int rotation = ((WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		int orientation = mActivity.getRequestedOrientation();

		DisplayMetrics deviceDisplayMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(deviceDisplayMetrics);
        final int screenWidth = deviceDisplayMetrics.widthPixels;
        final int screenHeight = deviceDisplayMetrics.heightPixels;
        final boolean isPortrait = (screenWidth < screenHeight);
        
		// Example: ROTATION_90 with 1920x1080 pixels gives LANDSCAPE, and ROTATION_270 with
		// 1080x1920 gives REVERSE_PORTRAIT; the activity's requested orientation is returned only
		// for a rotation outside these four.
		switch (rotation) {
			case Surface.ROTATION_0:
			case Surface.ROTATION_90:
				if(isPortrait) {
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				} else {
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}
				break;
			case Surface.ROTATION_180:
			case Surface.ROTATION_270:
				if(isPortrait) {
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				} else {
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				}
				break;
		}

		return orientation;
	}

	public void cleanup() {
		Log.v("public void cleanup()");
		
		// Stops the sensor callbacks; the manager should not be used to lock orientations after
		// this.
		mOrientationListener.disable();
	}

	public interface OnOrientationChangedListener {
		/**
		 * @param orientation
		 *            one of ActivityInfo.SCREEN_ORIENTATION
		 */
		public void onOrientationChanged(int orientation);
	}
}
