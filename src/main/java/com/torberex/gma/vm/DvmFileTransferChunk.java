package com.torberex.gma.vm;

import com.torberex.gma.core.android.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * After the usual chunk header, a transfer type byte and a transfer id int come before the
 * payload.
 */
public class DvmFileTransferChunk extends DvmChunk {
	
	public FileTransfer.Type mFileTransferType = null;
	public int mFileTransferId = -1;
	public int mLength = 0;
	public int mOffset = 0;
	
	/**
	 * Instantiates a new dvm File Transfer chunk.
	 * 
	 * @param ftType
	 *            The type of File Transfer data
	 * @param ftId
	 *            The id for the current File Transfer
	 */
	public DvmFileTransferChunk(FileTransfer.Type ftType, int ftId) {
		// With no payload the content is only the 5 bytes of id and type.
		this(ftType, ftId, null, 0, 0);
		Log.v("public DvmFileTransferChunk(type='", ftType, "', id='", ftId, "')");
	}
	
	/**
	 * Instantiates a new dvm File Transfer chunk.
	 * 
	 * @param ftType
	 *            The type of File Transfer data
	 * @param ftId
	 *            The id for the current File Transfer
	 * @param data
	 *            The serialized data of the chunk for parameters
	 */
	public DvmFileTransferChunk(FileTransfer.Type ftType, int ftId, byte[] data) {
		// The whole array is the payload. Null data gives length 0.
		this(ftType, ftId, data, 0, data == null ? 0 : data.length);
		Log.v("public DvmFileTransferChunk(type='", ftType, "', id='", ftId, "', data='", data, "')");
	}
	
	public DvmFileTransferChunk(FileTransfer.Type ftType, int ftId, byte[] data, int offset, int length) {
		super (Type.FILE_TRANSFER, data);
		
		Log.v("public DvmFileTransferChunk(type='", ftType, "', id='", ftId, "', data='", data, "', offset='", offset, "', length='", length, "')");
		mFileTransferType = ftType;
		mFileTransferId = ftId;
		mOffset = offset;
		mLength = length;
	}
	
	/**
	 * Content length of the chunk (not including the complete length).
	 * 
	 * @return the content length
	 */
	@Override
	public int getContentLength() {
		/* Transfer id (int) and transfer type (byte) precede the data */
		return 4 + 1 + mLength;
	}
	
	/**
	 * Write the chunk to the provided data stream.
	 * 
	 * @param stream
	 *            the stream
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	@Override
	public void write(DataOutputStream stream) throws IOException {
		Log.v("public void write(stream='", stream, "')");
		// For example, 10 payload bytes at offset 0 give a contentLen of 15 and a complete length
		// of 24.
		int contentLen = 4 + 1 + mLength;
		
		stream.writeInt(contentLen);
		stream.writeInt(contentLen);
		stream.writeByte(mType.getByte());
		// Type byte first, then id int; this matches the 4 + 1 in getContentLength.
		stream.writeByte(mFileTransferType.getByte());
		stream.writeInt(mFileTransferId);
		if (mData != null) {
			stream.write(mData, mOffset, mLength);
		}
	}

	static public DvmFileTransferChunk createGetFile(int id, String encoding, String filename, String extensions) throws UnsupportedEncodingException {
		Log.v("public DvmFileTransferChunk createGetFile(id='", id, "', encoding='", encoding, "', filename='", filename, "', extensions='", extensions, "')");
		// Both strings must be non-null. An unsupported encoding propagates to the caller.
		byte[] filenameBytes = filename.getBytes(encoding);
		byte[] extensionsBytes = extensions.getBytes(encoding);
		// Each string is sent as an int length, its bytes, then a zero byte. For example, "a.txt"
		// and "txt" in a single-byte encoding take 4+5+1 + 4+3+1 = 18 bytes.
		ByteBuffer fileTransferParamBuffer = ByteBuffer.allocate(4 + filenameBytes.length + 1 + 4 + extensionsBytes.length + 1);
		
		/* put the important length in the content (+1 for the trailing '0' of the zero terminated string */
		fileTransferParamBuffer.putInt(filenameBytes.length + 1);
		fileTransferParamBuffer.put(filenameBytes);
		fileTransferParamBuffer.put((byte)'\0');
		fileTransferParamBuffer.putInt(extensionsBytes.length + 1);
		fileTransferParamBuffer.put(extensionsBytes);
		fileTransferParamBuffer.put((byte)'\0');
		
		return new DvmFileTransferChunk(FileTransfer.Type.GETFILE, id, fileTransferParamBuffer.array());
	}
	
	static public DvmFileTransferChunk createStatus(int id, FileTransfer.Status status) {
		Log.v("public DvmFileTransferChunk createStatus(id='", id, "', status='", status, "')");
		// The status is one 4-byte int in ByteBuffer's default big-endian order.
		ByteBuffer fileTransferParamBuffer = ByteBuffer.allocate(4);
		
		fileTransferParamBuffer.putInt(status.getValue());
		
		return new DvmFileTransferChunk(FileTransfer.Type.STATUS, id, fileTransferParamBuffer.array());
	}
	
	/**
	 * Unlike createGetFile, an encoding failure is only logged. The ACK is then built with null
	 * data and an empty payload.
	 */
	static public DvmFileTransferChunk createAck(int id, String encoding, String filename) {
		byte[] fileTransferData = null;

		Log.v("public DvmFileTransferChunk createAck(id='", id, "', encoding='", encoding, "', filename='", filename, "')");
		try {
			byte[] filenameBytes = filename.getBytes(encoding);
			ByteBuffer fileTransferParamBuffer = ByteBuffer.allocate(4 + filenameBytes.length + 1);

			/* put the important length in the content, */
			/* +1 for the trailing '0' of the zero terminated string */
			fileTransferParamBuffer.putInt(filenameBytes.length + 1);
			fileTransferParamBuffer.put(filenameBytes);
			/* Adds the \0 at the end */
			fileTransferParamBuffer.put((byte)'\0');
			fileTransferData = fileTransferParamBuffer.array();
		} catch (UnsupportedEncodingException e) {
			Log.e("[VM] Unable to encode file transfer parameters", e);
		}

		return new DvmFileTransferChunk(FileTransfer.Type.ACK, id, fileTransferData);
	}
}
