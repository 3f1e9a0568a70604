package com.torberex.gma.client.cache;

import com.torberex.gma.core.android.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A bounded disk cache keeping its least recently used entries. Each entry has valueCount files
 * named "key.index" in the cache directory, plus the file size and modification timestamp of the
 * resource it holds. The "index" file lists the entries, least recently used first, with these two
 * values; it is rewritten on every commit, removal, flush and close.
 */
public class DiskLruCache {

    private static final String INDEX = "index";
    private static final String TMP = ".tmp";

    private final File mDirectory;
    private final int mAppVersion;
    private final int mValueCount;
    private final long mMaxSize;
    private long mSize;
    private boolean mClosed;
    // Access order: the first entry is the least recently used one
    private final LinkedHashMap<String, Entry> mEntries = new LinkedHashMap<>(16, 0.75f, true);
    private final Map<String, Editor> mEditors = new HashMap<>();

    private DiskLruCache(File directory, int appVersion, int valueCount, long maxSize) {
        mDirectory = directory;
        mAppVersion = appVersion;
        mValueCount = valueCount;
        mMaxSize = maxSize;
    }

    /**
     * Opens the cache in directory, creating it if needed and reading back the entries of the index.
     * An index written by another appVersion or valueCount empties the directory.
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {

        Log.v("public static DiskLruCache open(directory='", directory, "', appVersion='", appVersion, "', valueCount='", valueCount, "', maxSize='", maxSize, "')");

        if (maxSize <= 0 || valueCount <= 0) {
            throw new IllegalArgumentException("maxSize and valueCount must be positive");
        }
        DiskLruCache cache = new DiskLruCache(directory, appVersion, valueCount, maxSize);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create cache directory " + directory);
        }
        File index = new File(directory, INDEX);
        if (index.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(index))) {
                if (!(appVersion + " " + valueCount).equals(reader.readLine())) {
                    deleteContents(directory);
                } else {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        String[] parts = line.split(" ");
                        if (parts.length == 3) {
                            Entry entry = cache.new Entry(parts[0]);
                            entry.mFileSize = Long.parseLong(parts[1]);
                            entry.mModTimestamp = Long.parseLong(parts[2]);
                            cache.readLength(entry);
                        }
                    }
                }
            } catch (NumberFormatException e) {
                // A corrupted index empties the cache
                Log.e("[CLIENT][CACHE] Corrupted cache index ", index, e);
                deleteContents(directory);
                cache.mEntries.clear();
                cache.mSize = 0;
            }
        }
        // Values of edits never committed are dropped
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(TMP)) {
                    file.delete();
                }
            }
        }
        cache.trimToSize();
        cache.writeIndex();
        return cache;
    }

    /** Registers entry with the length of its files, or drops it and its files if one is missing. */
    private void readLength(Entry entry) {
        long length = 0;
        for (int i = 0; i < mValueCount; i++) {
            File file = entry.getFile(i);
            if (!file.isFile()) {
                deleteFiles(entry);
                return;
            }
            length += file.length();
        }
        entry.mLength = length;
        mEntries.put(entry.mKey, entry);
        mSize += length;
    }

    /**
     * Returns a snapshot of the committed entry of key, or null if there is none.
     */
    public synchronized Snapshot get(String key) throws IOException {

        Log.v("public Snapshot get(key='", key, "')");

        Entry entry = mEntries.get(key);
        if (entry == null) {
            return null;
        }
        File[] files = new File[mValueCount];
        for (int i = 0; i < mValueCount; i++) {
            files[i] = entry.getFile(i);
        }
        return new Snapshot(files, entry.mFileSize, entry.mModTimestamp);
    }

    /**
     * Returns an editor for key, or null while another edit of key is open.
     */
    public synchronized Editor edit(String key) throws IOException {

        Log.v("public Editor edit(key='", key, "')");

        if (mEditors.containsKey(key)) {
            return null;
        }
        Editor editor = new Editor(key);
        Entry entry = mEntries.get(key);
        if (entry != null) {
            editor.mFileSize = entry.mFileSize;
            editor.mModTimestamp = entry.mModTimestamp;
        }
        mEditors.put(key, editor);
        return editor;
    }

    /**
     * Removes the committed entry of key and its files. Returns false if there was none.
     */
    public synchronized boolean remove(String key) throws IOException {

        Log.v("public boolean remove(key='", key, "')");

        Entry entry = mEntries.remove(key);
        if (entry == null) {
            return false;
        }
        mSize -= entry.mLength;
        deleteFiles(entry);
        writeIndex();
        return true;
    }

    /** Writes the index, so that the current access order survives a restart. */
    public synchronized void flush() throws IOException {

        Log.v("public void flush()");

        writeIndex();
    }

    /** Aborts the open edits and writes the index. */
    public synchronized void close() throws IOException {

        Log.v("public void close()");

        if (mClosed) {
            return;
        }
        for (Editor editor : new ArrayList<>(mEditors.values())) {
            editor.abort();
        }
        writeIndex();
        mClosed = true;
    }

    public synchronized boolean isClosed() {
        return mClosed;
    }

