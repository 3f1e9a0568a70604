/*
 * Imports a vCard string by writing it to a temporary .vcf file in a per-connection cache
 * directory, exposing that file through the app's FileProvider and launching a view activity for
 * it. On Android M and later, invoke first asks for the external storage write permission and
 * continues only from the granted callback, while denial raises an error. The file and content are
 * held in fields so that onActivityResult can delete the file and return the original content. The
 * same fields are saved to and restored from the instance state while the external activity runs.
 */
package com.torberex.gma.client.controllers.functioncalls.mobile;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.extension.v1.ActivityPermissionsHelper;
import com.torberex.gma.extension.v1.IPermissionsRequester;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ImportContact extends AbstractFunctionCall
{
	/**
	 * Bundle keys for the temporary file path and the vCard content.
	 */
	private static final String VCARD_FILE = "VCARD_FILE";
	private static final String CONTENT    = "CONTENT";

	/**
	 * Set by importVcardFromContent, and reset to null when the write fails.
	 */
	private File   mVCardFile;
	private String mContent;

	@Override
	public void invoke(Object[] args) throws RuntimeException
	{
		Log.v("public void invoke(args='", args, "')");

		if (args.length != 1)
		{
			throwIllegalArgumentException(Arg.ONE);
		}

		// The single argument must be a String, and any other type throws ClassCastException here.
		mContent = (String) args[0];

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			ActivityPermissionsHelper.askForPermission(getCurrentActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, new IPermissionsRequester()
			{
				@Override
				public void onPermissionGranted(int requestCode, String... permissions)
				{
					Log.v("public void onPermissionGranted(permissions='", permissions, "')");
					importVcard(mContent);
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
			importVcard(mContent);
		}
	}

	private void importVcard(String vCardString)
	{
		Log.v("private void importVcard(vCardString='", vCardString, "')");

		// An empty string raises an error instead of producing an empty file.
		if (!vCardString.isEmpty())
		{
			importVcardFromContent(vCardString);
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
		// The temporary file is deleted once the viewer returns, whatever the result code, and the
		// original content is returned rather than anything from data.
		if (mVCardFile != null && mVCardFile.exists())
		{
			mVCardFile.delete();
		}

		returnValues(mContent);
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		Log.v("public void onSaveInstanceState(state='", state, "')");

		// State is saved only while the temporary file exists, and restore checks that key, so the
		// content is restored only together with the file path.
		if (mVCardFile != null && mVCardFile.exists())
		{
			state.putString(VCARD_FILE, mVCardFile.getAbsolutePath());
			state.putString(CONTENT, mContent);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle state)
	{
		Log.v("public void onRestoreInstanceState(state='", state, "')");

		if (state == null)
		{
			return;
		}

		if (state.containsKey(VCARD_FILE))
		{
			mVCardFile = new File(state.getString(VCARD_FILE));
			mContent = state.getString(CONTENT);
		}
	}

	public void importVcardFromContent(String vCardString)
	{
		Log.v("public void importVcardFromContent(vCardString='", vCardString, "')");

		AbstractClientActivity activity = (AbstractClientActivity) getCurrentActivity();
		// The cache path depends on the id from getDvmConnection, so each connection writes to its
		// own directory.
		File cacheDirectory = new File(Path.getPublicVCardCachePath(activity, activity.getDvmConnection().getId()));
		try
		{
			// createTempFile inserts a unique part between "vcard" and ".vcf", so repeated imports
			// do not overwrite each other, and append mode has no effect on the new empty file.
			mVCardFile = File.createTempFile("vcard",".vcf", cacheDirectory);
			try (FileWriter filewriter= new FileWriter(mVCardFile, true))
			{
				filewriter.write(vCardString);
			}
		}
		catch (IOException e)
		{
			Log.e(e);
			// A partly written file is removed and the field is cleared, so onActivityResult and
			// onSaveInstanceState find no file.
			if (mVCardFile != null)
			{
				mVCardFile.delete();
				mVCardFile = null;
			}
			raiseError("Couldn't write the vcard file: " + e.getMessage());
			return;
		}
		// The authority must match a FileProvider registered as "<package>.provider", and
		// getUriForFile throws if the file lies outside that provider's configured paths.
		String packageInternalProvider = getCurrentActivity().getPackageName() + ".provider";
		Uri fileProvider = FileProvider.getUriForFile(getCurrentActivity(), packageInternalProvider, mVCardFile);

		if (mVCardFile != null && mVCardFile.exists())
		{
			Intent importVcardIntent = new Intent();
			importVcardIntent.setAction(Intent.ACTION_VIEW);
			// These grants let the receiving app open the content URI without needing storage
			// permission itself.
			importVcardIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			importVcardIntent.setDataAndType(fileProvider, "text/x-vcard");
			Log.i("importVcardIntent: startActivityForResult");
			startActivityForResult(importVcardIntent);
		}
		else
		{
			Log.e("[CLIENT][CONTROLLER] vCard not found or null");
		}
	}
}
