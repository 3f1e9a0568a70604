/*
 * Carries one file transfer, identified by an id, over a StreamDvmConnection. The connection
 * passes each incoming chunk to process with its Type: SENDFILE and ACK open a destination stream,
 * BODY appends to it, EOF closes it and reports OK, STATUS ends with the code sent by the peer,
 * and GETFILE makes this side upload a local file. download starts a fetch by sending a GETFILE
 * request. Each local end of a transfer goes through transferFinished, which records the status,
 * closes the stream, notifies the listener and has the connection discard the transfer.
 */
package com.torberex.gma.vm;

import com.torberex.gma.core.Path;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.UriHelper;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.StreamDvmConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class FileTransfer
{
    /**
     * Integer codes exchanged in STATUS chunks, which fromValue maps back to a constant.
     */
    public enum Status
    {
        OK(0),
        INTERRUPTED(1),
        SOCKET_ERROR(2),
        ABORTED(3),
        SOURCE_ERROR(4),
        DESTINATION_ERROR(5),
        INVALID_STATE(6),
        NOT_AVAILABLE(7);

        private final int mValue;

        Status(final int value)
        {
            mValue = value;
        }

        public final int getValue()
        {
            return mValue;
        }

        /**
         * @return the {@link FileTransfer.Status} associated to value.
         */
        public static Status fromValue(int value)
        {
            // Searches all eight constants in turn; an unknown value returns null, which the
            // STATUS case passes on unchanged as the final status.
            Log.v("public Status fromValue(value='", value, "')");

            for (Status status : Status.values())
            {
                if (status.mValue == value)
                    return status;
            }

            return null;
        }

    }

    /**
     * Called from notifyTransferEndedListener with the final status each time transferFinished
     * runs.
     */
    public interface OnTransferEndedListener
    {
        void onTransferEnded(FileTransfer fileTransfer, FileTransfer.Status fts);
    }

    /**
     * Byte tag of each chunk kind; fromByte maps any byte outside 1 to 6, including 0, to UNKNOWN.
     */
    public enum Type
    {
        UNKNOWN((byte) 0),
        SENDFILE((byte) 1),
        GETFILE((byte) 2),
        BODY((byte) 3),
        EOF((byte) 4),
        STATUS((byte) 5),
        ACK((byte) 6);

        private final byte mByte;

        Type(final byte value)
        {
            mByte = value;
        }

        public final byte getByte()
        {
            return mByte;
        }

        /**
         * @return the {@link FileTransfer.Type} associated to value.
         */
        public static Type fromByte(byte value)
        {
            Log.v("public Type fromByte(value='", value, "')");

            // For example, a byte of 4 fails the first three tests and returns EOF, while 9
            // reaches the last else and yields UNKNOWN.
            if (value == SENDFILE.mByte)
            {
                return SENDFILE;
            }
            else
            {
                if (value == GETFILE.mByte)
                {
                    return GETFILE;
                }
                else
                {
                    if (value == BODY.mByte)
                    {
                        return BODY;
                    }
                    else
                    {
                        if (value == EOF.mByte)
                        {
                            return EOF;
                        }
                        else
                        {
                            if (value == STATUS.mByte)
                            {
                                return STATUS;
                            }
                            else
                            {
                                if (value == ACK.mByte)
                                {
                                    return ACK;
                                }
                                else
                                {
                                    return UNKNOWN;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Source name that an ACK carries when the file is already cached; compared ignoring case, it
     * ends the transfer as OK without receiving any body.
     */
    private static final String CACHED_FLAG = "!!__cached__!!";
    private final StreamDvmConnection mDvmConnection;
    /**
     * Id given by the connection; it is written into every outgoing chunk and used to discard this
     * transfer when it ends.
     */
    private final int mId;

    // INTERFACE FOR EXPOSING THE TRANSFER STATE OUTSIDE
    private FileTransfer.OnTransferEndedListener mOnTransferEndedListener;

    private String mRequestedName = null;
    private String mSourceFileName = null;
    private File mTransferedFile = null;
    /**
     * Set by download; when true, the ACK creates a ByteArrayOutputStream whose bytes
     * getMemoryBuffer returns.
     */
    private boolean mInMemory = false;
    /**
     * Created on SENDFILE or ACK and reused if already set; EOF closes it and transferFinished
     * closes it again.
     */
    private OutputStream mOutputStream = null;
    /**
     * Stays NOT_AVAILABLE until transferFinished records the outcome.
     */
    private Status mStatus = Status.NOT_AVAILABLE;
    private boolean mIsCached = false;

    /**
     * Optional supplier of the destination stream; when it is null, createOutputStream opens a
     * file under the allowed directories.
     */
    private OnCreateOutputStreamListener mOnCreateOutputStreamListener;

    public interface OnCreateOutputStreamListener
    {
        OutputStream createOutputStream();
    }

    public FileTransfer(StreamDvmConnection connection, int fileTransferId, OnTransferEndedListener listener)
    {
        Log.v("public FileTransfer(dvmConnection='", connection,
                "', id='", fileTransferId, "', listener='", listener, "')");

        mDvmConnection = connection;
        mId = fileTransferId;
        mOnTransferEndedListener = listener;
    }

    public int getId()
    {
        return mId;
    }

    public String getRequestedFileName()
    {
        return mRequestedName;
    }

    public String getSourceFileName()
    {
        return mSourceFileName;
    }

    public boolean isInMemory()
    {
        return mInMemory;
    }

    /**
     * Returns a copy of the received bytes in memory mode and null otherwise; in memory mode the
     * buffer exists only after the ACK created it.
     */
    public byte[] getMemoryBuffer()
    {
        if (mInMemory)
        {
            ByteArrayOutputStream buffer = (ByteArrayOutputStream) mOutputStream;
            return buffer.toByteArray();
        }
        else
        {
            return null;
        }
    }

    public Status getTransferEndedStatus()
    {
        return mStatus;
    }

    public boolean isCached()
    {
        return mIsCached;
    }

    public void notifyTransferEndedListener()
    {
        Log.v("public void notifyTransferEndedListener()");

        // Notify the listener of the transfer being completed
        if (mOnTransferEndedListener != null)
        {
            mOnTransferEndedListener.onTransferEnded(this, mStatus);
        }
    }

    /**
     * Stores the destination settings and sends a GETFILE request; the reply arrives later through
     * process as an ACK or a STATUS. A null filter is sent as an empty string.
     */
    public void download(FileTransfer.OnCreateOutputStreamListener listener, String requestedName, String filter, boolean inMemory) throws UnsupportedEncodingException
    {
        Log.v("public void download(",
              "onCreateOutputStreamListener='", listener,
              "', requestedName='", requestedName,
              "', extensions='", filter,
              "', inMemory='", inMemory,
              "')");

        mOnCreateOutputStreamListener = listener;
        mRequestedName = requestedName;
        mInMemory = inMemory;

        final DvmFileTransferChunk chunk = DvmFileTransferChunk.createGetFile(
                this.getId(),
                AbstractDvmConnection.getEncoding(),
                mRequestedName,
                (filter != null ? filter : ""));

        mDvmConnection.getDvmWriter().write(chunk);
    }

    public void process(FileTransfer.Type fileTransferType, ByteBuffer chunk)
    {
        Log.v("public void process(", "type='", fileTransferType, "', buffer='", chunk, "')");

        switch (fileTransferType)
        {
            // The leading int is skipped before the source name is read.
            case SENDFILE:
                chunk.getInt();

                mSourceFileName = readString(chunk);

                try
                {
                    if (mOutputStream == null)
                    {
                        mOutputStream = (mOnCreateOutputStreamListener != null
                                ? mOnCreateOutputStreamListener.createOutputStream()
                                : createOutputStream());
                    }

                    // Acknowledges with the source name so that the peer starts sending BODY
                    // chunks.
                    write(DvmFileTransferChunk.createAck(
                            getId(),
                            AbstractDvmConnection.getEncoding(),
                            mSourceFileName));
                }
                // If unable to open the destination file
                catch (IOException ioe)
                {
                    Log.e("[VM] Unable to open the file '",
                            mSourceFileName, "' for writing", ioe);

                    write(DvmFileTransferChunk.createStatus(
                            getId(),
                            FileTransfer.Status.DESTINATION_ERROR));

                    // Closes whatever stream exists and removes this transfer from the connection.
                    transferFinished(FileTransfer.Status.DESTINATION_ERROR);
                }
                break;

            case GETFILE:
                // Reads a path and a colon-separated extension list; for example, "png:jpg"
                // becomes two filters, and an empty string becomes none.
                final String path = readString(chunk);
                final String strExt = readString(chunk);

                final String[] exts = (strExt.isEmpty() ? new String[0] : strExt.split(":"));

                // The whole upload runs on the calling thread before process returns.
                uploadFile(path, exts);

                break;

            case BODY:
                try
                {
                    // Writes every byte from the buffer position to the end of its backing array,
                    // which is the payload that follows what was already read.
                    if (mOutputStream != null)
                    {
                        // Write to the Local file
                        mOutputStream.write(
                                chunk.array(),
                                chunk.position(),
                                chunk.array().length - chunk.position());
                    }
                    else
                        throw new IOException("Output stream isn't defined");
                }
                catch (IOException ioe)
                {
                    Log.e("[VM] Unable to write to the file '",
                            mSourceFileName, "'", ioe);

                    write(DvmFileTransferChunk.createStatus(
                            getId(),
                            FileTransfer.Status.DESTINATION_ERROR));

                    transferFinished(FileTransfer.Status.DESTINATION_ERROR);
                }
                break;

            case EOF:
                try
                {
                    if (mOutputStream != null)
                    {
                        mOutputStream.close();

                        // Reports OK to the peer first, then ends the transfer locally.
                        write(DvmFileTransferChunk.createStatus(
                                getId(),
                                FileTransfer.Status.OK));

                        transferFinished(FileTransfer.Status.OK);
                    }
                    else
                        throw new IOException("Output stream isn't defined");
                }
                catch (IOException ioe)
                {
                    Log.e("[VM] Unable to close the file'",
                            mSourceFileName, "'", ioe);

                    write(DvmFileTransferChunk.createStatus(
                            getId(),
                            FileTransfer.Status.DESTINATION_ERROR));

                    transferFinished(FileTransfer.Status.DESTINATION_ERROR);
                }
                break;

            case STATUS:
                // Null when the peer sends a code that no constant matches.
                final FileTransfer.Status fts = FileTransfer.Status.fromValue(chunk.getInt());

                transferFinished(fts);

                break;

            case ACK:
                // The ACK answers a download request, and its payload is the source name.
                mSourceFileName = readString(chunk);

                // Binary cached
                if (mSourceFileName.equalsIgnoreCase(CACHED_FLAG))
                {
                    mIsCached = true;
                    transferFinished(FileTransfer.Status.OK);
                }
                // Binary is kept in memory
                else if (mInMemory)
                {
                    // Memory mode ignores both the listener and createOutputStream and always
                    // starts an empty buffer.
                    mOutputStream = new ByteArrayOutputStream();
                }
                // Binary is not in cache
                else
                {
                    try
                    {
                        if (mOutputStream == null)
                        {
                            mOutputStream = (mOnCreateOutputStreamListener != null
                                    ? mOnCreateOutputStreamListener.createOutputStream()
                                    : createOutputStream());
                        }
                    }
                    // If unable to open the destination file
                    catch (IOException ioe)
                    {
                        Log.e("[VM] Unable to open the file '",
                                mSourceFileName, "' for writing", ioe);

                        write(DvmFileTransferChunk.createStatus(
                                getId(),
                                FileTransfer.Status.DESTINATION_ERROR));

                        transferFinished(FileTransfer.Status.DESTINATION_ERROR);
                    }
                }
                break;

            default:
                // Reached for UNKNOWN, the only Type without a case of its own.
                Log.e("[VM] Unknown file transfer state", fileTransferType.getByte());

                break;
        }
    }

    /**
     * Sends the local file as an ACK, then BODY chunks, then EOF; a failure to find, open or read
     * it sends SOURCE_ERROR instead. The stream is closed in finally, and this side does not call
     * transferFinished.
     */
    private void uploadFile(String path, String[] filters)
    {
        Log.v("private void uploadFile(path='", path, "', extensions='", filters, "')");

        InputStream inputStream = null;

        try
        {
            // Returns null when no matching file exists, which leads to SOURCE_ERROR below.
            inputStream = UriHelper.getInputStreamFromPath(mDvmConnection.getActivity(), path, filters);

            if (inputStream != null)
            {
                // File found in the local storage
                write(DvmFileTransferChunk.createAck(getId(), AbstractDvmConnection.getEncoding(), path));

                int length = 0;

                while (length != -1)
                {
                    // A fresh 32768-byte buffer for each read means no chunk shares an array with
                    // the next read; for example, reads of 32768, 32768 and 6144 bytes give three
                    // BODY chunks, then -1 ends the loop.
                    byte[] buffer = new byte[32 * 1024];
                    length = inputStream.read(buffer);

                    if (length != -1)
                    {
                        // There is more data to transfer
                        write(new DvmFileTransferChunk(Type.BODY, getId(), buffer, 0, length));
                    }
                }

                // There is no more data to transfer
                write(new DvmFileTransferChunk(Type.EOF, getId()));
            }
            else
            {
                write(DvmFileTransferChunk.createStatus(getId(), Status.SOURCE_ERROR));
            }
        }
        catch (FileNotFoundException e)
        {
            // The input stream couldn't be opened
            Log.e("[VM] File '", path, "' not found on the disk", e);

            write(DvmFileTransferChunk.createStatus(getId(), Status.SOURCE_ERROR));
        }
        catch (IOException e)
        {
            write(DvmFileTransferChunk.createStatus(getId(), Status.SOURCE_ERROR));
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
    }

    /**
     * Reads an int length and then that many bytes, of which the last is skipped and not decoded.
     * For example, a length of 5 decodes 4 bytes and moves the position by 5, and a length of 0
     * gives "". If decoding fails, "" is returned but the position still moves.
     */
    private String readString(ByteBuffer buffer)
    {
        Log.v("private String readString(buffer='", buffer, "')");

        String filename = "";

        final int len = buffer.getInt();
        final int fnLen = (len > 0 ? len - 1 : len);

        try
        {
            filename = new String(
                    buffer.array(),
                    buffer.position(),
                    fnLen,
                    AbstractDvmConnection.getEncoding());
        }
        catch (UnsupportedEncodingException ex)
        {
            Log.e("[VM] Unable to decode the file transfer string", ex);
        }

        ((Buffer) buffer).position(buffer.position() + len);

        return filename;
    }

    /**
     * Every outgoing chunk goes through the connection's writer.
     */
    private void write(DvmChunk chunk)
    {
        Log.v("private void write(chunk='", chunk, "')");

        mDvmConnection.getDvmWriter().write(chunk);
    }

    /**
     * Sets the status before notifying so that the listener's getters see the final value, and
     * closes the stream first so a file is complete when the listener runs. Closing a
     * ByteArrayOutputStream has no effect, so getMemoryBuffer still works. Close errors are
     * ignored so the listener is always called.
     */
    private void transferFinished(Status status)
    {
        Log.v("private void transferFinished(status='", status, "')");

        mStatus = status;

        if (mOutputStream != null)
        {
            try
            {
                mOutputStream.close();
            }
            catch (IOException ignored)
            {
            }
        }

        notifyTransferEndedListener();

        mDvmConnection.discardFileTransfer(getId());
    }

    /**
     * Ends the transfer locally as ABORTED without sending anything to the peer.
     */
    public void cancel()
    {
        Log.v("public void cancel()");

        transferFinished(FileTransfer.Status.ABORTED);
    }

    /**
     * Create the ouput stream based on the correct path and real file name.
     *
     * @return FileOutputStream
     * @throws IOException
     */
    private FileOutputStream createOutputStream() throws IOException
    {
        Log.v("private FileOutputStream createOutputStream()");

        // Prefers the requested name over the sender's name, and turns backslashes into slashes,
        // so dir\a.txt becomes dir/a.txt.
        final String path = (mRequestedName != null ? mRequestedName : mSourceFileName);
        final File f = new File(path.replaceAll("\\\\", "/"));

        mTransferedFile = new File(f.getPath());
        // Rejects paths outside the allowed roots before any directory is created.
        if (!isFileWritable(mTransferedFile))
        {
            throw new IOException("File not writable in path " + mTransferedFile.getPath());
        }

        final File parent = mTransferedFile.getParentFile();

        // A failed mkdirs is not reported here; the FileOutputStream constructor then throws
        // FileNotFoundException.
        if (parent != null && !parent.exists()) {
            if ( parent.mkdirs() ) {
                Log.d("[VM] Created parent directory '" + parent.getPath() + "'");
            }
        }

        return new FileOutputStream(mTransferedFile);
    }

    /**
     * Allowed roots: the public appdata cache, the public root, the private resources cache and
     * this connection's private cache.
     */
    private String[] getWritablePaths()
    {
        String[] paths =
                {
                        Path.getPublicAppdataCachePath(mDvmConnection.getConnectivityService()),
                        Path.getPublicRootPath(mDvmConnection.getConnectivityService()),
                        Path.getPrivateFglResourcesCachePath(mDvmConnection.getConnectivityService()),
                        Path.getPrivateAppCacheRootPath(mDvmConnection.getConnectivityService(), mDvmConnection.getId())
                };
        return paths;
    }

    /**
     * Compares canonical paths so that ".." segments and symbolic links are resolved before the
     * prefix test; appending a separator makes root /a/cache accept /a/cache/x but not /a/cacheX.
     * Any IOException ends the search and returns false.
     */
    private boolean isFileWritable(File f)
    {
        boolean ret = false;
        for ( String rootPath : getWritablePaths() )
        {
            File path = new File(rootPath);
            try
            {
                final String root = path.getCanonicalPath();
                final String target = f.getCanonicalPath();
                if (target.equals(root)
                        || target.startsWith(root.endsWith(File.separator) ? root : root + File.separator))
                {
                    ret = true;
                    break;
                }
            }
            catch (IOException e)
            {
                ret = false;
                break;
            }
        }
        return ret;
    }

    /**
     * The file opened by createOutputStream; it stays null for memory mode and for streams
     * supplied by the listener.
     */
    public File getTransferedFile()
    {
        return mTransferedFile;
    }

    /**
     * Returns the same value as getTransferEndedStatus.
     */
    public Status getStatus() {
        return mStatus;
    }
}
