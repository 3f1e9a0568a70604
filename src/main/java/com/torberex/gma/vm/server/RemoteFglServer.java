/*
 * Listens on a TCP port (DEFAULT_PORT unless another is given) on a background thread and sorts
 * each incoming connection by the first bytes it sends. A "meta" prefix starts a
 * RemoteDvmConnection, and "fgldb" attaches a DebugConnection to an embedded DVM connection. A
 * "feinfo" prefix gets package information written back, while HTTP verbs and unknown tokens are
 * closed. The listener's start and stop are announced through a local broadcast on
 * RECEIVER_NOTIFICATION, and stop() wakes the blocked accept with an END_WAITING byte, then waits
 * for the thread.
 */
package com.torberex.gma.vm.server;

import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Boast;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.DebugHelper;
import com.torberex.gma.core.helpers.NotificationsHelper;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.DebugConnection;
import com.torberex.gma.vm.connection.EmbeddedDvmConnection;
import com.torberex.gma.vm.connection.RemoteDvmConnection;
import com.torberex.gma.vm.connection.StreamDvmConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Locale;

public class RemoteFglServer extends AbstractFglServer implements Runnable {

	/**
	 * Action of the local broadcast sent by notifyReceivers; its boolean extra under IS_STARTED is
	 * true for START and false for STOP.
	 */
	public static final String RECEIVER_NOTIFICATION = "com.torberex.gma.vm.server.RemoteFglServer.RECEIVER_NOTIFICATION";

	private static final String IS_STARTED = "IS_STARTED";

	public static final int DEFAULT_PORT = 6400;

	private static final String GET_MARK = "GET";

	private static final String POST_MARK = "POST";

	private static final String METAFILE_MARK = "meta";

	private static final String FGLDB_MARK = "fgldb";

	private static final String FEINFO_MARK = "feinfo";

	private ServerSocket mServerSocket = null;

	private final int mPort;

	private boolean mStopped = false;

	private final Thread mThread = new Thread(this, RemoteFglServer.class.getSimpleName());

	public enum State {
		START,
		STOP
	}

	public RemoteFglServer(final ConnectivityService service) throws IOException {
		this(service, DEFAULT_PORT);
		Log.v("public RemoteFglServer(service='", service, "')");
	}

	public RemoteFglServer(final ConnectivityService service, final int port) throws IOException {
		super(service);
		Log.v("public RemoteFglServer(service='", service, "', port='", port, "')");

		mPort = port;

		Log.i("Create a new server socket");
		try {
			// Binding in the constructor makes a busy port reach the caller as an IOException,
			// after a toast that shows the port number. The thread starts only when both socket
			// steps succeed.
			mServerSocket = new ServerSocket(port);
		} catch (IOException e) {
			Log.e("[VM][SERVER] Unable to listen on port '" + port + "'", e);
			String message = service.getString(R.string.error_unable_to_listen_on_port);
			Boast.showText(service, String.format(message, Integer.toString(port)), Toast.LENGTH_LONG);
			throw e;
		}

		try {
			mServerSocket.setReuseAddress(true);
		} catch (SocketException e) {
			Log.e("[VM][SERVER] Unable to set SO_REUSEADDR on the server socket started on port '" + port + "'", e);
			Boast.showText(service, R.string.error_unable_to_configure_server_socket, Toast.LENGTH_LONG);
			throw e;
		}

		mThread.start();
	}

	public Thread getThread() {
		return mThread;
	}

	public ServerSocket getServerSocket() {
		return mServerSocket;
	}

