/*
 * Lets the user pick a contact and returns that contact's vCard text. On Android 6.0 and later,
 * invoke asks for READ_CONTACTS and calls pickContact only when it is granted; on earlier versions
 * it calls pickContact at once. The picker's answer arrives in onActivityResult, which queries the
 * picked contact, opens its vCard stream and returns the escaped text. Cancellation, a missing
 * result or an empty query return a single null; denial, read failures and other result codes go
 * to raiseError.
 */
package com.torberex.gma.client.controllers.functioncalls.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.FileHelper;
import com.torberex.gma.core.helpers.StringHelper;
import com.torberex.gma.extension.v1.ActivityPermissionsHelper;
import com.torberex.gma.extension.v1.IPermissionsRequester;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ChooseContact extends AbstractFunctionCall {

	@Override
	public void invoke(Object[] args) throws RuntimeException {
		Log.v("public void invoke(args='", args, "')");
		if (args.length != 0) {
			throwIllegalArgumentException(AbstractFunctionCall.Arg.NO);
		}
		// Below API 23 permissions are granted at install time, so no runtime request is made.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ActivityPermissionsHelper.askForPermission(getCurrentActivity(),
					Manifest.permission.READ_CONTACTS,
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
							pickContact();
						}

						@Override
						public void onPermissionDenied(int requestCode,
								String... permissions) {
							Log.v("public void onPermissionDenied(permissions='",
									permissions, "')");
							// After denial the picker is never started, so onActivityResult is not
							// reached for this call.
							raiseError("Permission '"
									+ Manifest.permission.READ_CONTACTS
									+ "' has been denied. Couldn't access to contacts feature");
						}
					});
		} else {
			pickContact();
		}
	}

	private void pickContact() {
		Log.v("private void pickContact()");
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		// The picked contact comes back as a content URI in the result Intent's data.
		startActivityForResult(contactPickerIntent);
	}

	@Override
	public void onActivityResult(int resultCode, Intent data) {
		Log.v("public void onActivityResult(resultCode='", resultCode,
				"', data='", data, "')");
		if (resultCode == Activity.RESULT_OK) {
			if (data != null) {
				Uri contactData = data.getData();
				Activity activity = getCurrentActivity();
				Cursor cursor = activity.getContentResolver().query(
						contactData, null, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						// A missing LOOKUP_KEY column or an I/O error lands in the catch and goes
						// to raiseError; the finally closes the cursor in every case.
						try {
							String lookupKey;
							Uri uri;
							InputStream inputStream = null;
							// Each pass builds the vCard URI from the row's lookup key and opens
							// it. The loop stops after the last row or when a stream opens as
							// null, so with a single-row result it runs once.
							do {
								lookupKey = cursor
										.getString(cursor
												.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY));
								uri = Uri.withAppendedPath(
										ContactsContract.Contacts.CONTENT_VCARD_URI,
										lookupKey);
								inputStream = activity.getContentResolver()
										.openInputStream(uri);
							} while (cursor.moveToNext() && (inputStream != null));
							// Only the stream from the final pass is read.
							if (inputStream != null) {
								ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
								// Reads the whole stream and decodes the bytes as UTF-8.
								try {
									FileHelper.copy(inputStream, byteStream);
								} finally {
									inputStream.close();
								}
								returnValues(StringHelper.escape(byteStream
										.toString("UTF-8")));
							} else {
								raiseError("Input stream is null");
							}
						} catch (Exception e) {
							raiseError(e.toString());
						} finally {
							cursor.close();
						}
					} else {
						cursor.close();
						// Wrapping null in Object[] passes it as one value rather than as a null
						// varargs array.
						returnValues(new Object[] { null });
					}
				} else {
					returnValues(new Object[] { null });
				}
			} else {
				returnValues(new Object[] { null });
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			Log.d("[CLIENT][CONTROLLER] Activity canceled");
			returnValues(new Object[] { null });
		} else {
			raiseError("Activity doesn't succeeded, code: " + resultCode);
		}
	}

}
