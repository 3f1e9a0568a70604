package com.torberex.gma.client.cache;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.vm.FileTransfer;
import com.torberex.gma.vm.connection.StreamDvmConnection;

import java.io.UnsupportedEncodingException;

/**
 * This class is associated to the FileTransfer class. It helps build and run file transfer requests.
 */
public class FileTransferRequestBuilder {

    private String mRequestedName;
    private String mExtensions;
    private FileTransfer.OnTransferEndedListener mOnTransferEndedListener;
    private FileTransfer.OnCreateOutputStreamListener mOnCreateOutputStreamListener;
    private boolean mInMemory = false;
    private final StreamDvmConnection mDvmConnection;

    /**
     * Construct this helper for the given DVM connection
     *
     * @param dvmConnection The dvm connection for which to create and run file transfer request
     */
    public FileTransferRequestBuilder(StreamDvmConnection dvmConnection) {
        Log.v("public FileTransferRequestBuilder(dvmConnection='", dvmConnection, "')");
        mDvmConnection = dvmConnection;
    }

    /**
     * Allow to set the requested name of this file transfer.
     *
     * @param requestedName The requested resource name
     * @return Itself, to chain the configuration of the file transfer
     */
    public FileTransferRequestBuilder setRequestedName(String requestedName) {
        Log.v("public FileTransferRequestBuilder setRequestedName(name='", requestedName, "')");
        mRequestedName = requestedName;
        return this;
    }

    /**
     * Allow to specify a set of extensions that can be tried for the requested name.
     *
     * @param extensions The list of extensions which can be appended to the requested name
     * @return Itself, to chain the configuration of the file transfer
     */
    public FileTransferRequestBuilder setExtensions(String extensions) {
        Log.v("public FileTransferRequestBuilder setExtensions(extensions='", extensions, "')");
        mExtensions = extensions;
        return this;
    }

    /**
     * Allow to set the listener responsible for creating the output stream that will accept the incoming data.
     *
     * @param onCreateOutputStreamListener The listener (null by default) that will help creating the output stream
     * @return Itself, to chain the configuration of the file transfer
     */
    public FileTransferRequestBuilder setOnCreateOutputStreamListener(FileTransfer.OnCreateOutputStreamListener onCreateOutputStreamListener) {
        Log.v("public FileTransferRequestBuilder setOnCreateOutputStreamListener(onCreateOutputStreamListener='", onCreateOutputStreamListener, "')");
        mOnCreateOutputStreamListener = onCreateOutputStreamListener;
        return this;
    }

    /**
     * Set whether to store the incoming data in memory or not. Default is false.
     *
     * @param inMemory True is the incoming data has to be written in memory, false otherwise.
     * @return Itself, to chain the configuration of the file transfer
     */
    public FileTransferRequestBuilder setInMemory(boolean inMemory) {
        Log.v("public FileTransferRequestBuilder setInMemory(inMemory='", inMemory, "')");
        mInMemory = inMemory;
        return this;
    }

    /**
     * Set the listener that will be notified of the file transfer ending. Its method onTransferEnded will receive the
     * file transfer and its ending status.
     *
     * @param onTransferEndedListener The listener to associate to the file transfer request
     * @return Itself, to chain the file transfer configuration
     */
    public FileTransferRequestBuilder setOnTransferEndedListener(FileTransfer.OnTransferEndedListener onTransferEndedListener) {
        Log.v("public FileTransferRequestBuilder setOnTransferEndedListener(onTransferEndedListener='", onTransferEndedListener, "')");
        mOnTransferEndedListener = onTransferEndedListener;
        return this;
    }

    /**
     * Allow to get the requested name of this file transfer
     *
     * @return The requested name
     */
    public String getRequestedName() {
        return mRequestedName;
    }

    String getExtensions() {
        return mExtensions;
    }

    /**
     * Allow to get the listener to associate to the output stream
     *
     * @return The On Create Output Stream Listener that has been associated to this file transfer
     */
    public FileTransfer.OnCreateOutputStreamListener getOnCreateOutputStreamListener() {
        return mOnCreateOutputStreamListener;
    }

    boolean isInMemory() {
        return mInMemory;
    }

    /**
     * Allow to get the listener to associate for notification on file transfer ending
     *
     * @return The listener to associate
     */
    FileTransfer.OnTransferEndedListener getOnTransferEndedListener() {
        return mOnTransferEndedListener;
    }

    /**
     * Start the file transfer request configured by this file transfer request factory.
     *
     * @return The created and running file transfer instance, or null if it couldn't be initiated
     */
    public synchronized FileTransfer start() {
        Log.v("public FileTransfer start()");
        try {
            synchronized (mDvmConnection.getFileTransfers()) {
                FileTransfer fileTransfer = new FileTransfer(mDvmConnection, mDvmConnection.getNextFileTransferId(), getOnTransferEndedListener());
                mDvmConnection.getFileTransfers().put(fileTransfer.getId(), fileTransfer);
                fileTransfer.download(getOnCreateOutputStreamListener(), getRequestedName(), getExtensions(), isInMemory());
                mDvmConnection.setNextFileTransferId(mDvmConnection.getNextFileTransferId() - 1);
                return fileTransfer;
            }
        } catch (UnsupportedEncodingException e) {
            Log.e("[CLIENT] The file transfer couldn't be initiated, unsupported encoding");
            return null;
        }
    }
}
