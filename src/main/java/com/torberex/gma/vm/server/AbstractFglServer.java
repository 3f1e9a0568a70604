package com.torberex.gma.vm.server;

import android.content.Intent;
import android.widget.Toast;

import com.torberex.gma.core.Path;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Boast;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.core.helpers.FileHelper;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.monitor.debug.DebugService;
import com.torberex.gma.vm.FglRun;
import com.torberex.gma.vm.connection.ApplicationSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public abstract class AbstractFglServer {

	static final byte END_WAITING = 66;

	private ConnectivityService mConnectivityService = null;

	private ApplicationSettings mSettings = null;

	AbstractFglServer(final ConnectivityService service) {
		Log.v("public AbstractFglServer(service='", service, "')");

		mConnectivityService = service;
	}

	/**
	 * Return the instance of the ConnectivityService linked to the DVM server
	 * implementation
	 */
	public ConnectivityService getConnectivityService() {
		return mConnectivityService;
	}

	public ApplicationSettings getApplicationSettings() {
		return mSettings;
	}

	/**
	 * Called when the DVM process is killed to reset the pending fgl settings.
	 * 
	 */
	void initPendingSettings() {

		mSettings = null;
	}

	/**
	 * Start the specified application through the FglRun service
	 * 
	 * @param executablePath
	 * @param parameters
	 * @param environmentVariables
	 * 
	 * @return an application connection id. The return value could be -1 if
	 *         there is already an application pending.
	 * 
	 * @throws IOException
	 * @throws IllegalArgumentException
	 *             if the <i>executablePath</i> file does not end with the '.42r', '.42m' or '.xcf' extension.
	 */
	public long startApplication(final String executablePath, final ArrayList<String> parameters,
			final Map<String, String> environmentVariables) throws IllegalArgumentException, IOException {

		Log.v("public long startApplication(executablePath='", executablePath, "', parameters='", parameters, "', environmentVariables='",
				environmentVariables, "')");

		// Check the application file
		File application = new File(executablePath);
		if (!application.exists()) {
			throw new FileNotFoundException();
		}

		String ext = FileHelper.getExtension(application).toLowerCase(Locale.US);
		if (!(ext.equals("42r") || ext.equals("42m") || ext.equals("xcf"))) {
			throw new IllegalArgumentException("Only 42r or 42m files are allowed");
		}

		ConnectivityService service = getConnectivityService();

		// If there are no pending settings we can create the new intent with
		// the given settings
		long connectionId = -1;
		if (mSettings == null) {

			mSettings = new ApplicationSettings(executablePath, parameters, environmentVariables);

			Intent intent = new Intent(service, FglRun.class);
			intent.putExtra(FglRun.APPLICATION_PATH, mSettings.getApplicationDirectory());
			intent.putExtra(FglRun.APPLICATION_NAME, mSettings.getModule());
			intent.putExtra(FglRun.PARAMETERS, mSettings.getParameters());
			intent.putExtra(FglRun.CONNECTION_ID, mSettings.getId());

			ArrayList<String> environment = new ArrayList<String>();
			setDefaultEnvironment(mSettings.getEnvironmentVariables(), mSettings.getApplicationDirectory(), mSettings.getId());

			// serialize environment map
			for (String key : mSettings.getEnvironmentVariables().keySet()) {
				environment.add(key + "=" + mSettings.getEnvironmentVariables().get(key));
			}
			intent.putExtra(FglRun.ENVIRONMENT, environment);

			Path.createVMLogsCacheFolder(getConnectivityService(), mSettings.getId());

			// Start the FglRun service
			getConnectivityService().startService(intent);

			connectionId = mSettings.getId();
		} else {
			// Notify the user about the pending application start while the
			// FglRun is loading
			Boast.showText(service, R.string.already_a_pending_connection, Toast.LENGTH_LONG);
		}

		return connectionId;
	}

	/**
	 * Fill the environment of the DVM with the default values
	 */
	private void setDefaultEnvironment(final Map<String, String> environ, final String applicationPath, long connectionId) {
		Log.v("private void setDefaultEnvironment(environ='", environ, "', applicationPath='", applicationPath, "', connectionId='", connectionId,
				"')");

		if (!environ.containsKey("FGLPROFILE")) {
			File fglprofile = new File(applicationPath, "fglprofile");
			if (fglprofile.exists()) {
				environ.put("FGLPROFILE", fglprofile.getPath());
			}
		}

		environ.put("PWD", applicationPath);

		// if database inspector enable put FGLDBIF to localhost to accept a new incoming connection
		if(DebugService.isRunning()){
			environ.put("FGLDBIF", "127.0.0.1");
		}
		// Set the private FGLDIR
		environ.put("FGLDIR", Path.getPrivateFglDirPath(ConnectivityService.getInstance()));

		// Set the application path
		environ.put("FGLAPPDIR", applicationPath);

		// Set the application server
		environ.put("FGLSERVER", getFGLServer());
		
		if(!environ.containsKey("FGLRESOURCEPATH")) {
			// Set the resources paths: APPDIR/language-country:APPDIR/language:APPDIR/defaults
			concatEnvironmentVariable(environ, "FGLRESOURCEPATH", applicationPath +File.separatorChar+ ActivityHelper.getLocaleWithCountry(getConnectivityService()));
			concatEnvironmentVariable(environ, "FGLRESOURCEPATH", applicationPath +File.separatorChar+ ActivityHelper.getLocaleLanguage(getConnectivityService()));
			concatEnvironmentVariable(environ, "FGLRESOURCEPATH", applicationPath +File.separatorChar+ "defaults");
		}
		
		if (!environ.containsKey("TMPDIR")) {
			environ.put("TMPDIR", Path.getPrivateAppTempCachePath(getConnectivityService(), connectionId));
		}

		// Set an initial value for DBDATE
		// See getDbDate for details
		if (!environ.containsKey("DBDATE")) {
			environ.put("DBDATE", getDbDate());
		}

		// Set an initial value for DBFORMAT
		// See getDbFormat for details
		if (!environ.containsKey("DBFORMAT")) {
			environ.put("DBFORMAT", getDbFormat());
		}
	}

	private void concatEnvironmentVariable(final Map<String, String> environ, final String key, final String value) {
		Log.v("private void concatEnvironmentVariable(environ='", environ, "', key='", key, "', value='", value, "')");
		
		if(environ.containsKey(key)){
			String keyValue = environ.get(key);
			environ.put(key, keyValue.concat(":"+value));	
		} else {
			environ.put(key, value);
		}
	}

	/**
	 * Build the DBDATE value from the device date format. The order of the
	 * year, month and day is deduced from the formatting of a known date, and
	 * the characters between the first two fields are used as the separator.
	 * For example, if the device date format is YYYY-MM-DD, the result is Y4MD-.
	 * 
	 * @return the DBDATE value
	 */
	private String getDbDate() {
		DateFormat df = android.text.format.DateFormat.getDateFormat(getConnectivityService());

		// Format a known date with the current Date formatter
		int y1 = 2000;
		int y2 = 00;
		int m = 11;
		int d = 22;
		Date date = new Date(y1 - 1900, m - 1, d);
		String format = df.format(date);

		String y = "" + y1;
		int i_y = format.indexOf(y);
		if (i_y == -1) {
			y = "0" + y2;
			i_y = format.indexOf(y);
		}
		String m1 = "" + m;
		int i_m = format.indexOf(m1);
		String d1 = "" + d;
		int i_d = format.indexOf(d1);

		if ((i_y < i_m) && (i_y < i_d)) {
			// y < m && y < d
			if (i_m < i_d) {
				String separator = format.substring(i_y + y.length(), i_m).trim();
				return "Y4MD" + separator; // Y4MD
			}
			String separator = format.substring(i_y + y.length(), i_d).trim();
			return "Y4DM" + separator; // Y4DM
		} else if (i_m < i_d) {
			// m< d
			if (i_d < i_y) {
				String separator = format.substring(i_m + m1.length(), i_d).trim();
				return "MDY4" + separator; // MDY4
			}
			String separator = format.substring(i_m + m1.length(), i_y).trim();
			return "MY4D" + separator; // MY4D
		}
		// d < m
		if (i_m < i_y) {
			String separator = format.substring(i_d + d1.length(), i_m).trim(); // DMY4
			return "DMY4" + separator;
		}
		String separator = format.substring(i_d + d1.length(), i_y).trim(); // DY4M
		return "DY4M" + separator;
	}

	/**
	 * Build the DBFORMAT value from the device currency format. The thousands
	 * separator and the decimal separator are deduced from the formatting of
	 * 1000. If no thousands separator is found, '*' is used.
	 * 
	 * @return the DBFORMAT value
	 */
	private String getDbFormat() {

		NumberFormat nf = NumberFormat.getCurrencyInstance();

		String teststring = nf.format(1000.);
		int i = teststring.indexOf('1');
		String thousandSep = teststring.substring(i + 1, i + 2);
		char c = thousandSep.charAt(0);

		if (thousandSep.equals("0") || c >= 0x7B) {
			thousandSep = "*"; // * is the default for thousand if none is found
		}

		char decimalSep;
		int dotIndex = teststring.indexOf('.', i + 2);
		int commaIndex = teststring.indexOf(',', i + 2);
		if (dotIndex != -1 && (commaIndex == -1 || dotIndex < commaIndex)) {
			decimalSep = '.';
		} else {
			decimalSep = ',';
		}

		return ":" + thousandSep + ":" + decimalSep + ":";
	}

	public abstract String getFGLServer();

	public abstract void stop();
}
