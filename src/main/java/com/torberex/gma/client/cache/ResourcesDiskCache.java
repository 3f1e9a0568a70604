package com.torberex.gma.client.cache;

import com.torberex.gma.core.BuildConfig;
import com.torberex.gma.core.android.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * This class is responsible for reading and writing on the disk cache
 * and configuring it. The inner work is done properly in a dedicated thread.
 * Each resource is identified by its name.
 */
public class ResourcesDiskCache implements Runnable {

    // Default disk cache size in bytes
    private static final int DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 30; // 30Mo
    private static final boolean DEFAULT_DISK_CACHE_ENABLED = true;
    private static final boolean DEFAULT_INIT_DISK_CACHE_ON_CREATE = true;

    public static final int DISK_CACHE_INDEX = 0;

    // Parameters of the disk cache
    private ResourcesCacheParams mCacheParams;

    // Lock of the disk cache
    private final Object mDiskCacheLock = new Object();

    // DiskLruCache instance that will manage resources on filesystem
    private DiskLruCache mDiskLruCache;

    // Boolean to indicate if the lru disk cache is currently initializing itself
    private boolean mDiskCacheStarting = true;

    /**
     * Sentinel compared by identity in run(). Queuing it ends the writer thread.
     */
    private final PendingData POISON = new PendingData();

    /**
     * Unbounded queue, so put() never waits for room. Items are written in arrival order by the
     * single thread started in the constructor.
     */
    private final BlockingQueue<PendingData> mPendingData = new LinkedBlockingQueue<>();

    /**
     * One queued write. Exactly one of mInputStream or mCallback is set by the add methods.
     */
    public class PendingData {

        public String mName;
        public InputStream mInputStream;
        public Callback mCallback;

        public PendingData() {

            Log.v("public PendingData()");
        }

        public PendingData(String name, InputStream inputStream, Callback callback) {

            Log.v("public PendingData(name='", name, "', inputStream='", inputStream, "', callback='", callback, "')");

            mName = name;
            mInputStream = inputStream;
            mCallback = callback;
        }
    }


    /**
     * Creates a new instance of ResourcesDiskCache and starts the disk cache thread.
     *
     * @param cacheParams The file locations and configuration parameters.
     */
    public ResourcesDiskCache(ResourcesCacheParams cacheParams) {

        Log.v("public ResourcesDiskCache(cacheParams='", cacheParams, "')");

        // The cache is set up before the writer thread starts. With initDiskCacheOnCreate true, it
        // is opened here on the calling thread.
        init(cacheParams);
        new Thread(this, "ResourcesDiskCache").start();
    }

