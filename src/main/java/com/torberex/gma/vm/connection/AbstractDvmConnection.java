package com.torberex.gma.vm.connection;

import android.os.Handler;
import android.preference.PreferenceManager;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.ssl.AllowedCertificate;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.DebugHelper;
import com.torberex.gma.monitor.ConnectivityService;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A connection to one runtime (DVM). It registers itself with the ConnectivityService as starting
 * when created, and it is the one place that reports its closing to the service and to the
 * OnConnectionStateChanged listener. The runtime's meta line gives its rendering, process id and
 * version.
 */
public abstract class AbstractDvmConnection {

	public enum Type {
		EMBEDDED,
		REMOTE,
		HTTP,
		LOG_PLAYER
	}

	public interface OnConnectionStateChanged {
		void onConnectionClosed(AbstractDvmConnection abstractDvmConnection);
	}

	/**
	 * Creates one kind of connection (see the subclasses' builders) and starts it.
	 */
	public abstract static class Builder {
		public abstract AbstractDvmConnection getDvmConnection();

		public abstract void start();

		public Builder setOnConnectionStateChanged(OnConnectionStateChanged onConnectionStateChanged) {
			Log.v("public Builder setOnConnectionStateChanged(onConnectionStateChanged='", onConnectionStateChanged, "')");
			getDvmConnection().setOnConnectionStateChanged(onConnectionStateChanged);
			return this;
		}

		public Builder setParentDvmConnection(AbstractDvmConnection parentDvmConnection) {
			Log.v("public Builder setParentDvmConnection(parentDvmConnection='", parentDvmConnection, "')");
			getDvmConnection().setParentDvmConnection(parentDvmConnection);
			return this;
		}
	}

	/**
	 * Identifies this front-end kind in the client meta.
	 */
	public static final String FRONT_END_ID2 = "4f1c2b7e-0a3d-4e59-9b61-7c2d8e5a1f30";

	private static final String ENCODING = "UTF-8";

	// One "{name "value"}" attribute of a meta line; the value may hold backslash escapes.
	private static final Pattern META_ATTRIBUTE = Pattern.compile("\\{(\\w+)\\s+\"((?:[^\"\\\\]|\\\\.)*)\"\\}");

	private final ConnectivityService mConnectivityService;
	private final long mId;
	private AbstractClientActivity mActivity;
	private AbstractDvmConnection mParentDvmConnection;
	private OnConnectionStateChanged mOnConnectionStateChanged;
	private ArrayList<AllowedCertificate> mAllowedCertificates = new ArrayList<AllowedCertificate>();
	private final List<Exception> mRaisedExceptions = new ArrayList<Exception>();

	private String mVMMeta;
	private final Map<String, String> mVMMetaAttributes = new HashMap<String, String>();
	private Rendering mRendering = new Rendering(Rendering.Type.UNDEFINED);

	private volatile boolean mIsClosed = false;
	private boolean mHasNotifiedClosed = false;

	protected AbstractDvmConnection(ConnectivityService connectivityService, long id) {
		Log.v("protected AbstractDvmConnection(connectivityService='", connectivityService, "', id='", id, "')");
		mConnectivityService = connectivityService;
		mId = id;
		connectivityService.onStartingDvmConnection(this);
	}

	public static String getEncoding() {
		return ENCODING;
	}

	public ConnectivityService getConnectivityService() {
		return mConnectivityService;
	}

	public long getId() {
		return mId;
	}

	public Type getType() {
		if (this instanceof EmbeddedDvmConnection) {
			return Type.EMBEDDED;
		}
		if (this instanceof RemoteDvmConnection) {
			return Type.REMOTE;
		}
		if (this instanceof HttpDvmConnection) {
			return Type.HTTP;
		}
		return Type.LOG_PLAYER;
	}

	public AbstractClientActivity getActivity() {
		return mActivity;
	}

	public void setActivity(AbstractClientActivity activity) {
		Log.v("public void setActivity(activity='", activity, "')");
		mActivity = activity;
	}

	public AbstractDvmConnection getParentDvmConnection() {
		return mParentDvmConnection;
	}

