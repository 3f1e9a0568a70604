/*
 * Relays a debugger client's socket traffic to the VM's local debug port and relays replies back,
 * using messages to a bound service to attach, detach and interrupt. run executes on its own
 * thread. It first registers a broadcast receiver and links itself to the embedded connection. It
 * then binds the service and waits for the binding callback on mLock. Next it discards client
 * input up to the first newline, sends an attach, opens a DebugDvmConnection with retries, and
 * forwards client data until the stream ends. stop undoes these steps and is called on every exit
 * from run.
 */
package com.torberex.gma.vm.connection;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.vm.FglRun;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Locale;

public class DebugConnection implements Runnable {

	/**
	 * BroadcastReceiver action
	 */
	public static final String BROADCAST_RECEIVER_DEBUGGER = "com.torberex.gma.vm.connection.DebugConnection.BROADCAST_RECEIVER_DEBUGGER";
	
    private final Socket mSocket;
    private final DataInputStream mInputStream;
    private final DataOutputStream mOutputStream;
    private final Thread mThread;
    /**
     * Its writer gets an empty message on each debugger broadcast, and it holds a back-reference
     * to this object so its onClosed can stop the relay.
     */
    private EmbeddedDvmConnection mEmbeddedDvmConnection;
	private DebugDvmConnection mDebugDvmConnection;
	/**
	 * Lets run block until mConnection reports the service as connected or disconnected.
	 */
	private final Object mLock = new Object();

	private boolean mBound;
	/**
	 * mBound says a Messenger is usable; mBindRequested says unbindService is still owed, even if
	 * binding never completed.
	 */
	private boolean mBindRequested;
	private Messenger mService = null;
	private BroadcastReceiver mBroadcastReceiver;
	
	public DebugConnection(
			final Socket socket, 
			final BufferedInputStream inputStream, 
			final BufferedOutputStream outputStream,
			final EmbeddedDvmConnection embeddedDvmConnection) {
	    Log.v("public DebugConnection(" +
				"socket='", socket, "', " +
				"inputStream='", inputStream, "', " +
				"outputStream='", outputStream, "', " +
				"embeddedDvmConnection='", embeddedDvmConnection, "')");
		mSocket = socket;
		mInputStream = new DataInputStream(inputStream);
		mOutputStream = new DataOutputStream(outputStream);
		mThread = new Thread(this, "DebugConnection");
		mEmbeddedDvmConnection = embeddedDvmConnection;
	}

	/**
	 * Sends ATTACH_DEBUGGER to the bound service. It does nothing while unbound, and a
	 * RemoteException is only logged.
	 */
	public void attachDebugger() {
        Log.v("public void attachDebugger()");
		if (!mBound) {
			return;
		}
		
		final Message msg = Message.obtain(null, FglRun.ATTACH_DEBUGGER, 0, 0);
		try {
			mService.send(msg);
			
		} catch (final RemoteException e) {
			Log.e(e);
		}
	}

	public void detachDebugger() {
        Log.v("public void detachDebugger()");
		if (!mBound) {
			return;
		}

		final Message msg = Message.obtain(null, FglRun.DETACH_DEBUGGER, 0, 0);
		try {
			mService.send(msg);
			
		} catch (final RemoteException e) {
			Log.e(e);
		}
	}

	/**
	 * Sent in place of forwarding when the client sends the text "interrupt\n".
	 */
	public void interruptDebugger() {
        Log.v("public void interruptDebugger()");
		if (!mBound) {
			return;
		}

		final Message msg = Message.obtain(null, FglRun.INTERRUPT_DEBUGGER, 0, 0);
		try {
			mService.send(msg);
			
		} catch (final RemoteException e) {
			Log.e(e);
		}
	}

	@Override
	public void run() {
		// The receiver and the relay both depend on this connection, so without it nothing is set
		// up.
		if (mEmbeddedDvmConnection == null) {
			Log.e("[VM][CONNECTION] No embedded dvm connection");
			stop();
			return;
		}
		mBroadcastReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(final Context context, final Intent intent) {
                Log.v("public void onReceive(" +
                        "context='", context, "', " +
                        "intent='", intent, "')");
				// send an empty message to the dvm
				mEmbeddedDvmConnection.getDvmWriter().writeEmpty();
			}
		};
		ConnectivityService.getInstance().registerReceiver(mBroadcastReceiver,
				new IntentFilter(BROADCAST_RECEIVER_DEBUGGER));
		
		
		// Set before binding so that closing the embedded connection can stop this relay at any
		// later point.
		mEmbeddedDvmConnection.setDebugConnection(this);
		
