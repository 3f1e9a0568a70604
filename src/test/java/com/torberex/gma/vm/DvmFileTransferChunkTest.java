/*
 * Checks the bytes that DvmFileTransferChunk writes to a DataOutputStream by reading them back
 * with big-endian ByteBuffer reads at fixed offsets. The length field comes twice and counts the
 * transfer type, the id and the payload, but not the FILE_TRANSFER byte.
 */
package com.torberex.gma.vm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** The file transfer chunk as it goes on the stream: [length][length][FILE_TRANSFER][transfer type][id][payload]. */
@RunWith(RobolectricTestRunner.class)
public class DvmFileTransferChunkTest {

    @Test
    public void getFileRequestCarriesZeroEndedStringsAfterTypeAndId() throws IOException {
        ByteBuffer chunk = written(DvmFileTransferChunk.createGetFile(-3, "UTF-8", "é.png", ".png;.PNG;"));
        int length = chunk.getInt();
        assertEquals(length, chunk.getInt());
        // After the two ints are read, remaining still holds the FILE_TRANSFER byte, hence the
        // minus one.
        assertEquals(length, chunk.remaining() - 1);
        assertEquals(DvmChunk.Type.FILE_TRANSFER.getByte(), chunk.get());
        assertEquals(FileTransfer.Type.GETFILE.getByte(), chunk.get());
        assertEquals(-3, chunk.getInt());
        // "é.png" takes six UTF-8 bytes, so its length field reads 7 with the ending zero.
        assertEquals("é.png", string(chunk));
        assertEquals(".png;.PNG;", string(chunk));
        assertEquals(0, chunk.remaining());
    }

    @Test
    public void statusAndBodyChunks() throws IOException {
        ByteBuffer status = written(DvmFileTransferChunk.createStatus(7, FileTransfer.Status.SOURCE_ERROR));
        // 9 counts the transfer type (1), the id (4) and the status int (4).
        assertEquals(9, status.getInt(0));
        assertEquals(FileTransfer.Type.STATUS.getByte(), status.get(9));
        // Offsets are 0 and 4 for the lengths, 8 for the chunk type, 9 for the transfer type, 10
        // for the id and 14 for the status.
        assertEquals(4, status.getInt(14));

        ByteBuffer body = written(new DvmFileTransferChunk(FileTransfer.Type.BODY, 7, new byte[]{1, 2, 3, 4}, 0, 3));
        // Only the first three array bytes are sent, so the length is 1 + 4 + 3.
        assertEquals(8, body.getInt(0));
        // 17 is the two lengths (8), the chunk type (1) and the 8 counted bytes; byte 16 is the
        // last one sent, 3.
        assertEquals(17, body.limit());
        assertEquals(3, body.get(16));
    }

    private static ByteBuffer written(DvmChunk chunk) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        chunk.write(new DataOutputStream(bytes));
        return ByteBuffer.wrap(bytes.toByteArray());
    }

    /** As the runtime reads it: the length counts the ending zero. */
    private static String string(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.getInt()];
        buffer.get(bytes);
        assertEquals(0, bytes[bytes.length - 1]);
        return new String(bytes, 0, bytes.length - 1, StandardCharsets.UTF_8);
    }
}
