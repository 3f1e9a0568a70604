/*
 * Opens the system contact-insert screen prefilled from a vCard string, and when that screen
 * returns, reads the saved contact back as vCard text and returns it. On M and later, read and
 * write contacts permissions are requested first, and the screen opens only when both are granted.
 * The content is kept in a field that is saved to and restored from the instance state, so it
 * survives activity recreation. The result arrives in onActivityResult: a null intent returns
 * null, and otherwise the contact's vCard is read through the contacts provider.
 */
package com.torberex.gma.client.controllers.functioncalls.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.FileHelper;
import com.torberex.gma.core.helpers.StringHelper;
import com.torberex.gma.core.helpers.VCardHelper;
import com.torberex.gma.extension.v1.ActivityPermissionsHelper;
import com.torberex.gma.extension.v1.IPermissionsRequester;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class NewContact extends AbstractFunctionCall
{
	private static final String CONTENT = "CONTENT";

	private String mContent;

	@Override
	public void invoke(Object[] args) throws RuntimeException
	{
		Log.v("public void invoke(args='", args, "')");

		// The argument is optional, and without it mContent keeps its current value, which is null
		// on a fresh instance.
		if (args.length == 1)
		{
			mContent = (String) args[0];
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			String[] neededPermissions = new String[] {
					Manifest.permission.READ_CONTACTS,
					Manifest.permission.WRITE_CONTACTS
			};

			ActivityPermissionsHelper.askForPermissions(getCurrentActivity(), neededPermissions, new IPermissionsRequester()
			{
				@Override
				public void onPermissionGranted(int requestCode, String... permissions)
				{
					Log.v("public void onPermissionGranted(permissions='", permissions, "')");
					// The screen opens only when both requested permissions are reported in the
					// granted callback.
					if (permissions.length == 2)
					{
						newContactFromContent(mContent);
					}
				}

				@Override
				public void onPermissionDenied(int requestCode, String... permissions)
				{
					Log.v("public void onPermissionDenied(permissions='", permissions, "')");
					raiseError("Permission 'android.permission.WRITE_EXTERNAL_STORAGE' has been denied. Couldn't access to external storage");
				}

				@Override
				public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults)
				{
					Log.v("public void onPermissionResult(requestCode='", requestCode, "', permissions='", permissions, "', grantResults='", grantResults, "')");
				}
			});
		}
		else
		{
			newContactFromContent(mContent);
		}
	}

	private void importVcard(String vCardString)
	{
		Log.v("private void importVcard(vCardString='", "')");

		if (!mContent.isEmpty())
		{
			newContactFromContent(vCardString);
		}
		else
		{
			raiseError("the content of the vcard is empty");
		}
	}

	@Override
	public void onActivityResult(int resultCode, Intent data)
	{
		Log.v("public void onActivityResult(resultCode='", resultCode, "', data='", data, "')");

		Log.i("onActivityResult");

		// A null intent is treated as no contact and returns null rather than an error.
		if( data != null )
		{
			Uri lookupUri = data.getData();

			Activity activity = getCurrentActivity();
			// A null projection returns all columns, so LOOKUP_KEY is available for each row.
			Cursor cursor = activity.getContentResolver().query(lookupUri, null, null, null, null);

			if (cursor != null && cursor.moveToFirst() )
			{
				InputStream inputStream = null;
				try
				{
					// Each row's lookup key builds a vCard URI and opens a stream, closing the
					// previous stream first; the loop stops at the last row or when a stream
					// cannot be opened. With two rows, for example, the second row's stream
					// replaces the first, and only that one is read.
					do
					{
						String lookupKey = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY));
						Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
						if (inputStream != null)
						{
							inputStream.close();
						}
						inputStream = activity.getContentResolver().openInputStream(uri);
					}
					while (cursor.moveToNext() && inputStream != null);

					if( inputStream != null )
					{
						ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
						// The bytes read are decoded as UTF-8.
						FileHelper.copy( inputStream, byteStream );

						// The decoded text passes through StringHelper.escape before it is
						// returned.
						returnValues(StringHelper.escape(byteStream.toString("UTF-8")));
					}
					else
					{
						raiseError("Input stream is null");
					}
				}
				catch (Exception e)
				{
					raiseError(e.toString());
				}
				finally
				{
					// The cursor and the last stream are closed on every path, including after an
					// error raised in the catch.
					cursor.close();
					if (inputStream != null)
					{
						try
						{
							inputStream.close();
						}
						catch (IOException e)
						{
							Log.i("inputStream close failed");
						}
					}
				}
			}
			else
			{
				if (cursor != null)
				{
					cursor.close();
				}
				raiseError("No contact found");
			}
		}
		else
		{
			returnValues((Object) null);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		Log.v("public void onSaveInstanceState(state='", state, "')");

		// The content is saved even when it is null.
		state.putString(CONTENT, mContent);
	}

	@Override
	public void onRestoreInstanceState(Bundle state)
	{
		Log.v("public void onRestoreInstanceState(state='", state, "')");

		mContent = state.getString(CONTENT);
	}

	public void newContactFromContent(String vCardString)
	{
		Log.v("public void newContactFromContent(vCardString='", "')");

		Intent importVcardIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
		importVcardIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
		importVcardIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		// This extra asks the contacts editor to finish once the contact is saved, so control
		// returns to onActivityResult.
		importVcardIntent.putExtra("finishActivityOnSaveCompleted", true);

		// The list of ContentValues built from the vCard string is attached as the Insert.DATA
		// extra that prefills the editor.
		ArrayList<ContentValues> data = VCardHelper.buildVCardData(importVcardIntent, vCardString);
		importVcardIntent.putExtra(ContactsContract.Intents.Insert.DATA, data);

		Log.i("newContactIntent: startActivityForResult");
		startActivityForResult(importVcardIntent);
	}
}