		try {
			final ConnectivityService service = ConnectivityService.getInstance();
			if (service == null) {
				Log.e("[VM][CONNECTION] Unable to get the service instance");
				stop();
				return;
			}
			
			// bind the service to send messages to the debugger
			mBindRequested = true;
			service.bindService(new Intent(service, FglRun.class), 
					mConnection, 
					Context.BIND_AUTO_CREATE);
			
			// wait for binder object
			synchronized (mLock) {
				// Woken by either callback in mConnection, or after 5000 ms; mBound alone then
				// decides whether binding succeeded.
				mLock.wait(5 * 1000);
			}
			if (!mBound) {
				Log.e("[VM][CONNECTION] Cannot bound fgl process");
				stop();
				return;
			}
		
			Log.i("Debug connection is listening");

			try {
				// ignore the data receive until gdc send \n
				while (mInputStream.readByte() != '\n') {
				}

				// The attach request goes out before the debug port is tried, and the loop below
				// retries while that port refuses connections.
				attachDebugger();
				
				// connect to the dvm debugger socket
				int count = 5;
				try {
					while (count > 0) {
						if (mDebugDvmConnection != null && mDebugDvmConnection.getSocket().isConnected()) {
							break;
						}
						try {
							mDebugDvmConnection = new DebugDvmConnection(this);
							
						} catch (final ConnectException e) {
							Log.i("Cannot connect to the dvm socket on " + DebugDvmConnection.VM_DEBUG_PORT);
							Log.i("Waiting " + count + " seconds to connect");
							count--;
							Thread.sleep(1 * 1000);
						}
					}

					if (mDebugDvmConnection == null || !mDebugDvmConnection.getSocket().isConnected()) {
						Log.e("[VM][CONNECTION] Cannot connect to the debug dvm socket on " + DebugDvmConnection.VM_DEBUG_PORT);
						stop();
						return;
					}

					mDebugDvmConnection.start();

					// read commands from the gdc
					final byte[] buffer = new byte[1024];
					int len;
					// Each read yields whatever bytes have arrived, up to 1024. An interrupt is
					// recognised only when a single read holds exactly "interrupt\n", in any case;
					// every other chunk is forwarded verbatim and flushed.
					while ((len = mInputStream.read(buffer)) != -1) {
						final String stringBuf = new String(buffer, 0, len);
						if (stringBuf.toLowerCase(Locale.US).equals("interrupt\n")) {
							interruptDebugger();
						} 
						else {
							mDebugDvmConnection.getOutputStream().write(buffer, 0, len);
							mDebugDvmConnection.getOutputStream().flush();
						}
					}
					
				} catch (final IOException e) {
					Log.d("[VM][CONNECTION] Debug socket closed");
				}
				
			} catch (final SocketException e) {
				Log.d("[VM][CONNECTION] Socket closed");
			}
			
		} catch (final Exception e) {
			Log.e(e);
		}
		
		stop();
	}

	/**
	 * run executes on the thread named "DebugConnection" created in the constructor.
	 */
	public void start() {
        Log.v("public void start()");
		mThread.start();
	}

	/**
	 * Can run from run() and from EmbeddedDvmConnection.onClosed. Every step copes with a repeat
	 * call: a failed unregister is caught, detach is skipped when unbound, unbind is skipped when
	 * no binding is requested, and closing
	 * the socket again is harmless.
	 */
	public void stop() {
        Log.v("public void stop()");
		// clean up
		final ConnectivityService connectivityService = ConnectivityService.getInstance();
		if (connectivityService != null && mBroadcastReceiver != null) {
			try {
				connectivityService.unregisterReceiver(mBroadcastReceiver);
			}
			catch (final IllegalArgumentException e) {
				// mBroadcastReceiver wasn't registered before
				Log.d(e.getMessage());
			}
		}

		// Must precede unbinding, since detachDebugger only sends while mBound is still true.
		detachDebugger();
		
		// stop service
		if (mBindRequested && connectivityService != null) {
			// Cleared before unbinding so a repeat call skips the unbind.
			mBindRequested = false;
			try {
				connectivityService.unbindService(mConnection);
				mBound = false;
			}
			catch (final IllegalArgumentException e) {
				mBound = false;
			}
		}

		// stop the dvm debug connection
		if (mDebugDvmConnection != null) {
			mDebugDvmConnection.stop();
			mDebugDvmConnection = null;
		}

		if (mEmbeddedDvmConnection != null) {
			// Drops the back-reference so the embedded connection no longer stops or refers to
			// this relay.
			mEmbeddedDvmConnection.setDebugConnection(null);
		}

		closeSocket();
	}

	/**
	 * DebugDvmConnection writes the VM's replies to this stream, which leads back to the debugger
	 * client.
	 */
	public DataOutputStream getOutputStream() {
		return mOutputStream;
	}

	private void closeSocket() {

		Log.v("private void closeSocket()");
		try {
			mSocket.close();
			
		} catch (IOException e) {
			Log.e("[VM][CONNECTION] Unable to close the debug connection socket", e);
		}
	}
	
	/* ------------------------------------------------------------------------------------ */

	  private ServiceConnection mConnection = new ServiceConnection() {
					
		@Override
		public void onServiceConnected(final ComponentName className,
		        final IBinder service) {
		    Log.v("public void onServiceConnected(" +
		            "className='", className, "', " +
		            "service='", service, "')");
		    // This is called when the connection with the service has been
			// established, giving us the messenger used to
			// interact with the service.
			mService = new Messenger(service);
			mBound = true;

			// Wakes run from its wait on mLock; mBound is already set when it checks.
			synchronized (mLock) {
				mLock.notify();
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
		    Log.v("public void onServiceDisconnected(" +
		            "className='", className, "')");
			// This is called when the connection with the service has been
			// unexpectedly disconnected.
			mService = null;
			mBound = false;
			
			// Also wakes run, which then sees mBound false and stops.
			synchronized (mLock) {
				mLock.notify();
			}
		}
	};
	
}
