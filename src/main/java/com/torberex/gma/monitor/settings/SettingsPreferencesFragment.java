/*
 * Loads the settings preference hierarchy from the XML resource in onCreate; SettingsActivity
 * shows this fragment as its content and, after forcing the transaction to run, looks up these
 * preferences by key.
 */
package com.torberex.gma.monitor.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

public class SettingsPreferencesFragment extends PreferenceFragment {
	//region Ctor --------------------------------------------------------------------------------------------------------------------------
	/**
	 * Default constructor.
	 */
	public SettingsPreferencesFragment () {
		Log.v("public SettingsPreferencesFragment()");
	}
	//endregion

	//region Override Methods --------------------------------------------------------------------------------------------------------------
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("public void onCreate(savedInstanceState='", savedInstanceState, "')");

		addPreferencesFromResource(R.xml.settings);
	}
	//endregion
}
