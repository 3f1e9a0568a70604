/*
 * Locates a VM log file, such as stdout.log or stderr.log, in the log directory of the newest
 * numeric connection directory under the private connections cache.
 */
package com.torberex.gma.vm;

import android.content.Context;

import com.torberex.gma.core.Path;
import com.torberex.gma.core.android.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Comparator;

public class FglResourcesHelper {

	public static File getFGLVMStderrFile(Context aContext) throws FileNotFoundException {
		return getFGLVMLogFileFromName(aContext, "stderr.log");
	}

	public static File getFGLVMStdoutFile(Context aContext) throws FileNotFoundException{
		return getFGLVMLogFileFromName(aContext, "stdout.log");
	}

	/**
	 * Connection directory names are sorted by numeric connection ID and walked from the last one.
	 */
	public static File getFGLVMLogFileFromName(Context aContext, String aFileName) throws FileNotFoundException {
		File cachePath = new File(Path.getPrivateCacheConnectionsPath(aContext));
		// list() returns null when the path is missing or is not a directory, and that case falls
		// through to the final FileNotFoundException.
		String[] connectionsIdDirectories = cachePath.list();

		if (connectionsIdDirectories != null) {
			Arrays.sort(connectionsIdDirectories, new Comparator<String>() {
				@Override
				public int compare(String aLeft, String aRight) {
					Long left = parseConnectionId(aLeft);
					Long right = parseConnectionId(aRight);
					if (left != null && right != null) {
						return left.compareTo(right);
					}
					if (left == null && right == null) {
						return aLeft.compareTo(aRight);
					}
					// Non-numeric names sort before every numeric one, so the backward walk meets
					// the highest connection ID first. Example: "tmp", "10", "9" sorts to "tmp",
					// "9", "10", whereas plain string order would put "10" before "9".
					return left == null ? -1 : 1;
				}
			}); // Sort the connection IDs, then look from the last one

			for (int i = connectionsIdDirectories.length - 1; i >= 0; i--) {
				try {
					long connectionId = Long.parseLong(connectionsIdDirectories[i]);
					File fglVMLogFile = new File(Path.getPrivateAppVMLogsCachePath(aContext, connectionId), aFileName);
					if (fglVMLogFile.exists()) {
						return fglVMLogFile;
					} else {
						// Only the highest-numbered connection is checked: if the file is missing
						// there, this throws at once instead of trying older connections.
						throw new FileNotFoundException("FGL log file path " + fglVMLogFile.getAbsolutePath() + " doesn't exist");
					}
				}
				catch (NumberFormatException e) {
					// Reached only for non-numeric names, which sort first and so come last in the
					// walk.
					Log.e("[VM] Unable to convert '", connectionsIdDirectories[i], "' to a connection ID");
				}
			}
		}

		throw new FileNotFoundException("FGL log file " + aFileName + " not found");
	}

	private static Long parseConnectionId(String aName) {
		try {
			return Long.parseLong(aName);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