	@Override
	public void run() {
		int c = -1;

		// Prepares a Looper for this thread; the toast with the listening port is posted to the
		// service's handler rather than shown from here.
		Looper.prepare();

		getConnectivityService().getHandler().post(new Runnable() {
			@Override
			public void run() {
				Boast.showText(getConnectivityService(),
						getConnectivityService().getString(R.string.waiting_for_incoming_connections, String.valueOf(mServerSocket.getLocalPort())));
			}
		});

		notifyReceivers(State.START);

		// We will break this loop when the END_WAITING
		// value is read from the input stream or when an I/O error occurs
		while (!mStopped) {
			Socket client = null;
			try {

				// Wait for incoming socket connections
				final Socket socket = mServerSocket.accept();
				client = socket;
				socket.setTcpNoDelay(true);
				final BufferedInputStream inputStream = new BufferedInputStream(socket.getInputStream());
				final BufferedOutputStream outputStream = new BufferedOutputStream(socket.getOutputStream());

				/*
				 * If we read an END_WAITING byte from this device (stop() sends it) then we need to quit the server.
				 */

				inputStream.mark(1);
				c = inputStream.read();
				inputStream.reset();

				// The stop byte is honoured only from a loopback address. A remote peer whose
				// stream happens to begin with that byte goes on to the token checks instead of
				// shutting the server down.
				if (c == END_WAITING && socket.getInetAddress().isLoopbackAddress()) {
					Log.d("[VM][SERVER] Detected end of waiting. Stopping server socket...");
					break;
				}

				// Six bytes cover the longest token, "feinfo". Reads repeat because one read may
				// return fewer bytes, and at end of stream the unread tail stays zero. mark(16)
				// lets reset rewind these bytes for the handler.
				byte[] bytes = new byte[6];

				// Peek at the first bytes to find the kind of the incoming connection
				inputStream.mark(16);
				int count = 0;
				while (count < bytes.length) {
					int read = inputStream.read(bytes, count, bytes.length - count);
					if (read < 0) {
						break;
					}
					count += read;
				}
				// "meta" and the HTTP verbs are matched case-sensitively, while "fgldb" and
				// "feinfo" are matched after lower-casing with Locale.US.
				final String type = new String(bytes, RemoteDvmConnection.getEncoding());
				inputStream.reset();

				if (type.startsWith(METAFILE_MARK)) {
					Log.i("New remote DVM connected");

					new RemoteDvmConnection.Builder(this, socket, inputStream, outputStream)
							.setOnConnectionStateChanged(new AbstractDvmConnection.OnConnectionStateChanged() {
								@Override
								public void onConnectionClosed(AbstractDvmConnection abstractDvmConnection) {
									Log.v("public void onConnectionClosed(abstractDvmConnection='", abstractDvmConnection, "')");

									try {
										socket.close();
									} catch (IOException e) {
										Log.e(e);
									}

									if (abstractDvmConnection.raisedExceptions()) {
										NotificationsHelper.onException((StreamDvmConnection) abstractDvmConnection);
									}
								}
							}).start();
				} else if (type.toLowerCase(Locale.US).startsWith(FGLDB_MARK)) {
					boolean isStarted = false;
					// Only the first EmbeddedDvmConnection in the service's list gets the
					// debugger; if there is none, the socket is closed at once.
					for (final AbstractDvmConnection dvmConnection : getConnectivityService().getDvmConnections()) {
						if (dvmConnection instanceof EmbeddedDvmConnection) {
							DebugConnection debugConnection = new DebugConnection(socket, inputStream, outputStream, (EmbeddedDvmConnection) dvmConnection);
							debugConnection.start();
							isStarted = true;
							break;
						}
					}
					if (!isStarted) {
						Log.i("FGLDB is only available for running embedded dvm connections");
						socket.close();
					}
				} else if (type.toLowerCase(Locale.US).startsWith(FEINFO_MARK)) {
					// The reply goes straight to the socket stream as UTF-8 text, one line per
					// package information entry, and the socket is closed after the flush.
					BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
					for (String s : DebugHelper.getPackageInformations(getConnectivityService())) {
						out.write(s);
						out.newLine();
					}
					out.flush();
					socket.close();
				} else if (type.startsWith(GET_MARK) || type.startsWith(POST_MARK)) {
					Log.e("[VM][SERVER] HTTP tokens not yet supported on common server");
					socket.close();
				} else {
					Log.e("[VM][SERVER] Unknown incomming socket token: '", type, "'");
					socket.close();
				}

			} catch (IOException ex) {

				// A non-null client means accept succeeded and the failure concerns that one
				// connection, so only that connection is closed and the loop goes on. A failure of
				// accept itself ends the server with a toast and a STOP broadcast.
				if (client != null) {
					Log.e("[VM][SERVER] An exception occurred while handling an incoming connection :", ex);
					try {
						client.close();
					} catch (IOException e) {
						Log.e(e);
					}
					continue;
				}

				getConnectivityService().getHandler().post(new Runnable() {

					@Override
					public void run() {
						Boast.showText(getConnectivityService(), R.string.server_socket_for_remote_connections_closed);
					}
				});

				notifyReceivers(State.STOP);
				break;
			}
		}

		Log.d("[VM][SERVER] RemoteFglServer thread stopped");

		// Reached by END_WAITING or by an accept failure; only the latter sends a STOP broadcast
		// before this point.
		try {
			mServerSocket.close();
			mServerSocket = null;
		} catch (IOException e) {
			Log.e("[VM][SERVER] An exception occurred while closing the server socket :", e);
		}
	}

	private void notifyReceivers(final State state) {
		Log.v("private void notifyReceivers(state='", state, "')");

		final Intent notificationIntent = new Intent(RECEIVER_NOTIFICATION);
		notificationIntent.putExtra(IS_STARTED, (state == State.START));

		LocalBroadcastManager.getInstance(getConnectivityService()).sendBroadcast(notificationIntent);
	}

	@Override
	public void stop() {
		Log.v("public void stop()");

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Send wake up byte to the server to force the quit of the Thread
					final ServerSocket serverSocket = mServerSocket;
					if (serverSocket == null) {
						return;
					}
					Socket socket = new Socket(serverSocket.getInetAddress(), mPort);
					socket.getOutputStream().write(END_WAITING);
					socket.getOutputStream().flush();
					socket.close();
				} catch (IOException e) {
					Log.e(e);
				}

			}
		}).start();

		if (mThread.isAlive()) {
			try {
				mThread.join();
			} catch (InterruptedException e) {
				Log.e(e);
			}
		}
	}

	@Override
	public String getFGLServer() {
		// Always the loopback address, which setDefaultEnvironment stores as FGLSERVER for the
		// launched DVM.
		return "127.0.0.1";
	}
}
