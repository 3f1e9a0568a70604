package com.torberex.gma.client.cache;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.vm.connection.AbstractDvmConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The basic interface for cache manager implementation. You can use
 * {@link AbstractCacheManager#askForResource(AbstractDvmConnection, String)} call to fetch resources.
 */
public abstract class AbstractCacheManager {

    private static final ReentrantLock REENTRANT_LOCK = new ReentrantLock();

    /**
     * Allow to ask to the cache for a specific resource. Requests are serialized; if the DVM connection is closed, a
     * failed Response is returned.
     *
     * @param resourceDvmConnection The DVM connection to use to ask for resources
     * @param askedResourceName     The asked resource name (can be a URI)
     * @return A Response containing the result for the specific asked resource name
     */
    public Response askForResource(AbstractDvmConnection resourceDvmConnection, String askedResourceName) {
        Log.v("public Response askForResource(resourceDvmConnection='", resourceDvmConnection, "', askedResourceName='", askedResourceName, "')");
        REENTRANT_LOCK.lock();
        try {
            Response response = new Response();
            if (!resourceDvmConnection.isClosed()) {
                response = askForResourceSynchronously(resourceDvmConnection, askedResourceName);
            }
            Log.d("[CLIENT][CACHE] Responded with ", response, " for resource ", askedResourceName, " with dvm connection ", resourceDvmConnection.getType().name());
            return response;
        } finally {
            REENTRANT_LOCK.unlock();
        }
    }

    /**
     * See {@link AbstractCacheManager#askForResource(AbstractDvmConnection, String)} for usage.
     * <p>
     * This method is NOT reentrant and is only run in one thread at a time.
     *
     * @param resourceDvmConnection The DVM connection to use to ask for file transfers
     * @param resourceName      The name of the resource to ask for
     * @return An associated caching Response
     */
    public abstract Response askForResourceSynchronously(AbstractDvmConnection resourceDvmConnection, String resourceName);

    /**
     * Called when the cache manager has to be closed and its associated resources to be freed.
     */
    public abstract void close();

    /**
     * The possible result from a response asked to the CacheManager.
     */
    public enum Status {
        /**
         * When resource was well found.
         */
        OK,
        /**
         * When resource was not found.
         */
        FAILED
    }

    /**
     * The origin of a Response.
     */
    public enum From {
        /**
         * When the resource was obtained from the VM.
         */
        VM,
        /**
         * When the resource was obtained from the cache.
         */
        CACHE
    }

    /**
     * A Response helper, that we can fill thanks to different helper functions available.
     */
    public class Response {

        private Status mStatus = Status.FAILED;
        private From mFrom = From.VM;
        private InputStream mInputStream;
        private File mFile;

        Response fromSnapshot(DiskLruCache.Snapshot snapshot) {
            if (snapshot == null) {
                return this;
            }
            mFile = snapshot.getFile(0);
            mInputStream = snapshot.getInputStream(0);
            mStatus = mFile != null ? Status.OK : Status.FAILED;
            return this;
        }

        Response fromFile(File file) throws FileNotFoundException {
            if (file == null) {
                return this;
            }
            mFile = file;
            mInputStream = new FileInputStream(file);
            mStatus = mFile != null ? Status.OK : Status.FAILED;
            return this;
        }

        public void setStatus(Status status) {
            Log.v("public void setStatus(status='", status, "')");
            mStatus = status;
        }

        public void setFrom(From from) {
            Log.v("public void setFrom(from='", from, "')");
            mFrom = from;
        }

        public void setInputStream(InputStream inputStream) {
            Log.v("public void setInputStream(inputStream='", inputStream, "')");
            mInputStream = inputStream;
        }

        public boolean isOK() {
            return mStatus == Status.OK;
        }

        public InputStream getInputStream() {
            return mInputStream;
        }

        public File getFile() {
            return mFile;
        }

        public From getFrom() {
            return mFrom;
        }

        @Override
        public String toString() {
            return "{STATUS=" + mStatus.name() + ", FILE=" + (mFile != null ? mFile.getAbsolutePath() : "NULL") + "}";
        }
    }
}
