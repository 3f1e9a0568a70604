package com.torberex.gma.monitor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.torberex.gma.client.GeneroNativeActivity;
import com.torberex.gma.client.GeneroURActivity;
import com.torberex.gma.client.UncaughtExceptionPopupActivity;
import com.torberex.gma.client.cache.FglResourcesCacheManager;
import com.torberex.gma.client.cache.ResourcesDiskCache;
import com.torberex.gma.client.ur.URRuntimeConnectionType;
import com.torberex.gma.core.BuildConfig;
import com.torberex.gma.core.IFglRunService;
import com.torberex.gma.core.IFglRunServiceCallback;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.FileHelper;
import com.torberex.gma.core.helpers.NotificationsHelper;
import com.torberex.gma.monitor.debug.DebugService;
import com.torberex.gma.vm.FileTransfer;
import com.torberex.gma.vm.android.FglLogPopupActivity;
import com.torberex.gma.vm.android.FglRunCallbackListWithDiedCallback;
import com.torberex.gma.vm.android.IFglRunCallbackDied;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.EmbeddedDvmConnection;
import com.torberex.gma.vm.connection.HttpDvmConnection;
import com.torberex.gma.vm.connection.StreamDvmConnection;
import com.torberex.gma.vm.server.EmbeddedFglServer;
import com.torberex.gma.vm.server.RemoteFglServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Service responsible of controlling the FglServer and it's connections
 *
 */
public final class ConnectivityService extends Service
{
	public static final String STARTUP_PARAMETERS = "STARTUP_PARAMETERS";

	/**
	 * The ENV_ prefix is used to cherry pick all parameters to adding them to
	 * the FGLRUN process as environment variables.
	 * Supported Parameters are :
	 * <ul><li>"ENV_*Name*" : "*Value*"</li></ul>
	 */
	public static final String ENV_PREFIX_PARAM = "ENV_";

	/**
	 * Supported connection type are :
	 * <ul><li>"EMBEDDED": Start program locally</li><li>"REMOTE:
	 * Start program remotely (Genero)</li></ul>
	 */
	public static final String CONNECTION_TYPE_PARAM = "CONNECTION_TYPE_PARAM";

	/**
	 * Path of the executable that needs to be launched.
	 */
	public static final String PATH_PARAM = "PATH";

	/**
	 * Parameters used when starting the executable. In the case of a standard
	 * Genero 4GL program it would look like :
	 * <ul><li>"program_name [arguments]"</li></ul>
	 */
	public static final String PARAMETERS_PARAM = "PARAMETERS";

	/**
	 * Starts the debug service.
	 * Supported parameters are <ul><li>"enable": Starts the debug service</li></ul>
	 */
	public static final String DEBUG_SERVICE_PARAM = "DEBUG_SERVICE";

	public static final String URL_PARAM = "URL";

	/**
	 * Flag to enable QA.
	 * Supported parameters are :
	 * <ul><li>"enable": QA is enabled</li></ul>
	 */
	public static final String IS_QA_PARAM = "IS_QA";

	public static final String PORT_PARAM = "PORT";

	public static final String TIMEOUT_PARAM = "TIMEOUT";

	/**
	 * Flag to enable Universal Runtime Frontends.
	 * Supported parameters are:
	 * <ul><li>"true": Universal is enabled</li></ul>
	 */
	public static final String IS_UR_PARAM = "IS_UR";

	public static final String UR_URL_PARAM = "UR_URL";

	/**
	 * Message to log at the beginning.
	 */
	public static final String MESSAGE_PARAM = "MESSAGE";

	/**
	 * Locale to use for the beginning, written as "language_COUNTRY".
	 */
	public static final String LOCALE_PARAM = "LOCALE";

	/**
	 * Singleton entry point
	 */
	private static ConnectivityService mInstance = null;

    /** Handler of the GMA custom cache. Needs to be removed with the context to close the disk cache */
    private FglResourcesCacheManager mFGLResourcesCacheManager;

	/** DVM connections that are trying to connect to the frontend */
	private final ArrayList<AbstractDvmConnection> mStartingDvmConnections = new ArrayList<AbstractDvmConnection>();

	/** Ongoing DVM connections */
	private final ArrayList<AbstractDvmConnection> mDvmConnections = new ArrayList<AbstractDvmConnection>();

