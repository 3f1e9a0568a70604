/*
 * Runs a background thread that reads the VM input stream and turns what it reads into
 * android.os.Message events for an application Handler. Reading starts in raw mode, where each
 * newline-ended line is classified by its prefix. A meta line, or the later filetransfer line when
 * universal rendering runs over a remote connection, switches the reader to encapsulated mode,
 * which reads length-prefixed typed chunks. Each message goes through postEvent into a pending
 * queue guarded by mHandlerLock and is flushed to the Handler as soon as one is set. An
 * IOException ends the thread after a CLOSE message is posted and the connection is closed.
 */
package com.torberex.gma.vm;

import android.os.Handler;
import android.os.Message;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.monitor.debug.DebugService;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.RemoteDvmConnection;
import com.torberex.gma.vm.connection.StreamDvmConnection;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * Buffered DVM reader.
 */
public class StreamDvmReader implements Runnable {

    /**
     * DataInputStream supplies the big-endian readInt used for chunk headers and the readByte used
     * in raw mode.
     */
    private final DataInputStream mInputStream;
    private Handler mApplicationHandler;
    /**
     * Set by stop under mHandlerLock; from then on postEvent drops every message.
     */
    private boolean mIsStopped;
    private final StreamDvmConnection mDvmConnection;

    private final int DEFAULT_BUFFER_SIZE = 1024 * 4;
    /**
     * Holds the start of an AUI line whose newline has not arrived yet, so a line split across
     * chunks is joined.
     */
    private final ByteArrayOutputStream mAuiDataBuffer = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);

    /**
     * Messages waiting for a handler, sent in FIFO order by tryDispatchEvents.
     */
    private final LinkedList<Message> mPendingData = new LinkedList<>();
    private final Object mHandlerLock = new Object();
    /**
     * Changed only on the reader thread inside run; false means newline-ended raw lines are read.
     */
    private boolean mIsEncapsulated = false;


    public StreamDvmReader(StreamDvmConnection dvmConnection, BufferedInputStream inputStream) {
        Log.v("public StreamDvmReader(dvmConnection='", dvmConnection, "', inputStream='", inputStream, "')");

        mDvmConnection = dvmConnection;
        mInputStream = new DataInputStream(inputStream);
    }

    /**
     * The encoding is checked before the thread starts, because raw lines and AUI text are decoded
     * with it.
     */
    public void start() {
        Log.v("public void start()");
        Log.d("[STREAM-DEBUG] Starting the stream dvm reader thread");

        if (!Charset.isSupported(StreamDvmConnection.getEncoding())) {
            // This shouldn't happen.
            throw new UnsupportedCharsetException(StreamDvmConnection.getEncoding());
        }

        (new Thread(this, "StreamDvmReader")).start();
    }

    /**
     * Sends any messages that were queued while no handler was set.
     */
    public void setHandler(Handler handler) {
        Log.v("public void setHandler(handler='", handler, "')");

        synchronized (mHandlerLock) {
            mApplicationHandler = handler;
            tryDispatchEvents();
        }
    }

    /**
     * Loops over chunks until one yields a message to return. PING and FILE_TRANSFER chunks are
     * consumed without one, and AUI lines that are not last in their chunk are posted directly.
     * Any other chunk type returns a message whose what is its type byte and which carries no
     * object.
     */
    private Message readEncapsulatedPacket() throws IOException {
        Log.v("private Message readEncapsulatedPacket()");

        while (true) {
            DvmChunk chunk = readChunk();

            Message msg;
            switch (chunk.mType) {
                case AUI: {
                    int startIndex = 0;
                    // Example: chunk "a\nbc" finds '\n' at index 1 and posts "a\n", because index
                    // 2 < 4. "bc" then has no newline and is buffered. If the next chunk is "d\n",
                    // the buffer is not empty, so "bcd\n" is built and returned.
                    while (startIndex < chunk.mData.length) {
                        int eolIndex = -1;
                        for (int i = startIndex; i < chunk.mData.length; ++i) {
                            if (chunk.mData[i] == '\n') {
                                eolIndex = i;
                                break;
                            }
                        }

                        if (0 <= eolIndex) {
                            // The length includes the newline, so each AUI string keeps its
                            // trailing '\n'.
                            int length = eolIndex - startIndex + 1;

                            if (mAuiDataBuffer.size() == 0) {
                                // No errors creating the String, because we checked for '\n'
                                String aui = new String(chunk.mData, startIndex, length, AbstractDvmConnection.getEncoding());
                                msg = Message.obtain(null, DvmChunk.Type.AUI.getByte(), aui);
                            }
                            else {
                                // FIXME: messy
                                mAuiDataBuffer.write(chunk.mData, startIndex, length);
                                msg = Message.obtain(null, DvmChunk.Type.AUI.getByte(), mAuiDataBuffer.toString(AbstractDvmConnection.getEncoding()));
                                mAuiDataBuffer.reset();
                            }

                            Log.d(msg.obj);
                            if (DebugService.isRunning()) {
                                DebugService.getInstance().appendLog((String) msg.obj);
                            }

                            // If bytes follow the newline, this line is posted now and scanning
                            // goes on. A line ending exactly at the chunk's end is returned, and
                            // run posts it.
                            if (eolIndex + 1 < chunk.mData.length) {
                                postEvent(msg);
                                startIndex = eolIndex + 1;
                                continue;
                            }
                            return msg;
                        }
                        else {
                            mAuiDataBuffer.write(chunk.mData, startIndex, chunk.mData.length - startIndex);
                            startIndex = chunk.mData.length;
                        }
                    }
                    // The chunk ended mid-line, so the outer loop reads another chunk to complete
                    // it.
                    break;
                }
                case PING:
                    break;
                case FILE_TRANSFER:
                    // The payload is one type byte, then a 4-byte id; process receives the buffer
                    // positioned after these 5 bytes.
                    ByteBuffer buffer = ByteBuffer.wrap(chunk.mData);
                    FileTransfer.Type type = FileTransfer.Type.fromByte(buffer.get());
                    int id = buffer.getInt();

                    mDvmConnection.doFileTransfer(id).process(type, buffer);
                    break;
                default:
                    return Message.obtain(null, chunk.mType.getByte());
            }
        }
    }

    /**
     * Wire format: int size, int length (must be at least size), one type byte, then size payload
     * bytes read into an array of the given length. The -1 and UNKNOWN checks make each header
     * field read only once, even when the payload needs several read calls; for example, size 10
     * read as 6 then 4 loops twice. Size 0 makes read return 0, which ends the loop with an empty
     * payload.
     */
    private DvmChunk readChunk() throws IOException {
        Log.v("private DvmChunk readChunk()");

        int bytesRead = -1;
        DvmChunk chunk = new DvmChunk();

        int size = -1;
        int written = 0;
        int singleWritten = 0;

        do {
            if (size == -1) {
                size = mInputStream.readInt();
                if (size < 0) {
                    throw new IOException("Invalid chunk size: " + size);
                }
            }
            if (bytesRead == -1) {
                bytesRead = mInputStream.readInt();
                if (bytesRead < size) {
                    throw new IOException("Invalid chunk length: " + bytesRead + " for size " + size);
                }
                chunk.mData = new byte[bytesRead];
            }
            if (chunk.mType == DvmChunk.Type.UNKNOWN) {
                chunk.mType = DvmChunk.Type.fromByte(mInputStream.readByte());
            }

            singleWritten = mInputStream.read(chunk.mData, written, size - written);
            if (singleWritten < 0) {
                throw new IOException("Stream ended before chunk was complete: " + written + " of " + size);
            }
            written += singleWritten;

        } while(size == -1 || chunk.mType == null  || (singleWritten > 0 && written < size));

        return chunk;
    }

    /**
     * Reads byte by byte up to and including '\n', then classifies the decoded line by prefix; an
     * end of stream surfaces as an IOException from readByte.
     */
    private RawData readRawString() throws IOException {
        Log.v("private String readRawString()");

        ByteArrayOutputStream rawBytes = new ByteArrayOutputStream();
        byte value;
        do {
            value = mInputStream.readByte();
            rawBytes.write(value);
        }
        while (value != '\n');
        String content = rawBytes.toString(StreamDvmConnection.getEncoding());
        if (DebugService.isRunning()) {
            DebugService.getInstance().appendLog(content);
        }
        Type type = Type.fromValue(content);

        return new RawData(type, content);
    }

    /**
     * Each pass handles one packet or raw line, then posts CONNECTION_ORDERS_ENDED, so the handler
     * sees one such marker per unit read.
     */
    @Override
    public void run() {

        while (true) {
            try {
                if (mIsEncapsulated) {
                	postEvent(readEncapsulatedPacket());
                }
                else {
                    final RawData rawData = readRawString();
                    Log.d("[STREAM-DEBUG] Got raw data ", rawData.getType().name());
                    switch (rawData.getType()) {
                        case META: {
                            // Parsing the meta.
                            Log.d("[STREAM-DEBUG] Parse VM meta");
                            mDvmConnection.parseVMMeta(rawData.getData());

                            // With universal rendering over a RemoteDvmConnection, the reader
                            // stays in raw mode and only asks for the meta filetransfer;
                            // encapsulation and bootstrap wait for the "filetransfer" line. Every
                            // other case switches now and posts PROCESS_BOOTSTRAP.
                            switch (mDvmConnection.getRendering().getType()) {
                                case UNIVERSAL: {
                                    if (mDvmConnection instanceof RemoteDvmConnection) {
                                        Log.d("[STREAM-DEBUG] Enabled meta filetransfer as connection is a remote dvm connection and rendering is universal");
                                        // Write the meta filetransfer request
                                        mDvmConnection.writeMetaFileTransfer();
                                    }
                                    else {
                                        mIsEncapsulated = true;
                                        Log.d("[STREAM-DEBUG] Enabling encapsulation");
                                        Log.d("[STREAM-DEBUG] Processing bootstrap after writing the client meta info");
                                        // Continue the bootstrap
                                        postEvent(Message.obtain(mApplicationHandler, Application.PROCESS_BOOTSTRAP));
                                    }
                                    break;
                                }
                                default:
                                    mIsEncapsulated = true;
                                    Log.d("[STREAM-DEBUG] Enabling encapsulation");
                                    Log.d("[STREAM-DEBUG] Processing bootstrap after writing the client meta info");
                                    postEvent(Message.obtain(mApplicationHandler, Application.PROCESS_BOOTSTRAP));
                                    break;
                            }

                            // We can notify the application about the new VM meta.
                            Log.d("[STREAM-DEBUG] Notify application meta has been received");
                            // Posted after any bootstrap message, so the handler receives them in
                            // that order.
                            postEvent(Message.obtain(mApplicationHandler, DvmChunk.Type.AUI.getByte(), rawData.getData()));
                            mDvmConnection.onVMMetaReceived();
                            break;
                        }
                        case META_FILE_TRANSFER: {
                            // The second way into encapsulated mode; the connection is told its
                            // client meta is now encapsulated too.
                            mIsEncapsulated = true;
                            Log.d("[STREAM-DEBUG] Enabling encapsulation after meta filetransfer");
                            mDvmConnection.setClientMetaIsEncapsulated(true);
                            Log.d("[STREAM-DEBUG] Processing bootstrap after meta filetransfer");
                            postEvent(Message.obtain(mApplicationHandler, Application.PROCESS_BOOTSTRAP));
                            break;
                        }
                        default:
                            break;
                    }
                }

                // Notify that a packet has been processed
                postEvent(Message.obtain(null, Application.CONNECTION_ORDERS_ENDED));
            }
            catch (IOException e) {
                // If stop already ran, postEvent drops this CLOSE message; the connection is
                // closed in either case.
                postEvent(Message.obtain(null, DvmChunk.Type.CLOSE.getByte()));
                mDvmConnection.close();
                Log.d("DVM reader thread stopped");
                return;
            }
        }
    }

    /**
     * Both callers already hold mHandlerLock, and the nested synchronized block re-enters it.
     * Without a handler, nothing is sent and the queue is kept.
     */
    private void tryDispatchEvents() {
        Log.v("private void tryDispatchEvents()");

        synchronized (mHandlerLock) {
            if (mApplicationHandler != null) {
                while (!mPendingData.isEmpty()) {
                    try {
                        mApplicationHandler.sendMessage(mPendingData.pop());
                    } catch (NoSuchElementException noSuchElt) {
                        Log.w("[STREAM-DEBUG] - No element in the pending list of orders");
                    }
                }
            }
        }
    }

    /**
     * Queues first and then flushes, so messages keep their order whether or not a handler exists
     * yet.
     */
    private void postEvent(Message msg) {
        Log.v("public void postEvent(msg='", msg, "')");

        synchronized (mHandlerLock) {
            if (!mIsStopped) {
                mPendingData.add(msg);
                tryDispatchEvents();
            }
        }
    }

    /**
     * Stops the reader.
     */
    public void stop() {
        Log.v("public void stop()");

        Log.d("Stop dvm reader thread");
        // Clearing and flagging under the lock means no message can be queued between the two
        // steps. The stream is closed after the lock is released.
        synchronized (mHandlerLock) {
            mPendingData.clear();
            mIsStopped = true;
        }
        try {
            mInputStream.close();
        } catch (IOException e) {
            Log.d(e);
        }
    }

    /**
     * One raw line together with the Type found from its prefix.
     */
    public class RawData {
        private final Type mType;
        private final String mData;

        RawData(final Type type, final String data) {
            mType = type;
            mData = data;
        }

        public Type getType() {
            return mType;
        }

        public String getData() {
            return mData;
        }
    }

    /**
     * fromValue tests constants in declaration order and returns the first prefix match, skipping
     * UNKNOWN's null flag. For example, "meta ..." gives META, "filetransfer ..." gives
     * META_FILE_TRANSFER, and anything else gives UNKNOWN.
     */
    public enum Type {
        META("meta"),
        META_FILE_TRANSFER("filetransfer"),
        UNKNOWN(null);

        private final String mStartWithFlag;

        Type(String startWithFlag) {
            mStartWithFlag = startWithFlag;
        }

        public String getStartWithFlag() {
            return mStartWithFlag;
        }

        public static Type fromValue(String value) {
            Log.v("public Type fromValue(value='", value, "')");

            for (Type state : values()) {
                if (state.getStartWithFlag() != null && value.startsWith(state.getStartWithFlag())) {
                    return state;
                }
            }
            return UNKNOWN;
        }
    }
}
