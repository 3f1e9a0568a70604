/*
 * Static file and stream utilities: copying files or whole directory trees, creating symbolic
 * links, recursive deletion, writing byte arrays, creating folders, hashing streams, reading text
 * from files, assets or a URL, and classifying paths. The file and asset readers share
 * appendLines, which ends every line with the platform separator and closes its reader. The URL
 * reader fetches lines on a separate thread and joins it before returning. The copy and link
 * methods throw on failure, delete, write and createFolder report failure as false, and the
 * readers log the error and return the text read so far.
 */
package com.torberex.gma.core.helpers;

import android.content.Context;

import com.torberex.gma.core.android.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class FileHelper {
    /**
     * Charset used by readAsset; readFile does not use it.
     */
    private static final String DEFAULT_ENCODING = "UTF-8";

    public static void copy(String from, String to) throws IOException {
        Log.v("public void copy(from='", from, "', to='", to, "')");
        copy(new File(from), new File(to));
    }

    /**
     * A directory source is recreated under its own name inside to, and each child is then copied
     * into that new folder, so copying directory a into b yields b/a with the same tree beneath
     * it. A file source is written into to when to is an existing directory; otherwise to itself
     * is the target path.
     */
    public static void copy(File from, File to) throws IOException {
        Log.v("public void copy(from='", from, "', to='", to, "')");

        if (from.isDirectory()) {
            File dest = new File(to, from.getName());
            dest.mkdirs();
            for (File f : from.listFiles()) {
                copy(f, dest);
            }
        } else {
            // The nested try blocks close the input channel even when opening the output fails,
            // and they close the output before the input.
            FileChannel inputChannel = new FileInputStream(from).getChannel();
            try {
                FileChannel outputChannel;
                if (to.isDirectory()) {
                    outputChannel = new FileOutputStream(new File(to, from.getName())).getChannel();
                } else {
                    outputChannel = new FileOutputStream(to).getChannel();
                }
                try {
                    // Opening the FileOutputStream truncates an existing target, so the copy
                    // replaces it; bytes are written from position 0 up to the source size read
                    // here.
                    outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
                } finally {
                    outputChannel.close();
                }
            } finally {
                inputChannel.close();
            }
        }
    }

    /**
     * Copies in 4096-byte chunks until read returns no bytes. Neither stream is flushed or closed
     * here, so the caller keeps ownership of both.
     */
    public static void copy(InputStream is, OutputStream os) throws IOException {
        Log.v("public void copy(is='", is, "', os='", os, "')");
        byte[] buffer = new byte[4096];
        int n;
        while ((n = is.read(buffer)) > 0) {
            os.write(buffer, 0, n);
        }
    }

    public static void symlink(String from, String to) throws InterruptedException, IOException {
        Log.v("public void symlink(from='", from, "', to='", to, "')");
        symlink(new File(from), new File(to));
    }

    /**
     * Runs the system ln -s command, which creates a link at to pointing to from, and waits for it
     * to finish before destroying the process handle. An interrupt while waiting surfaces as
     * InterruptedException.
     */
    public static void symlink(File from, File to) throws InterruptedException, IOException {
        Log.v("public void symlink(from='", from, "', to='", to, "')");
        final java.lang.Process process = Runtime.getRuntime().exec(new String[] {
            "ln",
            "-s",
            from.getPath(),
            to.getPath()
        });
        process.waitFor();
        process.destroy();
    }

    /**
     * A null path returns false here, while delete(File) treats null as nothing to delete and
     * returns true.
     */
    public static boolean delete(String item) {
        Log.v("public boolean delete(item='", item, "')");
        return item != null && delete(new File(item));
    }

    /**
     * Deletes depth first because File.delete removes only empty directories: for a tree d/x.txt,
     * x.txt goes before d. The first child that cannot be deleted stops the walk and returns
     * false, leaving its remaining siblings and the parent in place.
     */
    public static boolean delete(File item) {
        Log.v("public boolean delete(item='", item, "')");
        if (item != null) {
            if (item.isDirectory()) {
                for (File child : item.listFiles()) {
                    if (!delete(child)) {
                        return false;
                    }
                }
            }
            return item.delete();
        }
        return true;
    }

    public static boolean write(String itemPath, byte[] buffer) {
        Log.v("public boolean write(itemPath='", itemPath, "', buffer='", buffer, "')");
        return write(new File(itemPath), buffer);
    }

    /**
     * Creates or truncates the file and writes the whole buffer. Returns true only when both the
     * write and the close succeed, because the buffered bytes reach the file on close. A missing
     * parent folder shows up as FileNotFoundException and is logged with the absolute path.
     */
    public static boolean write(File item, byte[] buffer) {
        Log.v("public boolean write(item='", item, "', buffer='", buffer, "')");
        OutputStream bufferedOutputStream = null;
        boolean state = false;
        try {
            bufferedOutputStream = new BufferedOutputStream(
                    new FileOutputStream(item));
            bufferedOutputStream.write(buffer);

            state = true;
        } catch (FileNotFoundException e) {
            Log.e("[CORE] File not found: ", item.getAbsolutePath());
        } catch (IOException e) {
            Log.e("[CORE] Something went wrong when trying to write into the file: ", e);
        } finally {
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    Log.e("[CORE] Something went wrong when trying to close output stream: ", e);
                    state = false;
                }
            }
        }
        return state;
    }

    public static boolean createFolder(String item) {
        Log.v("public boolean createFolder(item='", item, "')");
        return createFolder(new File(item));
    }

    public static boolean createFolder(File item) {
        Log.v("public boolean createFolder(item='", item, "')");
        // An existing path counts as success without a check that it is a directory; otherwise
        // mkdirs also creates any missing parents.
        return item.exists() || item.mkdirs();

    }

    /**
     * Reads the stream to its end without closing it and feeds each chunk to the digest. Each
     * digest byte then becomes two lowercase hex digits, so byte 0x0A gives 0a and byte -1 gives
     * ff; an MD5 result is 32 characters and a SHA-256 result is 64. An unknown algorithm name
     * throws before anything is read.
     */
    public static String getDigest(InputStream inputStream, String algorithm) throws NoSuchAlgorithmException, IOException {
        MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
        byte[] buffer = new byte[1024];
        int nread;
        while ((nread = inputStream.read(buffer)) != -1) {
            messageDigest.update(buffer, 0, nread);
        }
        final StringBuilder result = new StringBuilder();
        for (byte b : messageDigest.digest()) {
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }

    public static String readAsset(Context context, String assetName) {
        Log.v("public String readAsset(context='", context, "', assetName='", assetName, "')");
        return readAssetWithEncoding(context, assetName, DEFAULT_ENCODING);
    }

    /**
     * An asset that cannot be opened or decoded is logged and yields an empty string; a read
     * failure midway returns the lines read so far.
     */
    public static String readAssetWithEncoding(Context context, String assetName, String encoding) {
        Log.v("public String readAssetWithEncoding(context='", context, "', assetName='", assetName, "', encoding='", encoding, "')");
        StringBuilder buffer = new StringBuilder();
        try {
            appendLines(new BufferedReader(new InputStreamReader(context.getAssets().open(assetName), encoding)), buffer);
        } catch (IOException e) {
            Log.e(e);
        }
        return buffer.toString();

    }

    /**
     * Only this overload throws for a missing path. Once the file exists, read errors are logged
     * by readFile(File), which returns an empty or partial string instead.
     */
    public static String readFile(String filePath) throws FileNotFoundException {
        Log.v("public String readFile(filePath='", filePath, "')");
        File file = new File(filePath);
        if (file.exists()) {
            return readFile(file);
        } else {
            throw new FileNotFoundException("the file " + filePath + " doesn't exists");
        }
    }

    /**
     * FileReader decodes with the platform default charset, unlike the asset readers, which take
     * an explicit encoding.
     */
    public static String readFile(File file) {
        Log.v("public String readFile(file='", file, "')");
        StringBuilder buffer = new StringBuilder();
        try {
            appendLines(new BufferedReader(new FileReader(file)), buffer);
        } catch (IOException e) {
            Log.e(e);
        }
        return buffer.toString();
    }

    /**
     * Appends each line with the platform line separator, then closes the reader (and the stream
     * it wraps), also when a read fails; the lines read before a failure stay in the buffer.
     */
    private static void appendLines(BufferedReader reader, StringBuilder buffer) throws IOException {
        try {
            String str;
            while ((str = reader.readLine()) != null) {
                buffer.append(str);
                // Every line gets the separator, the last one included: a file holding "a\nb" with
                // no final newline reads back as "a" + sep + "b" + sep.
                buffer.append(System.getProperty("line.separator"));
            }
        } finally {
            reader.close();
        }
    }

    public static String getExtension(String file) {
        return getExtension(new File(file));
    }

    public static String getExtension(File file) {
        String fileName = file.getName();
        // Requiring i > 0 stops a leading dot from counting: .profile gives "", archive.tar.gz
        // gives "gz", and name. gives an empty suffix.
        int i = fileName.lastIndexOf('.');
        if (i > 0) {
            return fileName.substring(i + 1);
        } else {
            return "";
        }
    }

    public static boolean isUnixOrWindowsAbsolute(String path) {
        File file = new File(path);
        return isUnixOrWindowsAbsolute(file);
    }

    public static boolean isUnixAbsolute(String path) {
        File file = new File(path);
        return isUnixAbsolute(file);
    }

    private static boolean isUnixAbsolute(File file) {
        // File.isAbsolute follows the host's rules; on Android a path counts only when it starts
        // with a slash.
        return file.isAbsolute();
    }

    public static boolean isWindowsAbsolute(String path) {
        File file = new File(path);
        return isWindowsAbsolute(file);
    }

    private static boolean isWindowsAbsolute(File file) {
        // Matches one word character, a colon, then a backslash or forward slash, so C:\dir and
        // c:/dir qualify but C:dir does not.
        return file.getPath().matches("^(\\w:\\\\|\\w:/).*");
    }

    public static boolean isUnixOrWindowsAbsolute(File file) {
        return isUnixAbsolute(file) || isWindowsAbsolute(file);
    }

    /**
     * Joins the lines with no separator at all, so a body of a, newline, b becomes "ab"; a failed
     * fetch gives an empty string.
     */
    public static String readFromURL(final String stringUrl) {
        Log.v("public String readFromURL(stringUrl='", stringUrl, "')");
        final List<String> lines = readLinesFromURL(stringUrl);
        final StringBuilder stringBuilder = new StringBuilder();
        for (String line : lines) {
            stringBuilder.append(line);
        }
        return stringBuilder.toString();
    }

    /**
     * The fetch runs on a new thread because Android refuses network access on the main thread,
     * but the caller still blocks in join until that thread ends. Lines are added under the list's
     * lock. After a normal join the worker has finished, so the list is returned as is. An I/O
     * failure leaves the lines read before it, possibly none.
     */
    public static List<String> readLinesFromURL(final String stringUrl) {
        Log.v("public readLinesFromURL(stringUrl='", stringUrl, "')");

        final List<String> lines = new ArrayList<>();
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedReader bufferedReader = null;
                try {
                    final URL url = new URL(stringUrl);
                    final URLConnection urlConnection = url.openConnection();
                    urlConnection.connect();
                    // No charset is given, so the response is decoded with the platform default
                    // whatever the server declares.
                    final InputStreamReader inputStreamReader = new InputStreamReader(urlConnection.getInputStream());
                    bufferedReader = new BufferedReader(inputStreamReader);

                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        synchronized (lines) {
                            lines.add(line);
                        }
                    }
                } catch (IOException e) {
                    Log.e(e);
                } finally {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException e) {
                            Log.e(e);
                        }
                    }
                }
            }
        });
        thread.start();

        try {
            thread.join();
        } catch (InterruptedException e) {
            Log.e(e);
            Thread.currentThread().interrupt();
            synchronized (lines) {
                return new ArrayList<>(lines);
            }
        }
        return lines;
    }
}
