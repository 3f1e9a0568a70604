/*
 * Opens an SMS composer for the recipients and text given as the two arguments. With recipients it
 * sends an smsto: URI to ACTION_SENDTO. With none, it falls back to a plain-text ACTION_SEND aimed
 * at the default SMS app. onActivityResult maps the result code to OK, CANCEL or FAILED.
 */
package com.torberex.gma.client.controllers.functioncalls.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;

public class ComposeSms extends AbstractFunctionCall {

	/**
	 * Extra key from which SMS apps read the message text of an ACTION_SENDTO intent.
	 */
	private static final String SMS_BODY = "sms_body";

	@Override
	public void invoke(Object[] args) throws RuntimeException {
		Log.v("public void invoke(args='", args, "')");
		if (args.length != 2) {
			throwIllegalArgumentException(AbstractFunctionCall.Arg.TWO);
		}

		Intent intent;
		String to = (args[0] != null ? args[0].toString() : "");
		String content = (args[1] != null ? args[1].toString() : null);

		// Commas become the semicolon separator of the smsto: URI, so "111,222" becomes
		// "smsto:111;222".
		to = to.replace(",", ";");
		if (to.length() > 0) {
			Uri smsUri = Uri.parse("smsto:".concat(to));
			intent = new Intent(Intent.ACTION_SENDTO, smsUri);
			intent.putExtra(SMS_BODY, (content != null ? content : ""));
		} else {
			intent = buildIntent(content);
		}

		startActivityForResult(intent);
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
			raiseError("Activity doesn't succeeded, code: " + resultCode);
			returnValues(FAILED);
		}
	}

	private Intent buildIntent(String content) {
		Log.v("private Intent buildIntent(content='", content, "')");
		Intent intent;
		intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getCurrentActivity());
		// Without a default SMS app the intent is not bound to a package, and any app handling
		// text/plain may receive it.
		if (defaultSmsPackageName != null) {
			intent.setPackage(defaultSmsPackageName);
		}
		intent.putExtra(Intent.EXTRA_TEXT, (content != null ? content : ""));
		return intent;
	}

}
