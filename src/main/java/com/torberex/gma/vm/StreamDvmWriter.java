package com.torberex.gma.vm;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.monitor.debug.DebugService;
import com.torberex.gma.vm.connection.StreamDvmConnection;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Buffered DVM writer.
 */
public class StreamDvmWriter implements Runnable {

    private static final Object POISON = new Object();
    private static final byte[] EMPTY_ORDER = {'\n'};

    private final DataOutputStream mOutputStream;

    private boolean mIsStopped;
    private int mCommandId = 0;
    private final BlockingQueue<Object> mPendingData = new LinkedBlockingQueue<>();

    /**
     * Constructor.
     *
     * @param dvmConnection The DVM connection to whom the data will be sent.
     * @param outputStream  The (buffered) output stream to use.
     */
    public StreamDvmWriter(StreamDvmConnection dvmConnection, BufferedOutputStream outputStream, String procId) {
        Log.v("public StreamDvmWriter(dvmConnection='", dvmConnection, "', outputStream='", outputStream, "', procId='", procId, "')");

        mOutputStream = new DataOutputStream(outputStream);
    }

    public void start() {
        Log.v("public void start()");

        (new Thread(this, "StreamDvmWriter")).start();
    }

    @Override
    public void run() {
        try {
            Object chunk;
            while ((chunk = mPendingData.take()) != POISON) {
                ((DvmChunk) chunk).write(mOutputStream);
                mOutputStream.flush();
            }
        } catch (InterruptedException ex) {
            Log.e("[VM] Interrupting BlockingQueue.take should never happen", ex);
        } catch (IOException e) {
            Log.e(e);
        }
        Log.d("DVM writer thread stopped");
    }

    /**
     * Sends an empty line.
     */
    public final void writeEmpty() {
        Log.v("public void writeEmpty()");
        write(new DvmChunk(DvmChunk.Type.AUI, EMPTY_ORDER));
        Log.d("[VM] AUI written");
    }

    /**
     * Sends an AUI to the VM wrapped in an "event _om" line carrying a command ID.
     * Delegates once the AUI has been encoded to bytes to {@link #write(DvmChunk)}.
     *
     * @param content The AUI to send.
     */
    public final void writeAui(String content) {
        Log.v("public void writeAui(content='", content, "')");

        content = "event _om " + (mCommandId++) + "{}{" + content + "}\n";
        Log.d(content);
        if (DebugService.isRunning()) DebugService.getInstance().appendLog(content);
        try {
            write(new DvmChunk(DvmChunk.Type.AUI, content.getBytes(StreamDvmConnection.getEncoding())));
            Log.d("[VM] AUI written");
        } catch (UnsupportedEncodingException e) {
            // Shouldn't happen
            Log.e("[VM] Unsupported encoding. Shouldn't happen", e);
        }
    }

    public void write(DvmChunk chunk) {
        Log.v("public void write(chunk='", chunk, "')");

        if (!mIsStopped) {
            try {
                mPendingData.put(chunk);
            } catch (InterruptedException ex) {
                Log.e("[VM] Interrupting BlockingQueue.put should never happen", ex);
            }
        }
    }

    /**
     * Stops the writer.
     */
    public void stop() {
        Log.v("public void stop()");

        Log.d("Stop dvm writer thread");
        mIsStopped = true;
        mPendingData.clear();
        mPendingData.add(POISON);
    }
}
