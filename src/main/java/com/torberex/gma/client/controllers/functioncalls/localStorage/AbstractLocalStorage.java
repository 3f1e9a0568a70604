package com.torberex.gma.client.controllers.functioncalls.localStorage;

import android.content.Context;
import android.content.SharedPreferences;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;

/**
 * The localStorage front calls keep their key-value pairs in the app's private shared preferences,
 * one store per runtime application, named after the program (the UserInterface node's name).
 */
public abstract class AbstractLocalStorage extends AbstractFunctionCall {

	private static final String STORE_PREFIX = "localStorage";

	protected SharedPreferences getSharedPreferences() {
		Log.v("protected SharedPreferences getSharedPreferences()");
		final AbstractClientActivity activity = (AbstractClientActivity) getCurrentActivity();
		final Application application = activity.getCurrentApplication();
		String name = null;
		if (application != null && application.getUserInterfaceNode() != null) {
			name = application.getUserInterfaceNode().getAuiName();
		}
		// A file name holds no path separator.
		final String store = (name == null || name.isEmpty()) ? STORE_PREFIX : STORE_PREFIX + "." + name.replace('/', '_').replace('\\', '_');
		return activity.getSharedPreferences(store, Context.MODE_PRIVATE);
	}
}
