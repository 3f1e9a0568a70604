/*
 * Looks up the string stored under the single key argument and returns it, or null when that key
 * is absent.
 */
package com.torberex.gma.client.controllers.functioncalls.localStorage;

import android.content.SharedPreferences;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;

public class GetItem extends AbstractLocalStorage {


	@Override
	public void invoke(Object[] args) throws RuntimeException {
		Log.v("public void invoke(args='", args, "')");
		if (args.length != 1) {
			throwIllegalArgumentException(AbstractFunctionCall.Arg.ONE);
		}
		// A non-String argument fails this cast with ClassCastException.
		String key = (String) args[0];
		SharedPreferences sharedPreferences = getSharedPreferences();
		returnValues(sharedPreferences.getString(key, null));
	}

}
