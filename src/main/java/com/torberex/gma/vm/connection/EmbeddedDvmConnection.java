/*
 * Runs the embedded VM connection over buffered streams it is given and answers the client-side
 * queries about file locations and client metadata. The Builder creates the connection as soon as
 * it is built, and its start launches it; any failure is recorded on the connection, which is then
 * closed. The search path is the application directory followed by the FGLIMAGEPATH entries, and
 * web component URIs are derived from it. A DebugConnection may attach itself so that closing this
 * connection also stops the debug relay.
 */
package com.torberex.gma.vm.connection;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.NetHelper;
import com.torberex.gma.vm.server.EmbeddedFglServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class EmbeddedDvmConnection extends StreamDvmConnection {

	private DebugConnection mDebugConnection;
	/**
	 * Order matters: the application directory comes first, then the FGLIMAGEPATH entries in the
	 * order they appear.
	 */
	private ArrayList<String> mFileSearchPath = new ArrayList<String>();

	public static class Builder extends AbstractDvmConnection.Builder {

		private final BufferedInputStream mBufferedInputStream;
		private final BufferedOutputStream mBufferedOutputStream;
		private final EmbeddedDvmConnection mEmbeddedDvmConnection;

		public Builder(final EmbeddedFglServer server, 
						final BufferedInputStream bufferedInputStream,
						final BufferedOutputStream bufferedOutputStream) 
							throws IOException {
	          Log.v("public Builder(" +
	                  "server='", server, ", " +
	                  "bufferedInputStream='", bufferedInputStream, "', " +
	                  "bufferedOutputStream='", bufferedOutputStream, "')");
			mEmbeddedDvmConnection = new EmbeddedDvmConnection(server);
			mBufferedInputStream = bufferedInputStream;
			mBufferedOutputStream = bufferedOutputStream;
		}

		@Override
		public EmbeddedDvmConnection getDvmConnection() {
			return mEmbeddedDvmConnection;
		}

		/**
		 * Exceptions do not reach the caller; they are stored through addRaisedException and the
		 * connection is closed.
		 */
		@Override
		public void start() {
	          Log.v("public void start()");
			try {
				mEmbeddedDvmConnection.start(mBufferedInputStream, mBufferedOutputStream);
			}
			catch (final Exception e) {
				mEmbeddedDvmConnection.addRaisedException(e);
				mEmbeddedDvmConnection.close();
			}
			
		}
	}
	
	private EmbeddedDvmConnection(final EmbeddedFglServer server) 
					throws IllegalCharsetNameException, UnsupportedCharsetException {
        super(server);
        Log.v("public EmbeddedDvmConnection(" +
                "server='", server, "')");
        
		// add application location
		mFileSearchPath.add(server.getApplicationSettings().getApplicationDirectory());
		
		// add FGLIMAGEPATH
		final String fglImagePath = server.getApplicationSettings()
				.getEnvironmentVariables().get("FGLIMAGEPATH"); 
		if (fglImagePath != null) {
			// Split on ':', so "img:/data/icons" adds "img" and "/data/icons". Adjacent colons add
			// an empty entry, while trailing empty entries are dropped by split.
			mFileSearchPath.addAll(Arrays.asList(fglImagePath.split(":")));
		}
	}

	@Override
	public void onClosed() {
	    Log.v("public void onClosed()");
		if (mDebugConnection != null) {
			// Stopped before the superclass close so the debug relay ends along with this
			// connection.
			mDebugConnection.stop();
			mDebugConnection = null;
		}

		super.onClosed();
	}

	@Override
	public final String buildClientMetaString(final HashMap<String, Object> extraOptions) {
	    Log.v("public String buildClientMetaString(" +
                "extraOptions='" + extraOptions + "')");

		final String hostName = NetHelper.getHostName();
		// One more than the count the connectivity service reports.
		final int connections = getConnectivityService().getConnectionCount() + 1;
        // Builds one brace-grouped line with quoted values. hostName and the extra options are
        // inserted as given, and the attributes from formatClientMetaAttributes sit just before
        // the closing brace and newline.
        return  "meta Client{" + 
    			"{name \"GMA\"}" +
    			'{'+ 
    			"encoding \"" + getEncoding() + "\"}" +
                "{version \"4.01.02\"}" + 
                "{host \"" + hostName + "\"}" + 
                "{connections \"" + connections + "\"}" +
                "{frontEndID2 \"{" + FRONT_END_ID2 + "}\"}" +
				"{encapsulation \"1\"}" +
		        "{filetransfer \"1\"}" +
		        "{clientInfo \"host-name=" + hostName + "^" +
		                      "user-name=android^" +
		                      "app-id=" + buildApplicationIdString(getProcId()) + "^" + 
		                      "cx-mode=direct\"}" +
		                      formatClientMetaAttributes(extraOptions) +
		                      "}\n";
	}

	@Override
	public List<String> getFileSearchPath() {
		// Returns the live list, not a copy.
		return mFileSearchPath;
	}

	@Override
	public List<String> getWebComponentUris() {
		final ArrayList<String> webComponentUris = new ArrayList<String>();
		
		// add private fgl directory
        webComponentUris.add("file://" + Path.getPrivateFglDirPath(getConnectivityService()));

		// add file search paths
		for (final String path : mFileSearchPath) {
			webComponentUris.add("file://" + path);
		}
		
		return webComponentUris;
	}

	/**
	 * DebugConnection calls this with itself when it starts relaying and with null when it stops.
	 */
	void setDebugConnection(final DebugConnection debugConnection) {
        Log.v("public void setDebugConnection(" +
                "debugConnection='", debugConnection, "')");
		mDebugConnection = debugConnection;
	}

    @Override
    public String getApplicationURBaseUri() {
        return "file://" + Path.getPrivateFglURPath(getActivity());
    }

    @Override
    public String getRenderingBaseUri() {
        return getApplicationURBaseUri();
    }

	/**
	 * Status changes are only logged; nothing else reacts to them here.
	 */
	@Override
	public void onRuntimeStatusChanged(final AbstractNode.RuntimeStatus runtimeStatus) {
        Log.v("public void onRuntimeStatusChanged(" +
                "runtimeStatus='", runtimeStatus, "')");
	}
}