	public void setParentDvmConnection(AbstractDvmConnection parentDvmConnection) {
		Log.v("public void setParentDvmConnection(parentDvmConnection='", parentDvmConnection, "')");
		mParentDvmConnection = parentDvmConnection;
	}

	public OnConnectionStateChanged getConnectionStateChanged() {
		return mOnConnectionStateChanged;
	}

	public void setOnConnectionStateChanged(OnConnectionStateChanged onConnectionStateChanged) {
		Log.v("public void setOnConnectionStateChanged(onConnectionStateChanged='", onConnectionStateChanged, "')");
		mOnConnectionStateChanged = onConnectionStateChanged;
	}

	/**
	 * The certificates the user allowed for this session. A child connection shares its parent's list.
	 */
	public ArrayList<AllowedCertificate> getAllowedCertificates() {
		return mAllowedCertificates;
	}

	public void setAllowedCertificates(ArrayList<AllowedCertificate> allowedCertificates) {
		Log.v("public void setAllowedCertificates(allowedCertificates='", allowedCertificates, "')");
		mAllowedCertificates = allowedCertificates;
	}

	// region Raised exceptions

	public void addRaisedException(Exception exception) {
		Log.v("public void addRaisedException(exception='", exception, "')");
		synchronized (mRaisedExceptions) {
			mRaisedExceptions.add(exception);
		}
	}

	public boolean raisedExceptions() {
		synchronized (mRaisedExceptions) {
			return !mRaisedExceptions.isEmpty();
		}
	}

	public List<Exception> getRaisedExceptions() {
		synchronized (mRaisedExceptions) {
			return new ArrayList<Exception>(mRaisedExceptions);
		}
	}

	/**
	 * The exception's message, or its class name when it has none.
	 */
	public String formatException(Exception exception) {
		String message = exception.getLocalizedMessage();
		return message != null && !message.isEmpty() ? message : exception.getClass().getSimpleName();
	}

