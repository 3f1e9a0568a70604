/*
 * Deletes every key-value pair in the store returned by getSharedPreferences, after checking that
 * the call has no arguments, then calls returnValues with nothing.
 */
package com.torberex.gma.client.controllers.functioncalls.localStorage;

import android.content.SharedPreferences;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;

public class Clear extends AbstractLocalStorage {


	@Override
	public void invoke(Object[] args) throws RuntimeException {
		Log.v("public void invoke(args='", args, "')");
		if (args.length != 0) {
			throwIllegalArgumentException(AbstractFunctionCall.Arg.NO);
		}
		SharedPreferences sharedPreferences = getSharedPreferences();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.clear();
		// apply updates memory at once and writes to disk asynchronously.
		editor.apply();
		returnValues();
	}
}
