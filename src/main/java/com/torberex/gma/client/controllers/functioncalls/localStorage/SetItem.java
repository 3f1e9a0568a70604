/*
 * Stores the second argument as a string under the key given first, replacing any earlier value,
 * then calls returnValues with nothing. Exactly two arguments are required.
 */
package com.torberex.gma.client.controllers.functioncalls.localStorage;

import android.content.SharedPreferences;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;

public class SetItem extends AbstractLocalStorage {


	@Override
	public void invoke(Object[] args) throws RuntimeException {
		Log.v("public void invoke(args='", args, "')");
		if (args.length != 2) {
			throwIllegalArgumentException(AbstractFunctionCall.Arg.TWO);
		}
		String key = (String) args[0];
		// A null value passes this cast, and putString with a null value removes the key.
		String value = (String) args[1];
		SharedPreferences sharedPreferences = getSharedPreferences();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.apply();
		returnValues();
	}

}
