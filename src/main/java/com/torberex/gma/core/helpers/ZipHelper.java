/*
 * Extracts a zip file into a folder and packs a folder into a zip file. extract first deletes the
 * destination's direct entries. It then streams each zip entry to disk and skips any entry whose
 * canonical path falls outside the destination. compress collects relative paths through the
 * recursive generateFileList, filters them by include or exclude prefixes, and writes each kept
 * file as an entry. Both methods close their streams in nested finally blocks, so the underlying
 * file stream is closed even when closing the wrapper throws.
 */
package com.torberex.gma.core.helpers;

import com.torberex.gma.core.android.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.SystemUtils;

public class ZipHelper {
	final static int BUFFER = 2048;

	public static void extract( File sourceFile, File destFolderFile ) throws IOException {
		Log.v( "public void extract(sourceFile='", sourceFile, "', destFolderFile='", destFolderFile, "')" );

		// Each direct entry of an existing destination is passed to delete, and the result is not
		// checked.
		if( destFolderFile.exists() ) {
			File[] filesList = destFolderFile.listFiles();

			if( filesList != null ) {
				for( File file : filesList ) {
					file.delete();
				}
			}
		}

		if( !destFolderFile.exists() ) {
			if( destFolderFile.mkdirs() ) {
				Log.d( "[CORE] Created folder ", destFolderFile.getAbsolutePath() );
			}
		}

		// The trailing separator stops a sibling with the same prefix from matching. For example,
		// "/data/out2/x" does not start with "/data/out/".
		String destCanonicalPath = destFolderFile.getCanonicalPath() + File.separator;
		FileInputStream fileInputStream = new FileInputStream( sourceFile );
		ZipInputStream zipInputStream = new ZipInputStream( new BufferedInputStream( fileInputStream ) );

		try {
			ZipEntry zipEntry;

			while( ( zipEntry = zipInputStream.getNextEntry() ) != null ) {
				// Entry names may hold separators or "..". Resolving to a canonical path turns
				// "../x" into a path outside the destination before anything is written.
				File currentFile = new File( destFolderFile.getAbsolutePath(), zipEntry.getName() );

				// Skip entries that would be written outside the destination folder
				if( !currentFile.getCanonicalPath().startsWith( destCanonicalPath ) ) {
					Log.w( "[CORE] Skipped entry outside destination: ", zipEntry.getName() );
					continue;
				}

				if( zipEntry.isDirectory() ) {
					if( currentFile.mkdirs() ) {
						Log.d( "[CORE] Extracted ", currentFile.getAbsolutePath() );
					}
				}
				else {
					byte[] data = new byte[BUFFER];

					// Parent folders are created here because a file entry may come before its
					// directory entry, or have none.
					if( !currentFile.getParentFile().exists() ) {
						currentFile.getParentFile().mkdirs();
					}

					FileOutputStream fileOutputStream = new FileOutputStream( currentFile );
					BufferedOutputStream dest = new BufferedOutputStream( fileOutputStream, BUFFER );
					int currentByte;

					try {
						// read returns -1 at the end of the current entry, not the end of the
						// archive, so each file gets only its own bytes.
						while( ( currentByte = zipInputStream.read( data, 0, BUFFER ) ) != -1 ) {
							dest.write( data, 0, currentByte );
						}

						dest.flush();
					} finally {
						try {
							dest.close();
						} finally {
							fileOutputStream.flush();
							fileOutputStream.close();
						}
					}

					Log.d( "[CORE] Extracted ", currentFile.getAbsolutePath() );
				}
			}
		} catch( EOFException e ) {
			// An archive that ends in the middle of an entry is logged and rethrown. The finally
			// block still closes both input streams.
			Log.w( e.getMessage() );
			throw e;
		} finally {
			try {
				zipInputStream.close();
			} finally {
				fileInputStream.close();
			}
		}

		if( SystemUtils.IS_OS_WINDOWS ) {
			System.gc();
		}
	}

	public static void compress( File sourceFolderFile, File destFile ) throws IOException {
		Log.v( "public void compress(sourceFolderFile='", sourceFolderFile, "', destFile='", destFile, "')" );

		compress( sourceFolderFile, destFile, null, null );
	}

