/*
 * Base class for VM connections that exchange chunks over a pair of buffered byte streams. start
 * checks the encoding and creates a reader on the input stream and a writer on the output stream.
 * Once that has happened, writes, interrupts and closes become chunks sent through the writer, and
 * an incoming handler is passed on to the reader. The class also keeps a map of file transfers by
 * id, guarded by synchronizing on the map, and notifies the connectivity service when VM meta
 * arrives. When it closes, it stops both streams and closes the service's HTTP connections.
 */
package com.torberex.gma.vm.connection;

import android.os.Handler;
import android.util.SparseArray;

import com.torberex.gma.client.cache.FileTransferRequestBuilder;
import com.torberex.gma.core.BuildConfig;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.vm.DvmChunk;
import com.torberex.gma.vm.DvmRawChunk;
import com.torberex.gma.vm.FileTransfer;
import com.torberex.gma.vm.StreamDvmReader;
import com.torberex.gma.vm.StreamDvmWriter;
import com.torberex.gma.vm.server.AbstractFglServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;

public abstract class StreamDvmConnection extends AbstractDvmConnection {
	private StreamDvmReader mDvmReader;
	private StreamDvmWriter mDvmWriter;

	private boolean mIsClientMetaEncapsulated;

	/**
	 * Starts at -1 and changes only through setNextFileTransferId.
	 */
	private int mNextFileTransferId = -1;

	//file transfers by id
	private final SparseArray<FileTransfer> mFileTransfers = new SparseArray<>();

	private final AbstractFglServer mFGLServer;

	StreamDvmConnection(AbstractFglServer server) {
		// The id comes from a static helper because it has to be computed before the instance
		// exists: it uses the server's application settings id, or the current time when the
		// server has no settings.
		super(server.getConnectivityService(), getConnectionId(server));
		mFGLServer = server;
		Log.v("public StreamDvmConnection(server='",server,"')");
	}

	private static long getConnectionId(AbstractFglServer server) {
		return server.getApplicationSettings()!=null ? server.getApplicationSettings().getId() : System.currentTimeMillis();
	}

	/**
	 * Must run before any method that uses the reader or the writer, since both stay null until
	 * this point; an encoding the platform does not support stops startup with an exception.
	 */
	protected void start(BufferedInputStream inputStream, BufferedOutputStream outputStream) {
		Log.v("protected void start(inputStream='",inputStream,"', outputStream='",outputStream,"')");
		if (!Charset.isSupported(getEncoding()) ) {
			throw new UnsupportedCharsetException(getEncoding());
		}

		if (BuildConfig.DEBUG) {
			printPackageInformations();
		}

		mDvmReader = new StreamDvmReader(this, inputStream);
		mDvmWriter = new StreamDvmWriter(this, outputStream, getProcId());

		mDvmReader.start();
		mDvmWriter.start();
	}

	public void onVMMetaReceived() {
		Log.v("public void onVMMetaReceived()");
		// Registration with the connectivity service is delayed until VM meta arrives, unlike the
		// log player, which registers in its constructor.
		getConnectivityService().onNewDvmConnection(this);
	}

	public StreamDvmWriter getDvmWriter() {
		return mDvmWriter;
	}

	public StreamDvmReader getDvmReader() {
		return mDvmReader;
	}

	public AbstractFglServer getFGLServer() {
		return mFGLServer;
	}

