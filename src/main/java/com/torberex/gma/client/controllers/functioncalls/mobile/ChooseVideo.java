/*
 * Lets the user pick a video through the system document picker and returns the value built by
 * UriHelper.encodeGeneroContent for it. On Android 6.0 and later, invoke asks for
 * READ_EXTERNAL_STORAGE and opens the picker only when it is granted; on earlier versions it opens
 * the picker at once. onActivityResult keeps a persistable read grant on the chosen URI. It
 * returns a single null on cancel and reports other outcomes through raiseError.
 */
package com.torberex.gma.client.controllers.functioncalls.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.UriHelper;
import com.torberex.gma.extension.v1.ActivityPermissionsHelper;
import com.torberex.gma.extension.v1.IPermissionsRequester;

public class ChooseVideo extends AbstractFunctionCall {

	@Override
	public void invoke(Object[] args) throws RuntimeException {
		Log.v("public void invoke(args='", args, "')");
		if (args.length != 0) {
			throwIllegalArgumentException(AbstractFunctionCall.Arg.NO);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ActivityPermissionsHelper.askForPermissions(getCurrentActivity(),
					new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
					new IPermissionsRequester() {

						@Override
						public void onPermissionResult(int requestCode,
								String[] permissions, int[] grantResults) {
							Log.v("public void onPermissionResult(requestCode='",
									requestCode, "', permissions='",
									permissions, "', grantResults='",
									grantResults, "')");
						}

						@Override
						public void onPermissionGranted(int requestCode,
								String... permissions) {
							Log.v("public void onPermissionGranted(permissions='",
									permissions, "')");
							chooseVideo();
						}

						@Override
						public void onPermissionDenied(int requestCode,
								String... permissions) {
							Log.v("public void onPermissionDenied(permissions='",
									permissions, "')");
							// On denial the picker never opens, so this error is the caller's only
							// result.
							raiseError("Permission '"
									+ Manifest.permission.READ_EXTERNAL_STORAGE
									+ "' has been denied. Couldn't read to external storage");
						}
					});
		} else {
			chooseVideo();
		}

	}

	private void chooseVideo() {
		Log.v("private void chooseVideo()");
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.setType("video/*");
		startActivityForResult(intent);
	}

	@Override
	public void onActivityResult(int resultCode, Intent intent) {
		Log.v("public void onActivityResult(resultCode='", resultCode,
				"', intent='", intent, "')");
		if (resultCode == Activity.RESULT_OK) {
			Uri videoUri = intent.getData();
			if (videoUri != null) {
				// Keeping the read grant leaves the URI readable after this activity ends or the
				// device restarts, not only while handling this result.
				getCurrentActivity().getContentResolver()
						.takePersistableUriPermission(videoUri,
								Intent.FLAG_GRANT_READ_URI_PERMISSION);
				returnValues(UriHelper.encodeGeneroContent(
						getCurrentActivity(), videoUri));
			} else {
				raiseError("No video was found with the return content path: "
						+ intent.getDataString());
			}

		} else if (resultCode == Activity.RESULT_CANCELED) {
			Log.d("[CLIENT][CONTROLLER] Activity canceled");
			// Wrapping null in Object[] passes it as one value rather than as a null varargs
			// array.
			returnValues(new Object[] { null });
		} else {
			raiseError("Activity doesn't succeeded, code: " + resultCode);
		}
	}
}
