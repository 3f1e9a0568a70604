/*
 * Deletes the entry for the key given as the only argument, then calls returnValues with nothing.
 * Removing a key that is not present changes nothing.
 */
package com.torberex.gma.client.controllers.functioncalls.localStorage;

import android.content.SharedPreferences;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;

public class RemoveItem extends AbstractLocalStorage {


	@Override
	public void invoke(Object[] args) throws RuntimeException {
		Log.v("public void invoke(args='", args, "')");
		if (args.length != 1) {
			throwIllegalArgumentException(AbstractFunctionCall.Arg.ONE);
		}
		String key = (String) args[0];
		SharedPreferences sharedPreferences = getSharedPreferences();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove(key);
		// apply writes asynchronously, so this call does not wait for the disk.
		editor.apply();
		returnValues();
	}
}