    /**
     * Sets up this cache
     *
     * @param cacheParams
     */
    private void init(ResourcesCacheParams cacheParams) {

        Log.v("private void init(cacheParams='", cacheParams, "')");

        mCacheParams = cacheParams;

        // When this is false, mDiskCacheStarting stays true until initDiskCache() is called, and
        // get, getSnapshotFromKey and removeFromDiskCache block until then.
        if (mCacheParams.initDiskCacheOnCreate) {
            initDiskCache();
        }

        {
            Log.d("[CLIENT][CACHE] Initializing disk cache");
            Log.d("[CLIENT][CACHE] Disk cache folder path: ", mCacheParams.diskCacheDir);
            Log.d("[CLIENT][CACHE] Disk cache enabled: ", mCacheParams.diskCacheEnabled);
            Log.d("[CLIENT][CACHE] Disk cache size: ", mCacheParams.diskCacheSize);
            Log.d("[CLIENT][CACHE] Disk cache init on create: ", mCacheParams.initDiskCacheOnCreate);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {

        Log.d("[CLIENT][CACHE] Resources disk cache thread started");

        try {
            PendingData pendingData;
            // Only POISON ends the loop. Every other item is processed in turn on this thread.
            while ((pendingData = mPendingData.take()) != POISON) {
                recordToCacheWithCallback(pendingData);
            }
        } catch (InterruptedException e) {
            Log.e("[CLIENT] Interrupting BlockingQueue.take should never happen", e);
        }

        Log.d("[CLIENT][CACHE] Resource disk cache thread stopped");
    }


    /**
     * Initializes the disk cache.  Note that this includes disk access so this should not be
     * executed on the main/UI thread.
     */
    public void initDiskCache() {

        Log.v("public void initDiskCache()");

        // Set up disk cache
        synchronized (mDiskCacheLock) {
            // Opens the cache only when none is open, so repeated calls leave an open cache
            // untouched.
            if (mDiskLruCache == null || mDiskLruCache.isClosed()) {
                File diskCacheDir = mCacheParams.diskCacheDir;
                if (mCacheParams.diskCacheEnabled && diskCacheDir != null) {
                    if (!diskCacheDir.exists()) {
                        diskCacheDir.mkdirs();
                    }
                    // The configured size is replaced by half the usable space. For example, 200
                    // MB free gives a 100 MB limit. The warning fires below
                    // DEFAULT_DISK_CACHE_SIZE, which is 31,457,280 bytes.
                    mCacheParams.diskCacheSize = getUsableSpace(diskCacheDir) / 2;
                    if (mCacheParams.diskCacheSize < DEFAULT_DISK_CACHE_SIZE) {
                        Log.e("[CLIENT] Available disk size is low: ", mCacheParams.diskCacheSize, ". Resource disk cache may not well work");
                    }
                    try {
                        mDiskLruCache = DiskLruCache.open(diskCacheDir, 1, 1, mCacheParams.diskCacheSize);
                        if (BuildConfig.DEBUG) {
                            Log.d("[CLIENT][CACHE] Disk cache initialized");
                        }
                    } catch (IllegalArgumentException | IOException e) {
                        // Clearing the directory makes later calls to initDiskCache skip opening,
                        // and mDiskLruCache stays null.
                        mCacheParams.diskCacheDir = null;
                        Log.e("[CLIENT] initDiskCache - " + e);
                    }
                }
            }
            // Cleared on every path, including disabled or failed opens, so threads waiting on the
            // lock wake up and see a null cache.
            mDiskCacheStarting = false;
            mDiskCacheLock.notifyAll();
        }
    }


    /**
     * Adds a resource to the disk cache.  Writing to the disk cache is done in a background
     * thread, via the pending data queue.
     */
    public void add(String data, InputStream inputStream) {

        Log.v("public void add(data='", data, "', inputStream='", inputStream, "')");

        Log.d("[CLIENT][CACHE] Adding resource for name '", data, "'");

        try {
            // The writer thread copies the stream, then closes it after a successful write.
            mPendingData.put(new PendingData(data, inputStream, null));
        } catch (InterruptedException e) {
            Log.e(e);
        }
    }


    /**
     * Adds a resource to the disk cache.  Writing to the disk cache is done in a background
     * thread, via the pending data queue.
     *
     * @param data     The unique identifier for the resource.
     * @param callback A callback to get the Snapshot to keep cached object
     */
    public void addWithCallback(String data, Callback callback) {

        Log.v("public void addWithCallback(data='", data, "', callback='", callback, "')");

        Log.d("[CLIENT][CACHE] Adding resource with callback for name '", data, "'");

        try {
            // No stream is queued. The callback does all the writing itself.
            mPendingData.put(new PendingData(data, null, callback));
        } catch (InterruptedException e) {
            Log.e(e);
        }
    }


    /**
     * Called by run() to process resources in a not blocking manner
     *
     * @param pendingData The parameters object that holds everything to process resources in the background thread
     */
    private void recordToCacheWithCallback(PendingData pendingData) {

        Log.v("private void recordToCacheWithCallback(pendingData='", pendingData, "')");

        // Add to disk cache
        if (pendingData.mName == null) {
            // Dropped before the lock is taken, and the callback is not called.
            Log.d("[CLIENT][CACHE] Cannot add resource: name is null");
            return;
        }

        Log.d("[CLIENT][CACHE] Wants to record resource '", pendingData.mName, "' to disk cache");

        // The whole write, including any callback, runs under the lock, so reads, removals and
        // clears wait for it. With no open cache, the item is dropped and the callback is not
        // called.
        synchronized (mDiskCacheLock) {
            if (mDiskLruCache != null) {

                String key = ResourcesDiskCache.hashKeyForDisk(pendingData.mName);

                OutputStream out = null;
                DiskLruCache.Editor editor = null;
                try {
                    DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);

                    if (pendingData.mCallback != null) {
                        // Execute the callback with whatever we have in the cache (nothing, or what is cached already)
                        pendingData.mCallback.onDiskCacheProcessing(key, snapshot);
                    } else {
                        // Callback not available: write the stream, rewriting any resource already in the cache
                        if (snapshot != null) {
                            Log.d("[CLIENT][CACHE] Resource '", pendingData.mName, "' already present in disk cache. Rewrite it");
                        }

                        editor = createEditorFromKey(key);
                        // No editor means nothing is written for this item.
                        if (editor == null) {
                            pendingData.mInputStream.close();
                            return;
                        }

                        Log.d("[CLIENT][CACHE] Created disk cache output stream for name '", pendingData.mName, "' added to disk cache");
                        out = editor.newOutputStream(DISK_CACHE_INDEX);

                        byte buf[] = new byte[1024];

                        int len;
                        // Copies until read() returns -1 at end of stream.
                        while ((len = pendingData.mInputStream.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }

                        // Commits before the streams are closed.
                        editor.commit();

                        pendingData.mInputStream.close();
                        out.close();

                        Log.d("[CLIENT][CACHE] Resource '", pendingData.mName, "' added to disk cache");
                    }
                } catch (Exception e) {
                    // An exception was raised, nothing is stored : we let a chance to keep going (we may be able to store it next time depending of the issue)
                    Log.e(e);
                    // The streams are closed and the edit is aborted here. The queue keeps running
                    // for later items.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (editor != null) {
                        editor.abort();
                    }
                    if (pendingData.mInputStream != null) {
                        try {
                            pendingData.mInputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes no lock and does not check for a null cache. The callers shown call it while holding
     * mDiskCacheLock on the writer thread.
     */
    public DiskLruCache.Editor createEditorFromKey(String key) throws IOException {

        Log.v("public createEditorFromKey(key='", key, "')");

        return mDiskLruCache.edit(key);
    }

    /**
     * Remove the specified resource from the disk cache.
     *
     * @param name The name of the resource to be removed.
     */
    public void removeFromDiskCache(final String name) {

        Log.v("public void removeFromDiskCache(name='", name, "')");

        String key = hashKeyForDisk(name);

        synchronized (mDiskCacheLock) {
            // Wait for disk cache to initialize
            while (mDiskCacheStarting) {
                try {
                    mDiskCacheLock.wait();
                } catch (InterruptedException ignored) {
                }
            }
            if (mDiskLruCache != null) {
                try {
                    DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
                    if (snapshot != null) {
                        mDiskLruCache.remove(key);
                    } else {
                        Log.e("[CLIENT] Cannot remove '", key, "' from disk cache: file doesn't exist");
                    }
                } catch (IOException e) {
                    Log.e("[CLIENT] Cannot remove '", key, "' from disk cache: ", e.toString());
                }
            } else {
                Log.e("[CLIENT] Cannot remove '", key, "' from disk cache: disk cache doesn't exist");
            }
        }
    }

    /**
     * Gives a chance to get the Snapshot of a resource in the disk cache. Caller is responsible for reading/closing the stream
     *
     * @param name The name of the resource to retrieve from the cache.
     * @return The snapshot of the Resource from the cache, null if not found.
     */
    public DiskLruCache.Snapshot getSnapshotFromKey(final String name) {

        // The parameter is a resource name. It is hashed like every other lookup.
        String key = hashKeyForDisk(name);
        DiskLruCache.Snapshot snapshot = null;

        // Search in disk cache
        synchronized (mDiskCacheLock) {

            // Wait for disk cache to initialize
            while (mDiskCacheStarting) {
                try {
                    mDiskCacheLock.wait();
                } catch (InterruptedException e) {
                }
            }

            if (mDiskLruCache != null) {
                // Cache hit
                try {
                    snapshot = mDiskLruCache.get(key);
                } catch (IOException e) {
                    // A read error is reported the same way as a miss.
                    return null;
                }
                if (snapshot != null) {
                    return snapshot;
                }
            }
        }

        return null;
    }

    /**
     * Retrieve a resource from the disk cache.
     *
     * @param name The name of the resource to retrieve from the cache.
     * @return The resource from the cache.
     */
    public InputStream get(final String name) throws Throwable {

        Log.d("[CLIENT][CACHE] Search resource '", name, "' in disk cache");

        String key = hashKeyForDisk(name);
        InputStream inputStream = null;
        Throwable throwable = null;

        synchronized (mDiskCacheLock) {
            // Wait for disk cache to initialize
            while (mDiskCacheStarting) {
                // An interrupt here propagates out of get().
                mDiskCacheLock.wait();
            }

            if (mDiskLruCache != null) {
                try {
                    DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
                    if (snapshot != null) {
                        inputStream = snapshot.getInputStream(DISK_CACHE_INDEX);
                    }
                } catch (IOException | OutOfMemoryError e) {
                    throwable = e;
                }
            }
        }

        // Rethrown only after the lock has been released.
        if (throwable != null)
            throw throwable;

        return inputStream;
    }

    /**
     * Clears the disk cache associated with this object. Note that
     * this includes disk access so this should not be executed on the main/UI thread.
     */
    public void clearCache() {

        Log.v("public void clearCache()");

        synchronized (mDiskCacheLock) {

            // Without a cache directory, the disk cache is closed instead of cleared
            if (mCacheParams.diskCacheDir == null || !mCacheParams.diskCacheDir.exists() || !mCacheParams.diskCacheDir.isDirectory()) {
                Log.d("[CLIENT][CACHE] Disk cache directory doesn't exists. Closing disk cache");
                close();
                return;
            }

            if (mDiskLruCache != null && !mDiskLruCache.isClosed()) {
                // initDiskCache(), called below, sets this back to false.
                mDiskCacheStarting = true;
                try {
                    mDiskLruCache.delete();
                    if (BuildConfig.DEBUG) {
                        Log.d("[CLIENT][CACHE] Disk cache cleared");
                    }
                } catch (IOException e) {
                    Log.e("[CLIENT] clearCache - " + e);
                }
                // Nulling the field makes initDiskCache() open a fresh cache in the same
                // directory.
                mDiskLruCache = null;
                initDiskCache();

                // Pending data waiting to be added are now outdated so we remove them
                mPendingData.clear();
            }
        }
    }


    /**
     * Flushes the disk cache associated with this object. Note
     * that this includes disk access so this should not be executed on the
     * main/UI thread.
     */
    public void flush() {

        Log.v("public void flush()");

        synchronized (mDiskCacheLock) {
            if (mDiskLruCache != null) {
                try {
                    mDiskLruCache.flush();
                    if (BuildConfig.DEBUG) {
                        Log.d("[CLIENT][CACHE] Disk cache flushed");
                    }
                } catch (IOException e) {
                    Log.e("[CLIENT] flush - " + e);
                }
            }
        }
    }


    /**
     * Closes the disk cache associated with this object. Note that this includes
     * disk access so this should not be executed on the main/UI thread.
     * No cache state restore or flushing is done by this operation
     */
    public void close() {

        Log.v("public void close()");

        synchronized (mDiskCacheLock) {
            if (mDiskLruCache != null) {
                try {
                    if (!mDiskLruCache.isClosed()) {
                        mDiskLruCache.close();
                        mDiskLruCache = null;
                        if (BuildConfig.DEBUG) {
                            Log.d("[CLIENT][CACHE] Disk cache closed");
                        }
                    }
                } catch (IOException e) {
                    Log.e("[CLIENT] close - " + e);
                }
            }

            // This will break the 'run()' BlockingQueue.take loop
            mPendingData.add(POISON);
        }
    }

    /**
     * A hashing method that changes a string (like a URL) into a hash suitable for using as a
     * disk filename.
     *
     * @param key The key used to store the file
     * @return A unique, disk-friendly identifier.
     */
    public static String hashKeyForDisk(String key) {

        // MD5 gives a 32-character hex name for any key. If MD5 is unavailable, the decimal
        // hashCode is used, which can start with '-'. getBytes() uses the platform default
        // charset.
        String cacheKey;
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(key.getBytes());
            cacheKey = bytesToHexString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            cacheKey = String.valueOf(key.hashCode());
        }

        return cacheKey;
    }

    private static String bytesToHexString(byte[] bytes) {

        Log.v("private String bytesToHexString(bytes='", bytes, "')");

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking makes the byte unsigned. Byte -1 gives "ff", and byte 5 gives "5", which is
            // padded to "05".
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }


    /**
     * Configuration parameters of the disk cache.
     */
    public static class ResourcesCacheParams {

        public File diskCacheDir;
        /**
         * Only a starting value. initDiskCache() overwrites it from the free space.
         */
        public long diskCacheSize = DEFAULT_DISK_CACHE_SIZE;
        public boolean diskCacheEnabled = DEFAULT_DISK_CACHE_ENABLED;
        public boolean initDiskCacheOnCreate = DEFAULT_INIT_DISK_CACHE_ON_CREATE;

        /**
         * Create a set of resource cache parameters.
         *
         * @param cacheFolderFile The directory to use for disk caching.
         */
        public ResourcesCacheParams(File cacheFolderFile) {

            Log.v("public ResourcesCacheParams(cacheFolderFile='", cacheFolderFile, "')");

            diskCacheDir = cacheFolderFile;
        }
    }

    /**
     * A callback interface that is passed to asynchronous additions to the disk cache
     */
    public interface Callback {

        /**
         * This callback is called each time a resource passes through the disk cache.
         *
         * @param key A hash representation of the name of the resource
         * @param snapshot The current disk cache snapshot, may be null if the resource doesn't exist yet
         */
        void onDiskCacheProcessing(String key, DiskLruCache.Snapshot snapshot);
    }

    /**
     * Check how much usable space is available at a given path.
     *
     * @param path The path to check
     * @return The space available in bytes
     */
    public static long getUsableSpace(File path) {
        // Bytes available to this process on the partition holding the path.
        return path.getUsableSpace();
    }
}
