/*
 * Runs a background thread that accepts connections on an abstract-namespace local socket named
 * with a random UUID, and hands each one to an EmbeddedDvmConnection only while startApplication
 * has left settings pending. getFGLServer publishes that socket name so the launched DVM can
 * connect back. stop() ends the loop by connecting to the same socket and sending END_WAITING,
 * then waits for the thread to end. processKilled clears the pending settings so that a later
 * startApplication can launch again.
 */
package com.torberex.gma.vm.server;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.widget.Toast;

import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Boast;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.NotificationsHelper;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.EmbeddedDvmConnection;
import com.torberex.gma.vm.connection.StreamDvmConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.UUID;

public class EmbeddedFglServer extends AbstractFglServer implements Runnable {

	// Milliseconds
	private final static int DVM_WAIT_TIMEOUT = 0x7D0;

	private LocalServerSocket mServerSocket = null;

	/**
	 * The accept loop runs on this thread, which the constructor starts only after the server
	 * socket exists, so run never begins without a socket.
	 */
	private final Thread mThread = new Thread(this, EmbeddedFglServer.class.getSimpleName());

	public EmbeddedFglServer(final ConnectivityService service) throws IOException {
		super(service);
		Log.v("public EmbeddedFglServer(service='", service, "')");

		Log.i("Create a new local server socket");

		// A random name per instance keeps servers from clashing in the shared abstract namespace.
		// A bind failure is logged, shown to the user and rethrown, so no thread is started.
		final String localSocketName = UUID.randomUUID().toString();
		try {
			mServerSocket = new LocalServerSocket(localSocketName);
		} catch (IOException e) {
			Log.e("[VM][SERVER] Unable to listen on local port '" + localSocketName + "'", e);
			String message = service.getString(R.string.error_unable_to_listen_on_port);
			Boast.showText(service, String.format(message, localSocketName), Toast.LENGTH_LONG);
			throw e;
		}

		mThread.start();
	}

	@Override
	public void run() {

		Log.i("Waiting for new incoming local connections");
		Log.d("[VM][SERVER] Listening on port '", mServerSocket.getLocalSocketAddress().getName(), "'");

		int c = -1;

		// We will break this loop when the END_WAITING
		// value is read from the input stream or when an I/O error occurs
		while (true) {
			try {
				
				Log.d("[VM][SERVER] Waiting for incoming connection on local server socket");
				final LocalSocket socket = mServerSocket.accept();

				final BufferedInputStream inputStream = new BufferedInputStream(socket.getInputStream());
				final BufferedOutputStream outputStream = new BufferedOutputStream(socket.getOutputStream());
				
				// Peeks at one byte: mark(1) followed by reset() puts it back, so the connection
				// built below still reads the stream from its first byte.
				inputStream.mark(1);
				c = inputStream.read();
				inputStream.reset();

				if (c == END_WAITING) {
					Log.d("[VM][SERVER] Detected end of waiting. Stopping local server socket...");
					break;
				}

				// A connection is kept only while startApplication's settings are pending;
				// otherwise no launch is expected and the socket is closed.
				if (getApplicationSettings() != null) {
					// Start the connection
					new EmbeddedDvmConnection.Builder(this, new BufferedInputStream(inputStream),
							new BufferedOutputStream(outputStream)).setOnConnectionStateChanged(new AbstractDvmConnection.OnConnectionStateChanged() {
						@Override
						public void onConnectionClosed(AbstractDvmConnection abstractDvmConnection) {
							Log.v("public void onConnectionClosed(abstractDvmConnection='", abstractDvmConnection, "')");

							try {
								// The connection's close callback closes the accepted socket and
								// reports connections that raised exceptions.
								socket.close();
							} catch (IOException e) {
								Log.e(e);
							}

							if (abstractDvmConnection.raisedExceptions()) {
								NotificationsHelper.onException((StreamDvmConnection) abstractDvmConnection);
							}
						}
					}).start();
				} else {
					Log.e("[VM][SERVER] Unexpected incomming local DVM connection. Dropping. The DVM may have taken more than ", DVM_WAIT_TIMEOUT,
							"ms to connect");
					try {
						socket.close();
					} catch (IOException ex) {
						// ignore
					}
				}

				Log.i("New local DVM connected");

			} catch (IOException ex) {
				Log.e(ex);
				break;
			}
		}

		Log.d("[VM][SERVER] EmbeddedFglServer thread stopped");

		// Reached either on END_WAITING or on an I/O error; in both cases the listening socket is
		// closed and set to null.
		try {
			mServerSocket.close();
			mServerSocket = null;
		} catch (IOException e) {
			Log.e("[VM][SERVER] An exception occurred while closing the local server socket :", e);
		}
	}

	@Override
	public void stop() {
		Log.v("public void stop()");

		// The wake-up byte is sent from a separate thread while this caller blocks in join. The
		// accept loop reads the byte and breaks, and join returns once run has closed the server
		// socket.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Send wake up byte to the server to force the quit of the Thread
					LocalSocket socket = new LocalSocket();
					socket.connect(mServerSocket.getLocalSocketAddress());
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
		LocalSocketAddress localSocketAddress = mServerSocket.getLocalSocketAddress();
		return "abstractunix://" + localSocketAddress.getName();
	}

	public void processKilled(long connectionId) {
		Log.v("public void processKilled(connectionId='", connectionId, "')");

		initPendingSettings();
	}
}