	/**
	 * One line per raised exception.
	 */
	public String getFormattedRaisedExceptions() {
		StringBuilder sb = new StringBuilder();
		for (Exception exception : getRaisedExceptions()) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(formatException(exception));
		}
		return sb.toString();
	}

	// endregion

	// region VM meta

	/**
	 * Reads the runtime's meta line, e.g.
	 * meta Connection{{encoding "UTF-8"}{runtimeVersion "3.20.05"}{procId "host:42"}{rendering "universal"}}.
	 * A line without a rendering attribute means native rendering. Universal rendering is used only
	 * when the UR front-ends setting is on.
	 */
	public void parseVMMeta(String meta) {
		Log.v("public void parseVMMeta(meta='", meta, "')");
		mVMMeta = meta;
		mVMMetaAttributes.clear();
		Matcher matcher = META_ATTRIBUTE.matcher(meta);
		while (matcher.find()) {
			mVMMetaAttributes.put(matcher.group(1), matcher.group(2).replaceAll("\\\\(.)", "$1"));
		}

		String rendering = mVMMetaAttributes.get("rendering");
		Rendering parsedRendering = rendering == null ? new Rendering(Rendering.Type.NATIVE) : Rendering.parse(rendering);
		if (parsedRendering.getType() == Rendering.Type.UNIVERSAL && !PreferenceManager.getDefaultSharedPreferences(mConnectivityService).getBoolean("settings_frontends_ur", false)) {
			Log.d("[VM][CONNECTION] Universal rendering asked but UR front-ends are disabled: native rendering");
			parsedRendering = new Rendering(Rendering.Type.NATIVE);
		}
		mRendering = parsedRendering;
		if (parsedRendering.getType() == Rendering.Type.UNIVERSAL) {
			Path.createURCacheFolders(mConnectivityService, mId);
		} else {
			Path.createApplicationCacheFolders(mConnectivityService, mId);
		}
	}

	/**
	 * The meta line as the runtime sent it, or null before it came.
	 */
	public String getVMMeta() {
		return mVMMeta;
	}

	public Rendering getRendering() {
		return mRendering;
	}

	public String getProcId() {
		return mVMMetaAttributes.get("procId");
	}

	/**
	 * The runtime version as major.minor, e.g. 3.2 for "3.20.05"; 0 when unknown.
	 */
	public double getRuntimeNumericVersion() {
		String version = mVMMetaAttributes.get("runtimeVersion");
		if (version != null) {
			Matcher matcher = Pattern.compile("^\\s*(\\d+)(?:\\.(\\d+))?").matcher(version);
			if (matcher.find()) {
				return Double.parseDouble(matcher.group(1) + "." + (matcher.group(2) != null ? matcher.group(2) : "0"));
			}
		}
		return 0;
	}

	// endregion

	// region Client meta helpers

	/**
	 * Extra client meta attributes as "{name "value"}" groups; "" for none.
	 */
	protected String formatClientMetaAttributes(HashMap<String, Object> extraOptions) {
		StringBuilder sb = new StringBuilder();
		if (extraOptions != null) {
			for (Map.Entry<String, Object> entry : extraOptions.entrySet()) {
				String value = String.valueOf(entry.getValue()).replace("\\", "\\\\").replace("\"", "\\\"");
				sb.append('{').append(entry.getKey()).append(" \"").append(value).append("\"}");
			}
		}
		return sb.toString();
	}

	/**
	 * The app-id of the client info: the runtime's process id, or this connection's id before the
	 * runtime gave one.
	 */
	protected String buildApplicationIdString(String procId) {
		return procId != null && !procId.isEmpty() ? procId : String.valueOf(mId);
	}

	/**
	 * The MAC address of the interface holding the address, as "aa:bb:cc:dd:ee:ff", or "" when unknown.
	 */
	protected String buildHardwareAddressString(InetAddress address) {
		StringBuilder sb = new StringBuilder();
		try {
			NetworkInterface networkInterface = NetworkInterface.getByInetAddress(address);
			byte[] hardwareAddress = networkInterface != null ? networkInterface.getHardwareAddress() : null;
			if (hardwareAddress != null) {
				for (byte b : hardwareAddress) {
					if (sb.length() > 0) {
						sb.append(':');
					}
					sb.append(String.format("%02x", b));
				}
			}
		} catch (Exception e) {
			Log.w(e);
		}
		return sb.toString();
	}

	protected void printPackageInformations() {
		for (String information : DebugHelper.getPackageInformations(mConnectivityService)) {
			Log.d("[VM][CONNECTION] ", information);
		}
	}

	// endregion

	// region Closing

	public boolean isClosed() {
		return mIsClosed;
	}

	protected void setIsClosed(boolean isClosed) {
		Log.v("protected void setIsClosed(isClosed='", isClosed, "')");
		mIsClosed = isClosed;
	}

	/**
	 * Closes the connection on the client's request. Subclasses tell the runtime first; a stream
	 * connection then closes when the runtime, told by its CLOSE chunk, ends the stream.
	 */
	public void closeConnection() {
		Log.v("public void closeConnection()");
		if (!(this instanceof StreamDvmConnection)) {
			close();
		}
	}

	/**
	 * Closes the connection at once, e.g. after an error.
	 */
	public void close() {
		Log.v("public void close()");
		onClosed();
	}

	/**
	 * Marks the connection closed, then tells the service and the listener, once.
	 */
	public void onClosed() {
		Log.v("public void onClosed()");
		mIsClosed = true;
		synchronized (this) {
			if (mHasNotifiedClosed) {
				return;
			}
			mHasNotifiedClosed = true;
		}
		mConnectivityService.onDvmConnectionClosed(this);
		if (mOnConnectionStateChanged != null) {
			mOnConnectionStateChanged.onConnectionClosed(this);
		}
	}

	// endregion

	// region Implemented by each kind of connection

	public abstract String buildClientMetaString(HashMap<String, Object> extraOptions);

	public abstract void writeClientMeta(HashMap<String, Object> extraOptions);

	public abstract void writeMetaFileTransfer();

	public abstract void writeAui(String aui, boolean isUserActivity);

	public abstract void setHandler(Handler handler);

	public abstract void interrupt();

	public abstract boolean isIdle();

	public abstract void onAfterConnectionOrders();

	public abstract void onRuntimeStatusChanged(AbstractNode.RuntimeStatus runtimeStatus);

	public abstract List<String> getFileSearchPath();

	public abstract List<String> getWebComponentUris();

	public abstract String getApplicationURBaseUri();

	public abstract String getRenderingBaseUri();

	// endregion
}
