package com.torberex.gma.vm.connection;

import com.torberex.gma.core.android.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class DebugDvmConnection implements Runnable {

	public static final int VM_DEBUG_PORT = 4711;
	public static final String LOCALHOST = "127.0.0.1";

	private Thread mVmDebugThread;
	private Socket mVmDebugSocket;
	private DataInputStream mVmDebuggerInputStream;
	private DataOutputStream mVmDebuggerOutputStream;
    private DebugConnection mDebugConnection;

	public DebugDvmConnection(final DebugConnection debugConnection) throws IOException {
        Log.v("public DebugDvmConnection(" +
                "debugConnection='", debugConnection, "')");
		mVmDebugThread = new Thread(this, "DebugDvmConnection");
		mDebugConnection = debugConnection;
		// Throws ConnectException when nothing is listening on the port; DebugConnection catches
		// exactly that to retry.
		mVmDebugSocket = new Socket(LOCALHOST, VM_DEBUG_PORT);
		// The streams are opened here, before start(), since the debugger's data is relayed as soon as this returns.
		// "FGLDB\n" is written before any relayed data, so it is always the first thing the VM receives.
		mVmDebuggerOutputStream = new DataOutputStream(mVmDebugSocket.getOutputStream());
		mVmDebuggerInputStream = new DataInputStream(mVmDebugSocket.getInputStream());
		mVmDebuggerOutputStream.write("FGLDB\n".getBytes());
	}

	@Override
	public void run() {
		if (mVmDebugSocket == null) {
			Log.e("[VM][CONNECTION] Unable to start the debug dvm connection");
			return;
		}

		if (mVmDebugSocket.isConnected()) {
			Log.d("[VM][CONNECTION] DVM debug connected");

			// read the connection
			try {
				final byte[] buffer = new byte[1024];
				int len;
				// Each chunk of up to 1024 bytes is flushed at once so the client sees replies
				// without waiting for the buffer to fill.
				while ((len = mVmDebuggerInputStream.read(buffer)) != -1) {
					mDebugConnection.getOutputStream().write(buffer, 0, len);
					mDebugConnection.getOutputStream().flush();
				}
				
			} catch (IOException e) {
				Log.d("[VM][CONNECTION] DVM debug socket closed");
			}
			
		} else {
			Log.e("[VM][CONNECTION] Unable to connect to the dvm debug socket");
		}
		
		// close the connection
		stop();
	}

	public void start() {
        Log.v("public void start()");
		mVmDebugThread.start();
	}

	/**
	 * Can run from this thread's own exit and from DebugConnection.stop. Closing the socket ends a
	 * blocked read in run, and closing an already closed socket has no further effect.
	 */
	public void stop() {
		
		Log.v("public void stop()");
		try {
			if (mVmDebugSocket != null) {
				if (mVmDebuggerOutputStream != null) {
					mVmDebuggerOutputStream.close();
				}
				if (mVmDebuggerInputStream != null) {
					mVmDebuggerInputStream.close();
				}
				mVmDebugSocket.close();
			}
			
		} catch (IOException e) {
			Log.e("[VM][CONNECTION] Error while closing the dvm debug socket", e);
		}
	}

	public DataOutputStream getOutputStream() {
		return mVmDebuggerOutputStream;
	}

	public Socket getSocket() {
		return mVmDebugSocket;
	}
}