	public static void compress( File sourceFolderFile, File destFile, String[] excludePaths, String[] includePaths ) throws IOException {
		Log.v( "public void compress(sourceFolderFile='", sourceFolderFile, "', destFile='", destFile, "', excludePaths='", excludePaths, "', includePaths='", includePaths, "')" );

		// This check happens before destFile is opened, so a bad source leaves any existing
		// destination file untouched.
		if( !sourceFolderFile.exists() || !sourceFolderFile.isDirectory() ) {
			throw new FileNotFoundException( "Source folder doesn't exist or isn't a folder" );
		}

		List<String> fileList = new ArrayList<>();
		byte[] buffer = new byte[1024];

		generateFileList( sourceFolderFile, sourceFolderFile, fileList );

		FileOutputStream fileOutputStream = new FileOutputStream( destFile );
		ZipOutputStream zipOutputStream = new ZipOutputStream( fileOutputStream );

		try {
			Log.d( "[CORE] Compressing folder '", sourceFolderFile.getName(), "' to " + destFile.getAbsolutePath() );

			for( String file : fileList ) {
				boolean processFile = true;

				// When includePaths is given, a file is kept only if its relative path starts with
				// one of the prefixes. For example, with "docs/", "docs/a.txt" is kept and
				// "img/b.png" is omitted.
				if( includePaths != null ) {
					processFile = false;

					for( String includePath : includePaths ) {
						if( file.startsWith( includePath ) ) {
							processFile = true;
							break;
						}
					}
				}

				// excludePaths is checked only when includePaths is null. When both are given, the
				// exclude list is ignored.
				if( includePaths == null && excludePaths != null ) {
					for( String withoutPath : excludePaths ) {
						if( file.startsWith( withoutPath ) ) {
							processFile = false;
							break;
						}
					}
				}

				if( processFile ) {
					Log.d( "[CORE] File compressed : " + file );

					ZipEntry ze = new ZipEntry( file );
					// Each putNextEntry closes the previous entry, so only the last entry needs
					// the closeEntry after the loop.
					zipOutputStream.putNextEntry( ze );

					FileInputStream in = new FileInputStream( sourceFolderFile.getAbsolutePath() + File.separator + file );
					int len;

					try {
						while( ( len = in.read( buffer ) ) > 0 ) {
							zipOutputStream.write( buffer, 0, len );
						}
					} finally {
						in.close();
					}
				}
				else {
					Log.d( "[CORE] Omit : " + file );
				}
			}

			zipOutputStream.closeEntry();
			zipOutputStream.flush();
		} finally {
			try {
				zipOutputStream.close();
			} finally {
				fileOutputStream.flush();
				fileOutputStream.close();
			}
		}

		if( destFile.exists() ) {
			Log.d( "[CORE] Created zip archive ", destFile.getAbsolutePath() );
		}

		if( SystemUtils.IS_OS_WINDOWS ) {
			System.gc();
		}
	}

	/**
	 * sourceFile stays fixed as the top folder while rootFile walks down the tree. Each file found
	 * adds its path relative to sourceFile to fileList.
	 */
	private static void generateFileList( File sourceFile, File rootFile, List<String> fileList ) {
		Log.v( "private void generateFileList(sourceFile='", sourceFile, "', rootFile='", rootFile, "', fileList='", fileList, "')" );

		String relativeFilePath;

		if( rootFile.isFile() ) {
			// The substring drops the source path and one separator. For example, source
			// "/tmp/src" and file "/tmp/src/a/b.txt" give "a/b.txt".
			relativeFilePath = rootFile.getAbsolutePath().substring( sourceFile.getAbsolutePath().length() + 1, rootFile.getAbsolutePath().length() );
			// Zip entries always use forward slashes
			relativeFilePath = relativeFilePath.replaceAll( "\\\\", "/" );

			fileList.add( relativeFilePath );
		}

		// Directories add no path of their own, so an empty folder produces no zip entry.
		if( rootFile.isDirectory() ) {
			String[] subNote = rootFile.list();

			for( String filename : subNote ) {
				generateFileList( sourceFile, new File( rootFile, filename ), fileList );
			}
		}
	}
}