	@Override
	public void writeClientMeta(HashMap<String, Object> extraOptions) {
		Log.v("public void writeClientMeta(extraOptions='",extraOptions,"')");
		try {
			// When encapsulated, the meta line is sent as an AUI chunk in the connection's
			// encoding; otherwise it is written as a raw chunk.
			if (isClientMetaEncapsulated()) {
				mDvmWriter.write(new DvmChunk(DvmChunk.Type.AUI, buildClientMetaString(extraOptions).getBytes(getEncoding())));
			} else {
				mDvmWriter.write(new DvmRawChunk(buildClientMetaString(extraOptions)));
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("[VM][CONNECTION] ASCII encoding not supported. This shouldn't happen", e);
		}
	}

	@Override
	public void writeMetaFileTransfer() {
		Log.v("public void writeMetaFileTransfer()");
		try {
			mDvmWriter.write(new DvmRawChunk(DvmRawChunk.META_FILE_TRANSFER));
		} catch (UnsupportedEncodingException e) {
			Log.e("[VM][CONNECTION] ASCII encoding not supported. This shouldn't happen", e);
		}
	}

	public void setClientMetaIsEncapsulated(boolean isClientMetaEncapsulated) {
		Log.v("public void setClientMetaIsEncapsulated(isClientMetaEncapsulated='",isClientMetaEncapsulated,"')");
		this.mIsClientMetaEncapsulated = isClientMetaEncapsulated;
	}

	public boolean isClientMetaEncapsulated() {
		return mIsClientMetaEncapsulated;
	}

	@Override
	public void setHandler(Handler handler) {
		Log.v("public void setHandler(handler='",handler,"')");
		mDvmReader.setHandler(handler);
	}

	@Override
	public void closeConnection(){
		Log.v("public void closeConnection()");
		// The CLOSE chunk is queued before the parent's close logic runs, so the VM is told first.
		mDvmWriter.write(new DvmChunk(DvmChunk.Type.CLOSE));
		super.closeConnection();
	}

	@Override
	public void onClosed() {
		super.onClosed();
		Log.v("public void onClosed()");

		mDvmReader.stop();
		mDvmWriter.stop();

		// close HTTP connections
		ConnectivityService connectivityService = getConnectivityService();
		if ( connectivityService!=null ) {
			// Closing this stream connection also closes every HTTP connection the service holds.
			connectivityService.closeDvmConnections(HttpDvmConnection.class);
		}
	}

	@Override
	public void interrupt() {
		Log.v("public void interrupt()");
		mDvmWriter.write(new DvmChunk(DvmChunk.Type.INTERRUPT));
	}

	@Override
	public void writeAui(String aui, boolean isUserActivity) {
		Log.v("public void writeAui(content='",aui,"')");
		mDvmWriter.writeAui(aui);
	}

	public FileTransferRequestBuilder newFileTransferRequest() {
		return new FileTransferRequestBuilder(this);
	}

	/**
	 * Returns the transfer registered under this id, or creates and registers a new one, all under
	 * the map lock, so two callers asking for the same id get the same object.
	 */
	public FileTransfer doFileTransfer(int id) {
		Log.v("public FileTransfer doFileTransfer(id='",id,"')");
		synchronized ( mFileTransfers ) {
			FileTransfer fileTransfer = mFileTransfers.get(id);
			if ( fileTransfer==null ) {
				fileTransfer = new FileTransfer(this, id, null);
				mFileTransfers.put(id, fileTransfer);
			}
			return fileTransfer;
		}
	}

	public void discardFileTransfer(int id) {
		Log.v("public void discardFileTransfer(id='",id,"')");
		synchronized ( mFileTransfers ) {
			mFileTransfers.delete(id);
		}
	}

	@Override
	public boolean isIdle() {
		return true;
	}

	/**
	 * Returns the live map without copying it; callers that touch it should synchronize on it, as
	 * the methods above do.
	 */
	public SparseArray<FileTransfer> getFileTransfers() {
		return mFileTransfers;
	}

	public int getNextFileTransferId() {
		return mNextFileTransferId;
	}

	public void setNextFileTransferId(int nextFileTransferId) {
		Log.v("public void setNextFileTransferId(nextFileTransferId='",nextFileTransferId,"')");
		mNextFileTransferId = nextFileTransferId;
	}

	@Override
	public void onAfterConnectionOrders() {
		Log.v("public void onAfterConnectionOrders()");
	}
}
