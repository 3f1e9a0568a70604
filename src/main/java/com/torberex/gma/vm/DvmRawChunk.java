/*
 * Writes a string's bytes in the connection encoding with none of the length and type header that
 * DvmChunk writes, so the complete length equals the content length. Example: META_FILE_TRANSFER
 * has 13 characters, which is 13 bytes in an ASCII-compatible encoding.
 */
package com.torberex.gma.vm;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.vm.connection.AbstractDvmConnection;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class DvmRawChunk extends DvmChunk {

	public static final String META_FILE_TRANSFER = "filetransfer\n";

	public DvmRawChunk(String meta) throws UnsupportedEncodingException {
		super(Type.RAW, meta.getBytes(AbstractDvmConnection.getEncoding()));
		Log.v("public DvmRawChunk(meta='", meta, "')");
	}

	@Override
	public int getCompleteLength() {
		return getContentLength();
	}

	@Override
	public void write(DataOutputStream stream) throws IOException {
		Log.v("public void write(stream='", stream, "')");
		stream.write(mData);
	}
}