    /** Closes the cache and deletes its directory with all its content. */
    public synchronized void delete() throws IOException {

        Log.v("public void delete()");

        close();
        deleteContents(mDirectory);
        mDirectory.delete();
    }

    private void trimToSize() {
        Iterator<Entry> iterator = mEntries.values().iterator();
        while (mSize > mMaxSize && iterator.hasNext()) {
            Entry entry = iterator.next();
            if (!mEditors.containsKey(entry.mKey)) {
                iterator.remove();
                mSize -= entry.mLength;
                deleteFiles(entry);
            }
        }
    }

    private void writeIndex() throws IOException {
        File tmp = new File(mDirectory, INDEX + TMP);
        try (Writer writer = new FileWriter(tmp)) {
            writer.write(mAppVersion + " " + mValueCount + "\n");
            for (Entry entry : mEntries.values()) {
                writer.write(entry.mKey + " " + entry.mFileSize + " " + entry.mModTimestamp + "\n");
            }
        }
        if (!tmp.renameTo(new File(mDirectory, INDEX))) {
            throw new IOException("Cannot write cache index in " + mDirectory);
        }
    }

    private void deleteFiles(Entry entry) {
        for (int i = 0; i < mValueCount; i++) {
            entry.getFile(i).delete();
        }
    }

    private static void deleteContents(File directory) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private class Entry {

        final String mKey;
        long mFileSize;
        long mModTimestamp;
        // Bytes taken on disk by the files of the entry
        long mLength;

        Entry(String key) {
            mKey = key;
        }

        File getFile(int index) {
            return new File(mDirectory, mKey + "." + index);
        }
    }

    /**
     * The committed values of an entry when it was read, with its file size and modification timestamp.
     */
    public static class Snapshot {

        private final File[] mFiles;
        private final long mFileSize;
        private final long mModTimestamp;

        private Snapshot(File[] files, long fileSize, long modTimestamp) {
            mFiles = files;
            mFileSize = fileSize;
            mModTimestamp = modTimestamp;
        }

        /** Opens a new stream on the value at index, or returns null if its file is gone. */
        public InputStream getInputStream(int index) {

            Log.v("public InputStream getInputStream(index='", index, "')");

            try {
                return new FileInputStream(mFiles[index]);
            } catch (FileNotFoundException e) {
                Log.e(e);
                return null;
            }
        }

        public File getFile(int index) {
            return mFiles[index];
        }

        public long getFileSize() {
            return mFileSize;
        }

        public long getFileModTimestamp() {
            return mModTimestamp;
        }
    }

    /**
     * Writes the values of an entry. Nothing is readable before commit(); values not written keep
     * their committed content.
     */
    public class Editor {

        private final String mKey;
        private final List<OutputStream> mStreams = new ArrayList<>();
        private long mFileSize;
        private long mModTimestamp;
        private boolean mCommited;
        private boolean mDone;

        private Editor(String key) {
            mKey = key;
        }

        private File getTmpFile(int index) {
            return new File(mDirectory, mKey + "." + index + TMP);
        }

        /** Returns an unbuffered stream writing the value at index, published by commit(). */
        public OutputStream newOutputStream(int index) throws IOException {

            Log.v("public OutputStream newOutputStream(index='", index, "')");

            synchronized (DiskLruCache.this) {
                OutputStream stream = new FileOutputStream(getTmpFile(index));
                mStreams.add(stream);
                return stream;
            }
        }

        public void setEntryFileSize(long fileSize) {
            mFileSize = fileSize;
        }

        public void setEntryFileModTimestamp(long modTimestamp) {
            mModTimestamp = modTimestamp;
        }

        public boolean isCommited() {
            return mCommited;
        }

        /**
         * Publishes the written values with the file size and modification timestamp set. An entry
         * that has no committed file for each value afterwards is dropped.
         */
        public void commit() throws IOException {

            Log.v("public void commit()");

            synchronized (DiskLruCache.this) {
                if (mDone) {
                    return;
                }
                closeStreams();
                Entry entry = mEntries.remove(mKey);
                if (entry != null) {
                    mSize -= entry.mLength;
                } else {
                    entry = new Entry(mKey);
                }
                for (int i = 0; i < mValueCount; i++) {
                    File tmp = getTmpFile(i);
                    if (tmp.exists() && !tmp.renameTo(entry.getFile(i))) {
                        throw new IOException("Cannot commit cache value " + tmp);
                    }
                }
                entry.mFileSize = mFileSize;
                entry.mModTimestamp = mModTimestamp;
                readLength(entry);
                mCommited = true;
                mDone = true;
                mEditors.remove(mKey);
                trimToSize();
                writeIndex();
            }
        }

        /** Drops the written values; the committed entry, if any, stays as it was. */
        public void abort() {

            synchronized (DiskLruCache.this) {
                if (mDone) {
                    return;
                }
                closeStreams();
                for (int i = 0; i < mValueCount; i++) {
                    getTmpFile(i).delete();
                }
                mDone = true;
                mEditors.remove(mKey);
            }
        }

        private void closeStreams() {
            for (OutputStream stream : mStreams) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
