/*
 * Fetches a named resource over HTTP and hands it back through the disk cache, turning an
 * asynchronous download into a blocking call. A worker thread opens the connection, and a
 * successful body is queued to ResourcesDiskCache, whose own thread runs the callback that copies
 * the stream into a cache entry. The callback then fills the shared Response from that entry's
 * snapshot. A CountDownLatch links the three threads: the caller blocks on it until the worker or
 * the callback counts it down, and only then disconnects and returns.
 */
package com.torberex.gma.client.cache;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.http.HttpRequests;
import com.torberex.gma.vm.connection.AbstractDvmConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

public class HTTPResourcesCacheManager extends AbstractCacheManager {

    /**
     * Shared cache that owns the queue and thread doing the writes; close() shuts both down.
     */
    private final ResourcesDiskCache mResourcesDiskCache;

    public HTTPResourcesCacheManager(ResourcesDiskCache resourcesDiskCache) {
        super();

        Log.v("public HTTPResourcesCacheManager(resourcesDiskCache='", resourcesDiskCache, "')");

        mResourcesDiskCache = resourcesDiskCache;
    }

    /**
     * Blocks the calling thread until the resource is cached or the fetch fails. On a 200 the
     * Response is filled from the cache snapshot; otherwise it is returned as constructed.
     */
    @Override
    public Response askForResourceSynchronously(final AbstractDvmConnection resourceDvmConnection, final String resourceName) {
        Log.v("public Response askForResourceSynchronously(resourceDvmConnection='", resourceDvmConnection, "', resourceName='", resourceName, "')");

        Log.d("[CLIENT][CACHE] Fetching resource URL ", resourceName);

        // Monitor for the hand-off. The worker notifies it when it finishes, whether it succeeds
        // or fails, and the caller waits on it below.
        // Counted down when the answer is ready, so an answer that comes before the wait is not missed
        final java.util.concurrent.CountDownLatch lock = new java.util.concurrent.CountDownLatch(1);
        final Response response = new Response();
        // Single-slot array so the worker can hand the connection back to the waiting caller,
        // which disconnects it only after the latch opens.
        final HttpURLConnection[] connectionHolder = new HttpURLConnection[1];

        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> requestProperties = new HashMap<>();
                requestProperties.put("User-Agent", "GMA");
                requestProperties.put("Accept", "*/*");
                // Advertising gzip is why the body is unwrapped below when the server says it used
                // it.
                requestProperties.put("Accept-Encoding", "gzip");
                try {
                    final HttpURLConnection connection = new HttpRequests.Builder(resourceDvmConnection, resourceName)
                            .setMethod(HttpRequests.Method.GET)
                            .setFollowRedirects(true)
                            .setUseCache(true)
                            .setRequestProperties(requestProperties)
                            .connect();
                    // Stored before any reading so the caller can still disconnect if a later step
                    // throws.
                    connectionHolder[0] = connection;

                    Log.d("[CLIENT][CACHE] HTTP response code for ", resourceName, " is ", connection.getResponseCode());

                    InputStream inputStream = connection.getInputStream();

                    // We may be reading a gzipped stream -> check ContentEncoding and wrap if necessary
                    InputStream finalInputStream;
                    String contentEncoding = connection.getContentEncoding();
                    if (contentEncoding != null && contentEncoding.equals("gzip")) {
                        finalInputStream = new GZIPInputStream(inputStream);
                    } else {
                        finalInputStream = inputStream;
                    }


                    // Only a successful response is written to the disk cache
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // Effectively final copy, needed to capture the chosen stream in the
                        // anonymous callback.
                        final InputStream stream = finalInputStream;
                        // The callback runs later on the cache thread while it holds the cache
                        // lock. This worker ends right after queuing, and the HTTP stream stays
                        // open until the callback drains it.
                        mResourcesDiskCache.addWithCallback(resourceName, new ResourcesDiskCache.Callback() {

                            @Override
                            public void onDiskCacheProcessing(String key, DiskLruCache.Snapshot snapshot) {
                                Log.v("public void onDiskCacheProcessing(key='", key, "', snapshot='", snapshot, "')");

                                OutputStream out = null;
                                DiskLruCache.Editor editor = null;
                                try {
                                    // key is the hash of resourceName; the snapshot argument is
                                    // not consulted, so an existing entry is rewritten.
                                    editor = mResourcesDiskCache.createEditorFromKey(key);
                                    out = editor.newOutputStream(ResourcesDiskCache.DISK_CACHE_INDEX);
                                    byte buf[] = new byte[1024];

                                    int len;
                                    // Copies 1024-byte chunks until read reports end of stream.
                                    while ((len = stream.read(buf)) > 0) {
                                        out.write(buf, 0, len);
                                    }

                                    editor.commit();
                                    out.close();

                                    // Get snapshot to use a FileInputStream
                                    response.fromSnapshot(mResourcesDiskCache.getSnapshotFromKey(resourceName));
                                } catch (IOException e) {
                                    Log.e("[CLIENT][CACHE] An exception has been raised: ", e);
                                    if (out != null) {
                                        try { out.close(); } catch (IOException ignored) { }
                                    }
                                    // An editor that was committed ignores abort
                                    if (editor != null) {
                                        editor.abort();
                                    }
                                } finally {
                                    // In finally so the caller wakes on both success and
                                    // IOException.
                                    unlock();
                                }
                            }
                        });
                    } else {
                        // A non-200 response is neither cached nor read, so the caller gets an
                        // empty Response.
                        unlock();
                    }
                } catch (Exception e) {
                    Log.e("[CLIENT][CACHE] An exception has been raised: ", e);
                    // Covers connection and stream failures before anything was queued.
                    unlock();
                }
            }

            private void unlock() {

                Log.v("private void unlock()");

                lock.countDown();
            }
        }).start();


        try {
            lock.await();
            // The latch only opens after the copy finishes, so disconnecting here cannot cut a
            // read still in progress.
            if(connectionHolder[0] != null) connectionHolder[0].disconnect();
        } catch (InterruptedException e) {
            // An interrupt returns the Response in whatever state it is in, while the worker may
            // still be running.
            Log.e("[CLIENT][CACHE] Lock interrupted while loading resource '", resourceName, "'", e);
        }

        return response;
    }

    @Override
    public void close() {
        Log.v("public void close()");

        // Also queues the cache thread's stop marker, so the cache accepts no further writes.
        mResourcesDiskCache.close();
    }
}
