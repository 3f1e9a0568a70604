/*
 * Opens a direct socket link to a remote VM on top of the stream-based reader and writer. Only its
 * nested Builder can create it: the Builder wraps the accepted socket and its buffered streams,
 * hands the connection out, and starts the stream reader and writer when start is called. The
 * connection's main job of its own is to build the client meta line sent to the VM, which carries
 * the host name, connection count, listening port, hardware and host addresses, and the
 * application id.
 */
package com.torberex.gma.vm.connection;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.NetHelper;
import com.torberex.gma.vm.server.RemoteFglServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A DvmConnection is used to send requests to the VM and receive the responses.
 */
public class RemoteDvmConnection extends StreamDvmConnection {

	private final InetAddress mLocalAddress;
	private final int mPort;

	/**
	 * @param server the server to which the connection is made.
	 * @param socket the socket to exchange the information with the client.
	 */
	private RemoteDvmConnection(RemoteFglServer server, Socket socket) throws IllegalCharsetNameException, UnsupportedCharsetException{
		// The local address and the server's listening port are captured here because the client
		// meta string reports both later.
		super(server);
		Log.v("private RemoteDvmConnection(server='",server,"', socket='",socket,"')");
		mLocalAddress = socket.getLocalAddress();
		mPort = server.getServerSocket().getLocalPort();
	}

	@Override
	public String buildClientMetaString(HashMap<String, Object> extraOptions) {
		Log.v("public String buildClientMetaString()");
		final String hostName = NetHelper.getHostName();
		// Reports one more than the service's current connection count.
		final int connectionCount = getConnectivityService().getConnectionCount() + 1;
		// The whole meta line passes through String.format, and its single %s placeholder, inside
		// clientInfo, is filled with the id built from getProcId(); the line ends with a newline.
		return String.format("meta Client{" +
								 "{name \"GMA\"}" +
								 "{encoding \"" + getEncoding() + "\"}" +
								 "{version \"4.01.02\"}" +
								 "{host \"" + hostName + "\"}" +
								 "{connections \"" + connectionCount + "\"}" +
								 "{port \"" + mPort + "\"}" +
								 "{frontEndID2 \"{" + FRONT_END_ID2 + "}\"}" +
								 "{encapsulation \"1\"}" +
								 "{filetransfer \"1\"}" +
								 "{clientInfo \"host-name=" + hostName + "^hw-addr=" + buildHardwareAddressString(mLocalAddress) + "^host-addr=" + mLocalAddress.getHostAddress() + "^user-name=android^app-id=%s^cx-mode=direct\"}" +
								 formatClientMetaAttributes(extraOptions) +
								 "}\n",
							 buildApplicationIdString(getProcId()));
	}

	@Override
	public List<String> getFileSearchPath() {
		return Collections.emptyList();
	}

	@Override
	public List<String> getWebComponentUris() {
		return Collections.emptyList();
	}

	@Override
	public String getApplicationURBaseUri() {
		return "gbc://localhost";
	}

	@Override
	public String getRenderingBaseUri()
	{
		return "gbc://";
	}

	@Override
	public void onRuntimeStatusChanged(AbstractNode.RuntimeStatus runtimeStatus) {
		Log.v("public void onRuntimeStatusChanged(runtimeStatus='",runtimeStatus,"')");
		//NOP: nothing to do in this connection
	}

	/**
	 * Wraps a connection built from an accepted socket and keeps its streams until start is
	 * called.
	 */
	public static class Builder extends AbstractDvmConnection.Builder {
		private final RemoteDvmConnection mRemoteDvmConnection;
		private BufferedInputStream mBufferedInputStream;
		private BufferedOutputStream mBufferedOutputStream;

		public Builder(RemoteFglServer server, Socket socket, BufferedInputStream inputStream, BufferedOutputStream outputStream) throws IOException {
			Log.v("public Builder(server='",server,"', socket='",socket,"', bufferedInputStream='",inputStream,"', bufferedOutputStream='",outputStream,"')");
			mRemoteDvmConnection = new RemoteDvmConnection(server, socket);
			mBufferedInputStream = inputStream;
			mBufferedOutputStream = outputStream;
		}

		@Override
		public RemoteDvmConnection getDvmConnection() {
			return mRemoteDvmConnection;
		}

		@Override
		public void start() {
			Log.v("public void start()");
			try {
				// On any startup failure the exception is recorded on the connection, which is
				// then closed, so start never throws to its caller.
				mRemoteDvmConnection.start(mBufferedInputStream, mBufferedOutputStream);
			} catch (Exception e) {
				mRemoteDvmConnection.addRaisedException(e);
				mRemoteDvmConnection.close();
			}
		}
	}

}