	private EmbeddedFglServer mEmbeddedFglServer = null;

	/** If the remote server was started it will be reachable from this instance */
	private RemoteFglServer mRemoteFglServer = null;

	/** This handler is used to pop GeneroActivities */
	private Handler mHandler = new Handler();


	/** Describe if the QA is enabled */
	private boolean mQAEnabled = false;

	// region Service

	/**
	 * Used for local binding
	 */
	private IBinder mBinder = new LocalBinder();

	/**
	 * The default uncaught exception handler, kept so it can be restored
	 */
	private final Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;

	/** Binder used for remote control of the service */
	public final IFglRunService.Stub mFglrunBinder = new IFglRunService.Stub()
	{
		@Override
		public void registerCallback(final IFglRunServiceCallback callback) throws RemoteException
		{
			Log.v("public void registerCallback(callback='", callback, "')");
			// This Bundle becomes the cookie passed to remoteCallbackDied, which is how a dead
			// fglrun process is mapped back to its connection id.
			final Bundle bundle = new Bundle();
			bundle.putLong("CONNECTION_ID", callback.getConnectionId());
			mDiedableCallbacks.register(callback, bundle);
		}

		@Override
		public void unregisterCallback(final IFglRunServiceCallback callback)
		{
			Log.v("public void unregisterCallback(callback='", callback, "')");
			mDiedableCallbacks.unregister(callback);
		}
	};

	/** Represents the fglrun callbacks we give when we create a connection */
	private final FglRunCallbackListWithDiedCallback<IFglRunServiceCallback> mDiedableCallbacks;

	/**
	 * Installs the uncaught exception handler and the fglrun death callback
	 */
	public ConnectivityService()
	{
		Log.v("public ConnectivityService()");

		// Save the applications default uncaught exception handler
		mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

		// Define our own
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());

		final IFglRunCallbackDied<IFglRunServiceCallback> remoteCallbackDied = new IFglRunCallbackDied<IFglRunServiceCallback>()
		{
			@Override
			public void remoteCallbackDied(final IFglRunServiceCallback fglRunCallback, final Object cookie)
			{
				Log.v("public void remoteCallbackDied(fglRunCallback='", fglRunCallback, "', cookie='", cookie, "')");

				// -1 is the sentinel for "no id". It stays -1 only when the cookie is not a
				// Bundle, as registerCallback always stores a Bundle holding CONNECTION_ID.
				long connectionId = -1l;

				if (cookie instanceof Bundle)
				{
					connectionId = ((Bundle) cookie).getLong("CONNECTION_ID");
				}

				if (connectionId == -1)
				{
					Log.e("[MONITOR] FglRun process died but connection id is -1. Something went wrong with the IPC");
					return;
				}

				showVMLogsIfNecessary(connectionId);

				final Intent intent = new Intent("RECEIVER_NOTIFICATION");
				intent.putExtra("IS_RUNNING", false);
				sendBroadcast(intent);

				// The process died but we still reference the connection
				if (mEmbeddedFglServer != null)
				{
					// The server may already be null here, because autostart nulls it once the
					// first connection opens.
					mEmbeddedFglServer.processKilled(connectionId);
				}
			}
		};

