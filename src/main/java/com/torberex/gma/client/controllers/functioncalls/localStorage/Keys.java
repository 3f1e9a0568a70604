/*
 * Returns a JSONArray of every key in the store from getSharedPreferences, without the values. Any
 * argument count other than zero is rejected first.
 */
package com.torberex.gma.client.controllers.functioncalls.localStorage;

import android.content.SharedPreferences;

import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.core.android.Log;

import org.json.JSONArray;

public class Keys extends AbstractLocalStorage {

	@Override
	public void invoke(Object[] args) throws RuntimeException {
		Log.v("public void invoke(args='", args, "')");
		if (args.length != 0) {
			throwIllegalArgumentException(AbstractFunctionCall.Arg.NO);
		}
		SharedPreferences sharedPreferences = getSharedPreferences();
		// return all keys of key-value pairs
		JSONArray jsonArray = new JSONArray(sharedPreferences.getAll()
				.keySet());

		// An empty store yields an empty array, not null.
		returnValues(jsonArray);
	}
}
