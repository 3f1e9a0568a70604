/*
 * Opens a mail composer prefilled from positional arguments: recipients, subject and body are
 * required, followed by optional CC, BCC and any number of file attachments. Recipients, CC and
 * BCC are comma-separated strings split into arrays, and null or empty values are left out.
 * Attachments are added only when the activity's DVM connection is embedded; with any other
 * connection they are skipped and logged. onActivityResult maps the composer's result code to OK,
 * CANCEL or FAILED.
 */
package com.torberex.gma.client.controllers.functioncalls.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;

import androidx.core.content.FileProvider;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.EmbeddedDvmConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class ComposeMail extends AbstractFunctionCall {


	@Override
	public void invoke(Object[] args) throws RuntimeException {
		Log.v("public void invoke(args='", args, "')");
		if (args.length < 3) {
			throwIllegalArgumentException(AbstractFunctionCall.Arg.THREE, AbstractFunctionCall.Arg.MORE);
		}

		// Installs a VM policy with no checks enabled, replacing any policy set earlier in the
		// process.
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());

		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("text/plain");

		// split does not trim, so "a@x, b@y" gives "a@x" and " b@y".
		if ((args[0] != null) && !args[0].toString().isEmpty()) {
			intent.putExtra(
					android.content.Intent.EXTRA_EMAIL,
					args[0].toString().split(
							","));
		}
		if ((args[1] != null) && !args[1].toString().isEmpty()) {
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					args[1].toString());
		}
		if ((args[2] != null) && !args[2].toString().isEmpty()) {
			intent.putExtra(android.content.Intent.EXTRA_TEXT,
					args[2].toString());
		}
		// Each optional position is checked against the length first, so a call with exactly three
		// arguments never reads args[3].
		if ((Arrays.asList(args).size() >= 4)
				&& (args[3] != null)
				&& !args[3].toString().isEmpty()) {
			intent.putExtra(android.content.Intent.EXTRA_CC, args[3]
					.toString().split(","));
		}
		if ((Arrays.asList(args).size() >= 5)
				&& (args[4] != null)
				&& !args[4].toString().isEmpty()) {
			intent.putExtra(android.content.Intent.EXTRA_BCC, args[4]
					.toString().split(","));
		}

		AbstractClientActivity activity = (AbstractClientActivity) getCurrentActivity();

		if (Arrays.asList(args).size() >= 6) {
			ArrayList<Uri> file_uris = new ArrayList<>();
			AbstractDvmConnection connection = activity
					.getDvmConnection();
			if (connection instanceof EmbeddedDvmConnection) {
				// i runs from 6 to the argument count and reads args[i-1], so attachments start at
				// index 5; with seven arguments, indices 5 and 6 are read. Null entries are
				// skipped.
				for (int i = 6; i <= Arrays.asList(args).size(); ++i) {
					if (args[i-1] != null) {
						String filePath = args[i-1].toString();
						String applicationDirectory = ((EmbeddedDvmConnection) connection)
								.getFGLServer()
								.getApplicationSettings()
								.getApplicationDirectory();
						// The path is tried relative to the application directory first and then
						// as given, so absolute paths still resolve.
						File file = new File(applicationDirectory,
								filePath);
						if (!file.exists()) {
							file = new File(filePath);
						}
						if (file.exists() && file.canRead()) {
							// getUriForFile throws IllegalArgumentException unless a FileProvider
							// with this authority covers the file.
							String packageInternalProvider = getCurrentActivity().getPackageName()+".provider";
							Uri fileProvider = FileProvider
									.getUriForFile(
											getCurrentActivity(),
											packageInternalProvider,
											file);
							file_uris.add(fileProvider);
						} else {
							raiseError("the file '"
									.concat(filePath)
									.concat("' doesn't exists or is unreadable. Cannot add it as an attachment"));
							// One bad attachment aborts the whole call before the composer starts.
							return;
						}
					}
				}
				intent.putParcelableArrayListExtra(
						Intent.EXTRA_STREAM, file_uris);
				// These flags let the receiving mail app open the content URIs in EXTRA_STREAM.
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			} else {
				Log.e("[CLIENT][CONTROLLER] Unable to add attachments with a remote DVM");
			}
		}
		try {
			startActivityForResult(intent);
		} catch (ActivityNotFoundException e) {
			raiseError("No mail client installed");
		}
	}

	@Override
	public void onActivityResult(int resultCode, Intent data) {
		Log.v("public void onActivityResult(resultCode='", resultCode, "', data='", data, "')");
		if (resultCode == Activity.RESULT_OK) {
			returnValues(OK);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			Log.d("[CLIENT][CONTROLLER] Activity canceled");
			returnValues(CANCEL);
		} else {
			raiseError("Activity doesn't succeeded, code: "
					+ resultCode);
			returnValues(FAILED);
		}
	}
}
