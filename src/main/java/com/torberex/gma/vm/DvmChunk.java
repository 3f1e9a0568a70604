package com.torberex.gma.vm;

import com.torberex.gma.core.android.Log;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A Dvm chunk corresponds to one entity within the dvm message and is written
 * as: [CONTENT_LENGTH(DvmInt)] [CONTENT_LENGTH(DvmInt)] [TYPE(byte)]
 * [BYTE_N] ... [BYTE_N] <br>
 * [CONTENT_LENGTH] = Length of the 'content' field, here [BYTE_N] <br>
 * [TYPE] = The type of the chunk <br>
 * [BYTE_N] = Some byte as a part of the data, with N >= 0
 */
public class DvmChunk {

	/**
	 * These byte values go on the wire. fromByte maps any unlisted byte to UNKNOWN.
	 */
	public static enum Type {
		RAW((byte) -1),
		UNKNOWN((byte) 0),
		AUI((byte) 1),
		PING((byte) 2),
		INTERRUPT((byte) 3),
		CLOSE((byte) 4),
		FILE_TRANSFER((byte) 5);

		private final byte mByte;

		private Type(final byte aValue) {
			mByte = aValue;
		}

		public final byte getByte() {
			return mByte;
		}

		public static Type fromByte(final byte aValue) {
		 	Log.v("public Type fromByte(value='", aValue, "')");
			if (aValue == RAW.getByte()) {
				return RAW;
			} else if (aValue == AUI.getByte()) {
				return AUI;
			} else if (aValue == PING.getByte()) {
				return PING;
			} else if (aValue == INTERRUPT.getByte()) {
				return INTERRUPT;
			} else if (aValue == CLOSE.getByte()) {
				return CLOSE;
			} else if (aValue == FILE_TRANSFER.getByte()) {
				return FILE_TRANSFER;
			} else {
				return UNKNOWN;
			}
		}
	}

	/** The chunk type. */
	public Type mType = null;

	/** The chunk data. */
	public byte[] mData = null;

	/**
	 * Instantiates a new dvm chunk.
	 */
	public DvmChunk() {
		this(Type.UNKNOWN, null);
		Log.v("public DvmChunk()");
	}

	/**
	 * Instantiates a new dvm chunk with a specific type without data (data is
	 * null).
	 * 
	 * @param type
	 *            The type of the chunk
	 */
	public DvmChunk(Type type) {
		this(type, null);
		Log.v("public DvmChunk(type='", type, "')");
	}

	/**
	 * Instantiates a new dvm chunk.
	 * 
	 * @param type
	 *            The type of the chunk
	 * @param data
	 *            The serialized data of the chunk
	 */
	public DvmChunk(Type type, byte[] data) {
		Log.v("public DvmChunk(type='", type, "', data='", data, "')");
		mType = type;
		mData = data;
	}

	/**
	 * Content length of the chunk (not including the complete length).
	 * 
	 * @return the content length
	 */
	public int getContentLength() {
		// Null data counts as zero length, matching write, which then emits no payload.
		return mData == null ? 0 : mData.length;
	}

	/**
	 * Complete length of the chunk.
	 * 
	 * @return the complete length
	 */
	public int getCompleteLength() {
		// Two 4-byte length ints plus one type byte. For example, 10 data bytes give 19.
		return 4 + 4 + 1 + getContentLength();
	}

	/**
	 * Write the chunk to the provided data stream.
	 * 
	 * @param stream
	 *            the stream
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public void write(DataOutputStream stream) throws IOException {
		Log.v("public void write(stream='", stream, "')");
		int contentLen = getContentLength();
		
		// The length is written twice, as in the chunk layout above.
		stream.writeInt(contentLen);
		stream.writeInt(contentLen);
		stream.writeByte(mType.getByte());
		if (mData != null) {
			stream.write(mData);
		}
	}
}