		mDiedableCallbacks = new FglRunCallbackListWithDiedCallback<IFglRunServiceCallback>(
				remoteCallbackDied);
	}

	/**
	 * Puts back the default uncaught exception handler saved at construction
	 */
	public void restoreDefaultUncaughtExceptionHandler()
	{
		Log.v("public void restoreDefaultUncaughtExceptionHandler()");

		Thread.setDefaultUncaughtExceptionHandler(mDefaultUncaughtExceptionHandler);
	}

	// endregion

	// region Getters

	/**
	 * @return singleton instance of the connectivity service
	 */
	public static ConnectivityService getInstance()
	{
		return mInstance;
	}

	public FglResourcesCacheManager getFglResourcesCacheManager()
	{
		return mFGLResourcesCacheManager;
	}

	// endregion

	// region Service lifecycle

	@Override
	public final int onStartCommand(
			final Intent intent,
			final int flags,
			final int startId)
	{
		Log.v("public int onStartCommand(intent='", intent, "', flags='", flags, "', startId='", startId, "')");
		Log.w("onStartCommand ", intent != null ? intent : "(null), ", flags, ", ", startId);

		// Only one instance may run at a time

		if (mInstance != null)
		{
			Log.e("[MONITOR] Tried to start another connectivity service. Another one is already running");
			return Service.START_NOT_STICKY;
		}

		Log.d("[MONITOR] Starting connectivity service");

		// Create our singleton

		mInstance = this;

		// Starts the EmbeddedFglServer

		try
		{
			mEmbeddedFglServer = new EmbeddedFglServer(this);
		}
		catch (final IOException e)
		{
			Log.e("[MONITOR] Unable to initialize the local server socket", e);
			stopSelf();
			return Service.START_NOT_STICKY;
		}

		// If we are in DEBUG or we are in PROD && there is no autostart we can launch the RemoteFglServer

		try
		{
			// The remote server is opened only in DEBUG builds or when no autostart application is
			// deployed. The port defaults to 6400 unless the launcher's PORT extra overrides it.
			if (BuildConfig.DEBUG || !isAutoStart())
			{
				int port = RemoteFglServer.DEFAULT_PORT;

				// Try to find if a port is given in the startup parameters
				if (intent != null && intent.getBundleExtra(STARTUP_PARAMETERS) != null)
				{
					port = intent.getBundleExtra(STARTUP_PARAMETERS).getInt(PORT_PARAM, port);
				}

				startRemoteFglServer(port);
			}
		}
		catch (final IOException e)
		{
			Log.e("[MONITOR] Unable to start the server socket", e);
			stopSelf();
			return Service.START_NOT_STICKY;
		}

        Log.d("[CACHE] Created FGL cache manager");

        // Create the cache
        final File fglResourcesCache = new File(Path.getPrivateFglResourcesCachePath(this));

		final ResourcesDiskCache.ResourcesCacheParams fglResourcesDiskCacheParams = new ResourcesDiskCache.ResourcesCacheParams(fglResourcesCache);
        final ResourcesDiskCache resourcesDiskCache = new ResourcesDiskCache(fglResourcesDiskCacheParams);
		mFGLResourcesCacheManager = new FglResourcesCacheManager(resourcesDiskCache);

		final SharedPreferences preferences          = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor        = preferences.edit();
		// A deployment that names a valid UR runtime connection type only ever switches the UR
		// setting on. It never switches it off.
		final URRuntimeConnectionType type = getDeployURRuntimeConnectionType();

		//  If the deployment specifies the UR runtime connection type, we activate the setting

		if (type != null)
		{
			editor.putBoolean("settings_frontends_ur", true);
			editor.apply();
		}

		// In DEBUG, start the Debug Service if it isn't running yet

		if (DebugService.getInstance() == null)
		{
			if (BuildConfig.DEBUG)
			{
				startService(new Intent(this, DebugService.class));
			}
		}

		// If AutoStart then start the application

		if (isAutoStart())
		{
			final String path = Path.getPrivateAppsPath(this) + File.separatorChar + getDeployAutostartApplicationPath();
			// Autostart always launches an EMBEDDED connection with no parameters and no
			// environment, and the startup parameters are ignored.
			startApplication(AbstractDvmConnection.Type.EMBEDDED, path, null, null);
		}

		// Otherwise parse the startup parameters

		else
		{
			final Bundle params;

			if (intent != null)
			{
				params = intent.getBundleExtra(STARTUP_PARAMETERS) != null ? intent.getBundleExtra(STARTUP_PARAMETERS) : Bundle.EMPTY;
			}
			else
			{
				// A null intent, as on a restart, is treated as an empty parameter set.
				params = Bundle.EMPTY;
			}

			parseStartupParameters(params);
		}

		return Service.START_NOT_STICKY;
	}

	public void parseStartupParameters(final Bundle params)
	{
		Log.v("public void parseStartupParameters(params='", params, "')");

		boolean ok = true;

		// Startup parameters are only honoured when the test classes are present
		boolean isTest = true;

		try
		{
			// Startup parameters are honoured only when this test class can be loaded. Otherwise
			// only the MonitorActivity decision below applies.
			Class.forName("com.torberex.gma.tests.AbstractTest");
		}
		catch (final ClassNotFoundException e)
		{
			isTest = false;
		}

		if (isTest)
		{
			// Have we to show the debug service

			boolean showDebugService = false;
			final String debugService = params.getString(DEBUG_SERVICE_PARAM);

			if (debugService != null)
			{
				showDebugService = debugService.equals("enable");
			}

			// If the DebuggingService isn't running and we ask it to run, then we run it

			if (DebugService.getInstance() == null)
			{
				if (showDebugService)
				{
					startService(new Intent(this, DebugService.class));
				}
			}

			if (params.containsKey(MESSAGE_PARAM))
			{
				Log.d(params.getString(MESSAGE_PARAM));
			}

			// Patches the Locale

			if (params.containsKey(LOCALE_PARAM))
			{
				final String code = params.getString(LOCALE_PARAM);

				if (code != null)
				{
					final Resources resources           = getResources();
					final Configuration configuration   = resources.getConfiguration();
					final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
					// For example, "fr_FR" splits into {"fr", "FR"} and gives Locale("fr", "FR"),
					// while a code without "_" gives a language-only Locale.
					final String[] splittedLocale       = code.split("_");

					configuration.setLocale(splittedLocale.length > 1 ? new Locale(splittedLocale[0], splittedLocale[1]) : new Locale(splittedLocale[0]));
					resources.updateConfiguration(configuration, displayMetrics);
				}
			}

			final SharedPreferences preferences   = PreferenceManager.getDefaultSharedPreferences(this);
			final SharedPreferences.Editor editor = preferences.edit();

			// Have we to activate the QA mode

			if (params.containsKey(IS_QA_PARAM))
			{
				final String arg = params.getString(IS_QA_PARAM);

				if (arg != null)
				{
					if (arg.equals("enable"))
					{
						setQAEnabled(true);

						// Let the framework handle uncaught exceptions again
						restoreDefaultUncaughtExceptionHandler();
					}
				}

				// The preferences are cleared whenever the IS_QA key is present, whatever its
				// value. IS_UR is applied after this, so its setting survives the clear.
				Log.d("[MONITOR] Has qa is enabled, clear shared preferences");

				editor.clear();
				editor.apply();
			}

			if (params.containsKey(IS_UR_PARAM))
			{
				// Any value other than a case-insensitive "true", including a missing string,
				// gives false and switches UR off.
				final boolean active = Boolean.parseBoolean(params.getString(IS_UR_PARAM));

				editor.putBoolean("settings_frontends_ur", active);
				editor.apply();
			}

			// URL

			final String stringUrl = params.getString(URL_PARAM);

			// URL and PATH are exclusive. When a URL is given, PATH and its parameters are
			// ignored.
			if (stringUrl != null)
			{
				try
				{
					final URL url = new URL(stringUrl);

					final HttpDvmConnection.Builder builder = new HttpDvmConnection.Builder(this, url);
					builder.setOnConnectionStateChanged(new AbstractDvmConnection.OnConnectionStateChanged()
					{
						@Override
						public void onConnectionClosed(final AbstractDvmConnection abstractDvmConnection)
						{
							Log.v("public void onConnectionClosed(abstractDvmConnection='", abstractDvmConnection, "')");

							if (abstractDvmConnection.raisedExceptions())
							{
								NotificationsHelper.onException((HttpDvmConnection) abstractDvmConnection);
							}
						}
					}).start();

					// Once an application is started, the MonitorActivity is shown only in QA
					// mode. If the URL is malformed, ok stays true and the monitor is shown.
					ok = mQAEnabled;
				}
				catch (final MalformedURLException e)
				{
					Log.e(e);
				}
			}

			// PATH

			else
			{
				final String path = params.getString(PATH_PARAM);

				if (path != null)
				{
					String parametersString = params.getString(PARAMETERS_PARAM);

					ArrayList<String> parameters = null;
					if (parametersString != null)
					{
						// Trimming first avoids an empty first argument. For example, "  prog  a b
						// " gives ["prog", "a", "b"].
						parameters = new ArrayList<String>(Arrays.asList(parametersString.trim().split("\\s+")));
					}

					Map<String, String> environmentVariables = null;
					for (final String key : params.keySet())
					{
						if (key.startsWith(ENV_PREFIX_PARAM))
						{
							if (environmentVariables == null)
							{
								environmentVariables = new HashMap<String, String>();
							}

							// The prefix is stripped, so "ENV_FOO"="1" becomes FOO=1. The map
							// stays null when no key carries the prefix.
							environmentVariables.put(key.substring(ENV_PREFIX_PARAM.length()), params.getString(key));
						}
					}

					AbstractDvmConnection.Type connectionType = AbstractDvmConnection.Type.EMBEDDED;

					final String connectionTypeParam = params.getString(CONNECTION_TYPE_PARAM);

					if (connectionTypeParam != null)
					{
						// The value must exactly match an enum constant name such as "EMBEDDED" or
						// "REMOTE". Any other value makes valueOf throw IllegalArgumentException.
						connectionType = AbstractDvmConnection.Type.valueOf(connectionTypeParam);
					}

					startApplication(connectionType, path, parameters, environmentVariables);

					ok = mQAEnabled;
				}
			}
		}

		// If an application was started and QA is not enabled, showing the MonitorActivity is useless

		if (ok)
		{
			final Intent clientIntent = new Intent(this, MonitorActivity.class);
			clientIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(clientIntent);
		}
	}

	public void startRemoteFglServer() throws IOException
	{
		Log.v("public void startRemoteFglServer()");
		mRemoteFglServer = new RemoteFglServer(this);
	}

	public void startRemoteFglServer(final int port) throws IOException
	{
		Log.v("public void startRemoteFglServer(port='", port, "')");
		mRemoteFglServer = new RemoteFglServer(this, port);
	}

	public boolean isAutoStart()
	{
		// Autostart is on exactly when the deployed path resource is not empty.
		return !getDeployAutostartApplicationPath().isEmpty();
	}

	private String getDeployAutostartApplicationPath()
	{
		return getResources().getString(R.string.deploy_autostart_application_path);
	}

	private URRuntimeConnectionType getDeployURRuntimeConnectionType()
	{
		final String urRuntimeType = getResources().getString(R.string.deploy_ur_runtime_connection_type);
		if (!urRuntimeType.isEmpty())
		{
			try
			{
				// Upper-casing with Locale.US keeps the enum lookup independent of the device
				// language. An empty or unknown value gives null.
				return URRuntimeConnectionType.valueOf(urRuntimeType.toUpperCase(Locale.US));
			}
			catch (final IllegalArgumentException ignore)
			{
			}
		}
		return null;
	}

	public long startApplication(
			final AbstractDvmConnection.Type connectionType,
			final String executablePath,
			final ArrayList<String> parameters,
			final Map<String, String> environmentVariables)
	{
		Log.v("public long startApplication(executablePath='", executablePath, "', parameters='", parameters, "', environmentVariables='", environmentVariables, "')");

		try
		{
			if (connectionType == AbstractDvmConnection.Type.REMOTE)
			{
				Log.d("[MONITOR] Starting application with the embedded VM as REMOTE");

				// REMOTE needs the remote server, which onStartCommand opens only in DEBUG builds
				// or without autostart.
				return mRemoteFglServer.startApplication(executablePath, parameters, environmentVariables);
			}

			Log.d("[MONITOR] Starting application with the embedded VM as EMBEDDED");

			return mEmbeddedFglServer.startApplication(executablePath, parameters, environmentVariables);
		}
		catch (final FileNotFoundException e)
		{
			Log.e("[MONITOR] Application not found: ", new File(executablePath).getPath(), e);
		}
		catch (final IllegalArgumentException e)
		{
			Log.e("[MONITOR] File '", new File(executablePath).getPath(), "' isn't a valid Genero executable", e);
		}
		catch (final IOException e)
		{
			Log.e("[MONITOR] Unable to read the XCF file: ", new File(executablePath).getPath(),  e);
		}

		// -1 tells the caller that nothing was started. Each failure above is logged, not thrown.
		return -1L;
	}

	// endregion

	// region Service interface

	@Override
	public final IBinder onBind(final Intent intent)
	{
		Log.v("public IBinder onBind(intent='", intent, "')");
		Log.i("onBind ", intent == null ? "(null)" : intent);

		if (intent != null)
		{
			if (intent.hasExtra("TYPE"))
			{
				// Only an intent whose TYPE extra is "FGLRUN" gets the remote callback binder.
				// Every other bind gets the local binder.
				if (intent.getStringExtra("TYPE").equals("FGLRUN"))
				{
					return mFglrunBinder;
				}
			}
		}

		if (mInstance == null)
		{
			// Binding before any start still starts the service, so that onStartCommand sets up
			// the singleton and the servers.
			startService(intent);
		}

		return mBinder;
	}

	@Override
	public final void onDestroy()
	{
		Log.v("public void onDestroy()");
		Log.i("Stops the connectivity service");

		// Connections are closed before their servers stop, and the singleton is cleared last.
		// Until that point, getInstance still returns this service during teardown.
		closeDvmConnections();

		// Stop the DVM server if started by ConnectivityService

		if (mEmbeddedFglServer != null)
		{
			mEmbeddedFglServer.stop();
		}

		// Stop the remote FglServer

		if (mRemoteFglServer != null)
		{
			mRemoteFglServer.stop();
		}

		// Close cache

		if (mFGLResourcesCacheManager != null)
		{
			mFGLResourcesCacheManager.close();
		}

		// Unref our singleton

		mInstance = null;

		super.onDestroy();
	}

	public void closeDvmConnections()
	{
		Log.v("public void closeDvmConnections()");
		// The cast selects the Class overload, and null there means every connection is closed.
		closeDvmConnections((Class)null);
	}

	public void closeDvmConnections(final Class clazz)
	{
		Log.v("public void closeDvmConnections()");

		// The close calls run while the list is locked. Each close removes its connection from
		// mDvmConnections (re-entering this lock on the same thread), so a copy is iterated.
		synchronized (mDvmConnections)
		{
			// Close all DVM connections

			for (final AbstractDvmConnection dvmConnection : new ArrayList<AbstractDvmConnection>(mDvmConnections))
			{
				if (clazz == null || clazz.isInstance(dvmConnection))
				{
					dvmConnection.close();
				}
			}
		}
	}

	public void onStartingDvmConnection(final AbstractDvmConnection dvmConnection)
	{
		Log.v("public void onStartingDvmConnection(dvmConnection='", dvmConnection, "')");

		Log.d("[MONITOR] On starting dvm connection ", dvmConnection.getClass().getSimpleName());

		synchronized (mStartingDvmConnections)
		{
			mStartingDvmConnections.add(dvmConnection);
		}
	}

	public void onNewDvmConnection(final AbstractDvmConnection dvmConnection)
	{
		Log.v("public void onNewDvmConnection(dvmConnection='", dvmConnection, "')");

		Log.d("[MONITOR] On new dvm connection ", dvmConnection.getClass().getSimpleName());

		// Add new connection to the list

		synchronized (mDvmConnections)
		{
			mDvmConnections.add(dvmConnection);
		}

		// Remove from starting

		synchronized (mStartingDvmConnections)
		{
			mStartingDvmConnections.remove(dvmConnection);
		}

		// Find and delete application cache folders for connections that no longer exists

		final File connectionsDir = new File(Path.getPrivateCacheConnectionsPath(this));

		// Each numeric directory name is a connection id. A folder whose id matches no ongoing
		// connection is deleted, and non-numeric names are left alone.
		final String[] connectionDirs = connectionsDir.list();
		for (final String connectionDir : connectionDirs != null ? connectionDirs : new String[0])
		{
			try
			{
				final long connectionId = Long.parseLong(connectionDir);

				if (getDvmConnection(connectionId) == null)
				{
					Path.deleteApplicationCacheFolders(this, connectionId);
				}
			}
			catch (final NumberFormatException ignored)
			{
				// Not a connection id directory
			}
		}

		// Display GeneroActivity

		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// With autostart, the embedded server is stopped after its first connection. It is
				// also nulled so that onDestroy and the death callback skip it.
				if (isAutoStart())
				{
					//Close the Embedded server to allow other connections
					if(mEmbeddedFglServer != null) {
						mEmbeddedFglServer.stop();
						mEmbeddedFglServer = null;
					}
				}
				final Context context;

				Class clientActivityClass;

				switch (dvmConnection.getRendering().getType()) {
					case UNIVERSAL:
						clientActivityClass = GeneroURActivity.class;
						break;
					default:
						clientActivityClass = GeneroNativeActivity.class;
						break;
				}

				Intent intent;
				// A child connection's activity is started from its parent's activity, so it stays
				// in the same task. A root connection starts from the service context, which
				// requires FLAG_ACTIVITY_NEW_TASK.
				if (dvmConnection.getParentDvmConnection() != null)
				{
					// Child connections are started from the parent's activity

					final AbstractDvmConnection parentDvmConnection = dvmConnection.getParentDvmConnection();

					context = parentDvmConnection.getActivity();
					intent = new Intent(context, clientActivityClass);
				}
				else
				{
					context = ConnectivityService.this;
					intent = new Intent(ConnectivityService.this, clientActivityClass);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}

				// The activity looks up its connection by this id through getDvmConnection.
				intent.putExtra("dvmConnectionId", dvmConnection.getId());
				context.startActivity(intent);
			}
		});
	}

	public void onDvmConnectionClosed(final AbstractDvmConnection dvmConnection)
	{
		Log.v("public void onClosed(dvmConnection='", dvmConnection, "')");
		Log.d("[MONITOR] On dvm connection closed ", dvmConnection.getClass().getSimpleName());

		if (mFGLResourcesCacheManager != null)
		{
			if (dvmConnection instanceof StreamDvmConnection)
			{
				final StreamDvmConnection streamDvmConnection = (StreamDvmConnection)dvmConnection;
				final SparseArray<FileTransfer> fileTransferSparseArray = streamDvmConnection.getFileTransfers();

				// Here we need to iterate backward as we will remove entry
				for (int index = fileTransferSparseArray.size() - 1; index >= 0; --index)
				{
					final int key = fileTransferSparseArray.keyAt(index);

					final FileTransfer fileTransfer = fileTransferSparseArray.get(key);

					// Only transfers in the NOT_AVAILABLE state are ended and discarded. Their
					// listeners are notified before the entry is dropped.
					if (fileTransfer != null && fileTransfer.getStatus() == FileTransfer.Status.NOT_AVAILABLE)
					{
						fileTransfer.notifyTransferEndedListener();
						streamDvmConnection.discardFileTransfer(fileTransfer.getId());
					}
				}
			}
		}

		synchronized (mDvmConnections)
		{
			mDvmConnections.remove(dvmConnection);
		}

		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// With autostart, closing an embedded connection stops the whole service. Closing
				// any other connection type leaves it running.
				if (isAutoStart() && dvmConnection instanceof EmbeddedDvmConnection)
				{
					Log.d("[MONITOR] Deployed app disconnected, closing");
					stopSelf();
				}
			}
		});
	}

	public AbstractDvmConnection getStartingDvmConnection(final long id)
	{
		synchronized (mStartingDvmConnections)
		{
			for (final AbstractDvmConnection connection : mStartingDvmConnections)
			{
				if (connection.getId() == id)
				{
					return connection;
				}
			}

			return null;
		}
	}

	public AbstractDvmConnection getDvmConnection(final long id)
	{
		synchronized (mDvmConnections)
		{
			for (final AbstractDvmConnection connection : mDvmConnections)
			{
				if (connection.getId() == id)
				{
					return connection;
				}
			}

			return null;
		}
	}

	public int getConnectionCount()
	{
		synchronized (mDvmConnections)
		{
			return mDvmConnections.size();
		}
	}

	public RemoteFglServer getRemoteFglServer()
	{
		return mRemoteFglServer;
	}

	public List<AbstractDvmConnection> getDvmConnections()
	{
		synchronized (mDvmConnections)
		{
			// This returns the live list, and the lock is released on return. A caller must
			// synchronize on the list while iterating over it.
			return mDvmConnections;
		}
	}

	public Handler getHandler()
	{
		return mHandler;
	}

	public void setQAEnabled(final boolean qaEnabled)
	{
		Log.v("public void setQAEnabled(qaEnabled='", qaEnabled, "')");
		mQAEnabled = qaEnabled;
	}

	public boolean isQAEnabled()
	{
		return mQAEnabled;
	}

	// endregion

	public void showVMLogsIfNecessary(final long id)
	{
		Log.v("public void showVMLogsIfNecessary(id='", id, "')");

		final String fglPath = Path.getPrivateAppVMLogsCachePath(this, id);

		// Read stderr.log

		final File stdErrFile = new File(fglPath, "stderr.log");

		final String messageFgl = FileHelper.readFile(stdErrFile);

		// Show the file only if the error file exists, is not empty and holds no warning

		if (stdErrFile.exists() && !messageFgl.contains("WARNING") && stdErrFile.length() != 0)
		{
			final Intent fglLogIntent = new Intent(this, FglLogPopupActivity.class);
			fglLogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			fglLogIntent.putExtra("STDERR_MESSAGE", messageFgl);

			startActivity(fglLogIntent);
		}
	}

	public class LocalBinder extends Binder
	{
		public ConnectivityService getService()
		{
			return ConnectivityService.this;
		}
	}

	// region Service lifecycle debug

	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		Log.w("onConfigurationChanged ", (newConfig == null ? "(null)" : newConfig));
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate()
	{
		Log.v("public void onCreate()");
		Log.w("onCreate");
		super.onCreate();
	}

	@Override
	public void onLowMemory()
	{
		Log.v("public void onLowMemory()");
		Log.w("onLowMemory");
		super.onLowMemory();
	}

	@Override
	public void onRebind(final Intent intent)
	{
		Log.v("public void onRebind(intent='", intent, "')");
		Log.w("onRebind ", (intent == null ? "(null)" : intent));
		super.onRebind(intent);
	}

	@Override
	public void onTaskRemoved(final Intent rootIntent)
	{
		Log.v("public void onTaskRemoved(rootIntent='", rootIntent, "')");
		Log.w("onTaskRemoved ", (rootIntent == null ? "(null)" : rootIntent));
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onTrimMemory(final int level) {
		Log.v("public void onTrimMemory(level='", level, "')");
		Log.w("onTrimMemory ", level);
		super.onTrimMemory(level);
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		Log.v("public boolean onUnbind(intent='", intent, "')");
		Log.w("onUnbind ", (intent == null ? "(null)" : intent));
		return super.onUnbind(intent);
	}

    private static class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
    {
        private static final Object mLock = new Object();

        @Override
        public void uncaughtException(final Thread thread, final Throwable ex)
        {
            Log.v("public void uncaughtException(thread='", thread, "', ex='", ex, "')");
			ex.printStackTrace();

            // The handling starts activities and closes connections, so it must run on the main
            // thread. An exception thrown on the main thread is handled in place, and one from any
            // other thread is posted to the main looper.
            if (Looper.getMainLooper().getThread() == Thread.currentThread())
            {
                treatUncaughtException(ex);
            }
			else
            {
                final Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable()
                {
                    @Override
					public void run()
                    {
                        treatUncaughtException(ex);
                    }
                });
            }
        }

        private void treatUncaughtException(final Throwable ex)
        {
            Log.v("private void treatUncaughtException(ex='", ex, "')");

            String message;

            // default unhandled error message popup

            final StringBuilder sb = new StringBuilder();
            sb.append(ex.toString()).append("\n\n");
            sb.append("Cause: ").append(ex.getCause()).append("\n");

            // The stack frames are appended one per line after the exception and its cause, and
            // the same text is logged and becomes the popup title.
            for (int i = 0; i < ex.getStackTrace().length; i++)
            {
                sb.append("\n");
                sb.append(ex.getStackTrace()[i].toString());
            }

            Log.e("[MONITOR] ################ ERROR START ################");
            Log.e(sb.toString());
            Log.e("[MONITOR] ################ ERROR END ################");
            message = sb.toString();

            final ConnectivityService service = ConnectivityService.getInstance();

            if (service != null)
            {
                // Close all dvm connections and show error popup

                service.closeDvmConnections();

                // Release builds show no popup and exit straight away.
                if (BuildConfig.DEBUG)
                {
                    final Intent exceptionPopup = new Intent(service, UncaughtExceptionPopupActivity.class);
                    exceptionPopup.putExtra("TITLE", message);
                    exceptionPopup.putExtra("DEBUG_SERVICE_ENABLED", DebugService.isRunning());
                    exceptionPopup.putExtra("PROCESS_ID", android.os.Process.myPid());
                    exceptionPopup.putExtra("QA_ENABLED", service.isQAEnabled());
                    exceptionPopup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    service.startActivity(exceptionPopup);

                    try
                    {
                        synchronized(mLock)
                        {
                            // Holds this thread until the lock is notified or the wait is
                            // interrupted, so the System.exit below does not end the process while
                            // the debug popup is on screen.
                            mLock.wait();
                        }
                    }
                    catch (final InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            // kill the process
            System.exit(2);
        }
    }

	// endregion
}
