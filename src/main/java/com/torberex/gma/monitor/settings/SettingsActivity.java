/*
 * Hosts a preference screen of advanced and security settings and turns switch changes into
 * actions on the debug service, the log level, logcat recording and the remote FGL server.
 * onCreate installs the fragment, forces it to load so its preferences can be looked up by key,
 * and sets each switch from the current runtime state. It then adds icons and click handlers, and
 * registers receivers that keep the switches in step when services start or stop elsewhere.
 * Preference writes reach onSharedPreferenceChanged only between onResume and onPause. The
 * receivers are unregistered in onDestroy.
 */
package com.torberex.gma.monitor.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Boast;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.graphics.GeneroIconicsDrawable;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.core.helpers.ConnectivityHelper;
import com.torberex.gma.core.helpers.NetHelper;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.monitor.debug.DebugService;
import com.torberex.gma.vm.server.RemoteFglServer;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;

import java.io.IOException;

/**
 * The preference activity that allows the user to manage various app settings
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	//region Public Constants --------------------------------------------------------------------------------------------------------------
	// Category: Advanced
	public static final String KEY_PREF_ADVANCED_CLEAR_CACHE            = "settings_advanced_clear_cache";
	public static final String KEY_PREF_ADVANCED_CLEAR_COOKIES          = "settings_advanced_clear_cookies";
	/**
	 * Each key is looked up with findPreference in onCreate and matched in
	 * onSharedPreferenceChanged, so it must equal a key in the resource the fragment loads, or the
	 * lookup returns null and the calls on it fail.
	 */
	public static final String KEY_PREF_ADVANCED_TOGGLE_DEBUG_SERVICE   = "settings_advanced_toggle_debug_service_switch";
	public static final String KEY_PREF_ADVANCED_TOGGLE_FGL_SERVICES    = "settings_advanced_toggle_fgl_service_switch";
	public static final String KEY_PREF_ADVANCED_TOGGLE_LOG_VERBOSITY   = "settings_advanced_toggle_log_verbosity_switch";
	public static final String KEY_PREF_ADVANCED_TOGGLE_RECORD_LOGCAT   = "settings_advanced_toggle_record_logcat_switch";
	// Category: Frontends
	public static final String KEY_PREF_FRONTENDS_UR                    = "settings_frontends_ur";
	// Category: Security
	public static final String KEY_PREF_SECURITY_MANAGE_CERTIFICATES    = "settings_security_manage_allowed_certificates";
	//endregion

	//region Members -----------------------------------------------------------------------------------------------------------------------
	private BroadcastReceiver mDebugServiceReceiver;
	/**
	 * Kept as a field, unlike the other switches, because onSharedPreferenceChanged also enables
	 * or disables it.
	 */
	private SwitchPreference  mAdvancedToggleRecordLogcatSwitch;
	private BroadcastReceiver mRemoteFglServerReceiver;
	/**
	 * Set in onCreate and used by onResume and onPause to add and remove this activity as the
	 * change listener.
	 */
	private SharedPreferences mSharedPreferences;
	//endregion

	//region Override Methods --------------------------------------------------------------------------------------------------------------

	/**
	 * @inheritDoc
	 */
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("protected void onCreate(savedInstanceState='", savedInstanceState, "')");

		final SettingsPreferencesFragment fragment = new SettingsPreferencesFragment();
		// commit only schedules the transaction; the fragment is not yet created when this
		// returns.
		getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();

		// The listener is added in onResume and removed in onPause, so neither the defaults that the
		// fragment writes on its first load nor the state set below start or stop a service.
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Runs the queued transaction now, so the fragment's onCreate has loaded the preference
		// resource before the findPreference calls below; otherwise they would find nothing.
		getFragmentManager().executePendingTransactions();

		final float scale   = getResources().getDisplayMetrics().density;
		// Converts 50 density-independent units to pixels, e.g. density 2.0 gives round(100.0) =
		// 100 px and density 1.5 gives 75 px.
		final int   iconPx  = Math.round(50 * scale);

		// category: Advanced
		final SwitchPreference advancedToggleDebugServiceSwitch = (SwitchPreference) fragment.findPreference(KEY_PREF_ADVANCED_TOGGLE_DEBUG_SERVICE);
		final SwitchPreference advancedToggleLogVerbositySwitch = (SwitchPreference) fragment.findPreference(KEY_PREF_ADVANCED_TOGGLE_LOG_VERBOSITY);
		final SwitchPreference advancedToggleFglServicesSwitch  = (SwitchPreference) fragment.findPreference(KEY_PREF_ADVANCED_TOGGLE_FGL_SERVICES);
		final Preference advancedClearCookies                   = fragment.findPreference(KEY_PREF_ADVANCED_CLEAR_COOKIES);
		final Preference advancedClearCache                     = fragment.findPreference(KEY_PREF_ADVANCED_CLEAR_CACHE);
		final Preference advancedManageCertificates             = fragment.findPreference(KEY_PREF_SECURITY_MANAGE_CERTIFICATES);
		// Stored in the field so the receiver and the preference listener can reach the same
		// switch.
		mAdvancedToggleRecordLogcatSwitch                       = (SwitchPreference) fragment.findPreference(KEY_PREF_ADVANCED_TOGGLE_RECORD_LOGCAT);

		// Debug service switch
		advancedToggleDebugServiceSwitch.setChecked(DebugService.isRunning());
		advancedToggleDebugServiceSwitch.setIcon(
				new GeneroIconicsDrawable(this)
						.icon(MaterialDesignIconic.Icon.gmi_bug)
						.color(ActivityHelper.getColor(this, R.color.accent))
						.sizePx(iconPx)
		);

		// Log verbosity switch
		advancedToggleLogVerbositySwitch.setChecked(Log.LOG_LEVEL == 4);
		advancedToggleLogVerbositySwitch.setIcon(
				new GeneroIconicsDrawable(this)
						.icon(MaterialDesignIconic.Icon.gmi_assignment)
						.color(ActivityHelper.getColor(this, R.color.accent))
						.sizePx(iconPx)
		);

		// Record logcat switch
		mAdvancedToggleRecordLogcatSwitch.setChecked(DebugService.isRunning() && DebugService.getInstance().isRecordingLogcat());
		// The && above calls getInstance only once isRunning is true; with the service stopped the
		// switch shows unchecked and cannot be toggled until the debug receiver enables it.
		mAdvancedToggleRecordLogcatSwitch.setEnabled(DebugService.isRunning());
		mAdvancedToggleRecordLogcatSwitch.setIcon(
				new GeneroIconicsDrawable(this)
						.icon(MaterialDesignIconic.Icon.gmi_play_circle)
						.color(ActivityHelper.getColor(this, R.color.accent))
						.sizePx(iconPx)
		);

		// FGL Services switch
		advancedToggleFglServicesSwitch.setChecked(ConnectivityHelper.isRemoteFglServerRunning());
		advancedToggleFglServicesSwitch.setIcon(
				new GeneroIconicsDrawable(this)
						.icon(MaterialDesignIconic.Icon.gmi_layers)
						.color(ActivityHelper.getColor(this, R.color.accent))
						.sizePx(iconPx)
		);

		// Clear cookies button
		advancedClearCookies.setIcon(
				new GeneroIconicsDrawable(this)
						.icon(MaterialDesignIconic.Icon.gmi_collection_text)
						.color(ActivityHelper.getColor(this, R.color.accent))
						.sizePx(iconPx)
		);

		// Returning true marks the click as handled, so no further default handling runs for this
		// preference.
		advancedClearCookies.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick (final Preference preference) {
				Log.v("public boolean onPreferenceClick(preference='", preference, "')");

				NetHelper.clearAllCookies(SettingsActivity.this);
				Boast.showText(SettingsActivity.this, R.string.cookies_cleared, Toast.LENGTH_SHORT);

				return true;
			}
		});

		// Clear cache button
		advancedClearCache.setIcon(
				new GeneroIconicsDrawable(this)
						.icon(MaterialDesignIconic.Icon.gmi_archive)
						.color(ActivityHelper.getColor(this, R.color.accent))
						.sizePx(iconPx)
		);

		// Clears the cache through ActivityHelper and gives no feedback to the user, unlike the
		// cookie button.
		advancedClearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick (Preference preference) {
				Log.v("public boolean onPreferenceClick(preference='", preference, "')");

				ActivityHelper.clearCache(SettingsActivity.this);

				return true;
			}
		});

		// Manage certificates
		advancedManageCertificates.setIcon(
				new GeneroIconicsDrawable(this)
						.icon(MaterialDesignIconic.Icon.gmi_shield_security)
						.color(ActivityHelper.getColor(this, R.color.accent))
						.sizePx(iconPx)
		);

		advancedManageCertificates.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick (Preference preference) {
				Log.v("public boolean onPreferenceClick(preference='", preference, "')");

				// Opens the allowed-certificates screen as a separate activity; this screen stays
				// on the back stack beneath it.
				final Intent certificatesIntent = new Intent(SettingsActivity.this, ManageAllowedCertificatesActivity.class);
				startActivity(certificatesIntent);

				return true;
			}
		});

		// start receiving notifications when the remote fgl server starts/stops
		mRemoteFglServerReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive (Context context, Intent intent) {
				Log.v("public void onReceive(context='", context, "', intent='", intent, "')");

				// Intents without extras, or without IS_STARTED, are ignored, so other broadcasts
				// on this action leave the switch as it is.
				Bundle extras = intent.getExtras();
				if (extras != null) {
					if (extras.containsKey("IS_STARTED")) {
						final boolean isRemoteFglServerStarted = extras.getBoolean("IS_STARTED");
						// setChecked also persists the value, so a broadcast that arrives while
						// the activity is resumed reaches onSharedPreferenceChanged for this key.
						advancedToggleFglServicesSwitch.setChecked(isRemoteFglServerStarted);
					}
				}
			}
		};

		final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Registered only with the local manager, so server notifications sent as global
		// broadcasts do not reach this receiver.
		localBroadcastManager.registerReceiver(mRemoteFglServerReceiver, new IntentFilter("com.torberex.gma.vm.server.RemoteFglServer.RECEIVER_NOTIFICATION"));

		// start receiving notifications when the debug service starts/stops
		mDebugServiceReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive (Context context, Intent intent) {
				Log.v("public void onReceive(context='", context, "', intent='", intent, "')");

				Bundle extras = intent.getExtras();
				if (extras != null) {
					// IS_STARTED is checked first, so an intent carrying both keys updates only
					// the service state and ignores the logcat flag.
					if (extras.containsKey("IS_STARTED")) {
						final boolean isDebuggerStarted = extras.getBoolean("IS_STARTED");
						advancedToggleDebugServiceSwitch.setChecked(isDebuggerStarted);
						if (isDebuggerStarted) {
							mAdvancedToggleRecordLogcatSwitch.setEnabled(true);
						} else {
							// A stopped service cannot record, so the logcat switch is cleared and
							// disabled; verbosity is unchecked as well, which also resets
							// Log.LOG_LEVEL to 3 when the listener is active.
							advancedToggleLogVerbositySwitch.setChecked(false);
							mAdvancedToggleRecordLogcatSwitch.setChecked(false);
							mAdvancedToggleRecordLogcatSwitch.setEnabled(false);
						}
					} else if (extras.containsKey("IS_RECORD_LOGCAT_STARTED")) {
						final boolean isLogcatRecordingStarted = extras.getBoolean("IS_RECORD_LOGCAT_STARTED");
						mAdvancedToggleRecordLogcatSwitch.setChecked(isLogcatRecordingStarted);
					}
				}
			}
		};

		// The service's state comes as a global broadcast and its logcat recording state as a local
		// one, so the receiver listens to both.
		registerReceiver(mDebugServiceReceiver, new IntentFilter("com.torberex.gma.debugservice.DebugService.RECEIVER"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mDebugServiceReceiver, new IntentFilter("com.torberex.gma.debugservice.DebugService.RECEIVER"));
	}

	@Override
	protected void onResume () {
		super.onResume();
		Log.v("protected void onResume()");

		// The listener is attached only while the screen is visible, so preference writes made
		// before resuming trigger no service actions.
		if (mSharedPreferences != null) {
			mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	protected void onPause () {
		super.onPause();
		Log.v("protected void onPause()");

		if (mSharedPreferences != null) {
			mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onDestroy () {
		Log.v("public void onDestroy()");

		// The receiver was registered both globally and with the local manager, so it is removed
		// from both.
		if (mDebugServiceReceiver != null) {
			unregisterReceiver(mDebugServiceReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mDebugServiceReceiver);
		}

		// Only the local manager holds this receiver, so only it is asked to unregister.
		if (mRemoteFglServerReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mRemoteFglServerReceiver);
		}

		// Receivers are removed before the superclass finishes destruction, so none can update
		// switches on a destroyed screen.
		super.onDestroy();
	}

	/**
	 * Called when a key changes
	 * @param sharedPreferences
	 * @param key
	 */
	@Override
	public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key) {
		Log.v("public void onSharedPreferenceChanged(sharedPreferences='", sharedPreferences, "', key='", key, "')");

		// Keys not listed here, such as the frontends key, fall through and cause no action.
		switch (key) {
			case KEY_PREF_ADVANCED_TOGGLE_DEBUG_SERVICE:
				// Reads the value just written; false is used only if the key is absent.
				final boolean debugServiceRunning = sharedPreferences.getBoolean(key, false);

				if (debugServiceRunning) {
					if (!DebugService.isRunning()) {
						Intent debuggerIntent = new Intent(this, DebugService.class);
						// The service is started only when it is not already running, so repeated
						// writes of true do not start it twice.
						startService(debuggerIntent);
					}
				} else {
					// Stopping is requested by a global broadcast on the STOP action rather than
					// by stopService, and it is sent even if the service is not running.
					sendBroadcast(new Intent("com.torberex.gma.debugservice.DebugService.STOP"));
				}

				// enable record logcat's switch only if service is running
				mAdvancedToggleRecordLogcatSwitch.setEnabled(debugServiceRunning);
				break;
			case KEY_PREF_ADVANCED_TOGGLE_LOG_VERBOSITY:
				final boolean verbosityEnabled = sharedPreferences.getBoolean(key, false);

				Boast.showText(this, getString(verbosityEnabled ? R.string.log_verbosity_enabled : R.string.log_verbosity_disabled), Toast.LENGTH_SHORT);

				// Writes 4 when enabled and 3 otherwise; onCreate checks for 4 to restore the
				// switch.
				Log.LOG_LEVEL = verbosityEnabled ? 4 : 3;
				break;
			case KEY_PREF_ADVANCED_TOGGLE_RECORD_LOGCAT:
				DebugService debugService = DebugService.getInstance();
				// With no running service the new value is only stored, and recording is not
				// changed.
				if (debugService != null) {
					final boolean recordingLogcat = sharedPreferences.getBoolean(key, false);

					debugService.recordLogcat(recordingLogcat);
				}
				break;
			case KEY_PREF_ADVANCED_TOGGLE_FGL_SERVICES:
				ConnectivityService connectivityService = ConnectivityService.getInstance();

				if (connectivityService == null) {
					// The preference keeps its new value even though nothing was started or
					// stopped.
					Boast.showText(this, R.string.connectivity_service_isnt_available, Toast.LENGTH_SHORT);

				} else {
					final boolean startRemoteFglServer = sharedPreferences.getBoolean(key, false);

					if (startRemoteFglServer) {
						// Starting is skipped if the server already runs, so turning the switch on
						// twice does not start a second server.
						if (ConnectivityHelper.isRemoteFglServerRunning() == false) {
							try {
								connectivityService.startRemoteFglServer();

							} catch (IOException e) {
								// A failed start is logged and its message shown, but the switch
								// stays on.
								Log.e(e);

								Boast.showText(this, getString(R.string.couldnt_start_remote_fgl_server, e.getMessage()), Toast.LENGTH_SHORT);
							}
						}

					} else {
						// Stopping goes through the server object held by the connectivity
						// service; if it has none, only a toast is shown.
						RemoteFglServer remoteFglServer = connectivityService.getRemoteFglServer();
						if (remoteFglServer != null) {
							remoteFglServer.stop();
						} else {
							Boast.showText(this, R.string.remote_fgl_server_isnt_available, Toast.LENGTH_SHORT);
						}
					}
				}
				break;
		}
	}
	//endregion

	//region Private Methods ---------------------------------------------------------------------------------------------------------------
	private void showError (String message) {
		// Builds an alert with the accent-coloured alert icon, an error title and the given
		// message; the OK button only dismisses the dialog.
		Log.v("private void showError(message='", message, "')");

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setIcon(
				new GeneroIconicsDrawable(this)
						.icon(MaterialDesignIconic.Icon.gmi_alert_circle)
						.color(ActivityHelper.getColor(this, R.color.accent))
		);
		alert.setTitle(R.string.error);
		alert.setMessage(message);

		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.v("public void onClick(dialog='", dialog, "', which='", whichButton, "')");
				dialog.dismiss();
			}
		});

		alert.show();
	}
	//endregion
}
