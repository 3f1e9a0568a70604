/*
 * Fetches resources for a stream DVM connection. A readable local file is served directly;
 * otherwise a file transfer is run whose bytes land in a disk LRU cache entry. The name is handed
 * to ResourcesDiskCache.addWithCallback, whose callback gets the existing snapshot, if any, builds
 * the request name, and starts the transfer. The create-output-stream listener opens a cache
 * editor and keeps it in a shared holder. The end listener then stamps size and timestamp on that
 * editor, commits it, and fills the shared Response. The calling thread waits on a latch until the
 * end listener counts it down.
 */
package com.torberex.gma.client.cache;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.vm.FileTransfer;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.StreamDvmConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FglResourcesCacheManager extends AbstractCacheManager {

    /**
     * These semicolon-separated suffixes are offered to the transfer only when the requested name
     * contains no dot anywhere.
     */
    private static final String EXTENSIONS = ".png;.PNG;.jpg;.JPG;.jpeg;.JPEG;.gif;.GIF;.ttf;.TTF;";
    /**
     * At runtime 3.20 or above, the request carries the cached size and timestamp and the source
     * name is parsed back. Below it, entries are committed with -1 for both.
     */
    private static final double MINIMAL_FT_RUNTIME_VERSION = 3.20;

    /**
     * This captures the digits after the last "s=" that follows a "?". For example,
     * "a.png?s=1024&t=88" gives 1024. The digits may be empty, and then parseLong throws.
     */
    private final Pattern mSizePattern = Pattern.compile("^.*\\?.*s=(\\d*)\\D?.*$");
    private final Pattern mModificationTimestampPattern = Pattern.compile("^.*\\?.*t=(\\d*)\\D?.*$");
    private final ResourcesDiskCache mResourcesDiskCache;

    public FglResourcesCacheManager(ResourcesDiskCache resourcesDiskCache) {
        Log.v("public FglResourcesCacheManager(resourcesDiskCache='", resourcesDiskCache, "')");
        this.mResourcesDiskCache = resourcesDiskCache;
    }

    @Override
    public Response askForResourceSynchronously(AbstractDvmConnection resourceDvmConnection, final String askedResourceName) {
        Log.v("public Response askForResourceSynchronously(resourceDvmConnection='", resourceDvmConnection, "', askedResourceName='", askedResourceName, "')");
        Log.d("[CLIENT][CACHE] Asking for resource ", askedResourceName);
        // Counted down when the answer is ready, so an answer that comes before the wait is not missed
        final java.util.concurrent.CountDownLatch lock = new java.util.concurrent.CountDownLatch(1);
        final Response response = new Response();
        // Any other connection kind fails at once, without touching the disk or the cache.
        if (!(resourceDvmConnection instanceof StreamDvmConnection)) {
            response.setStatus(AbstractCacheManager.Status.FAILED);
            return response;
        }
        final StreamDvmConnection streamDvmConnection = (StreamDvmConnection) resourceDvmConnection;
        final String resourceName = askedResourceName.replaceAll("(^file://)", "");
        File file = new File(resourceName);
        // A readable local file bypasses the cache, and From keeps its VM default. If opening the
        // file throws, the code falls through to a transfer.
        if (file.exists() && file.canRead()) {
            Log.d("[CLIENT][CACHE] Found file at ", file.getAbsolutePath(), ", don't ask with file transfer");
            try {
                return new Response().fromFile(file);
            } catch (FileNotFoundException e) {
                Log.e("[CLIENT][CACHE] ", e);
            }
        }
        try {
            mResourcesDiskCache.addWithCallback(resourceName, new ResourcesDiskCache.Callback() {
                @Override
                public void onDiskCacheProcessing(final String key, DiskLruCache.Snapshot snapshot) {
                    Log.v("public void onDiskCacheProcessing(key='", key, "', snapshot='", snapshot, "')");
                    // Runtimes below the threshold receive the bare name, with no query.
                    String downloadResourceName = resourceName;
                    // Newer runtimes receive the cached size and timestamp so they can tell whether the cached copy is still valid
                    final DiskCacheEditorHolder diskCacheEditorHolder = new DiskCacheEditorHolder();
                    if (streamDvmConnection.getRuntimeNumericVersion() >= MINIMAL_FT_RUNTIME_VERSION) {
                        if (snapshot == null) {
                            Log.d("[CLIENT][CACHE] No cached resource for ", resourceName, ", creating a new one");
                            // "?s=0&t=0" tells the runtime that no cached copy exists.
                            downloadResourceName = downloadResourceName + "?s=0&t=0";
                        } else {
                            Log.d("[CLIENT][CACHE] Got a cache resource ", snapshot);
                            // For example, a cached entry of 2048 bytes with timestamp 77 turns
                            // "logo.png" into "logo.png?s=2048&t=77".
                            downloadResourceName = downloadResourceName + "?s=" + snapshot.getFileSize() + "&t=" + snapshot.getFileModTimestamp();
                        }
                    }
                    final String requestedName = downloadResourceName;
                    Log.d("[CLIENT][CACHE] Asking for resource '", requestedName, "'");
                    String extensions = null;
                    // The dot check runs on the full request name. So "dir.v2/logo" gets no
                    // extensions, while "logo" gets all of them.
                    if (requestedName.lastIndexOf(".") == -1) {
                        extensions = EXTENSIONS;
                    }
                    streamDvmConnection.newFileTransferRequest().setRequestedName(requestedName).setExtensions(extensions).setOnCreateOutputStreamListener(new FileTransfer.OnCreateOutputStreamListener() {
                        @Override
                        public OutputStream createOutputStream() {
                            Log.v("public OutputStream createOutputStream()");
                            try {
                                // The editor is kept in the holder because the end listener, a
                                // separate anonymous class, must commit or abort it later, and
                                // captured locals must be effectively final. If
                                // createEditorFromKey throws, mEditor stays null and a later
                                // commit attempt fails with a null dereference.
                                diskCacheEditorHolder.mEditor = mResourcesDiskCache.createEditorFromKey(key);
                                return diskCacheEditorHolder.mEditor.newOutputStream(0);
                            } catch (IOException e) {
                                Log.e(e);
                                return null;
                            }
                        }
                    }).setOnTransferEndedListener(
                            new FileTransfer.OnTransferEndedListener() {

                                @Override
                                public void onTransferEnded(FileTransfer fileTransfer, FileTransfer.Status status) {
                                    Log.v("public void onTransferEnded(fileTransfer='", fileTransfer, "', status='", status, "')");
                                    Log.d("[CLIENT][CACHE] File transfer ended: ", fileTransfer.getRequestedFileName(), "  ", status);
                                    try {
                                        String sourceFileName;
                                        // The branch uses the transfer's stored end status; the
                                        // status argument is only logged.
                                        switch (fileTransfer.getTransferEndedStatus()) {
                                            case OK:
                                                if (streamDvmConnection.getRuntimeNumericVersion() >= MINIMAL_FT_RUNTIME_VERSION) {
                                                    sourceFileName = fileTransfer.getSourceFileName();
                                                    // With no prior entry, the runtime's source name
                                                    // must carry s= and t=. Those values are stored on
                                                    // the new entry before the commit, and the snapshot
                                                    // is then reopened to fill the response.
                                                    if (snapshot == null) {
                                                        Matcher sizeMatcher = mSizePattern.matcher(sourceFileName);
                                                        Matcher modTimestampMatcher = mModificationTimestampPattern.matcher(sourceFileName);
                                                        if (sizeMatcher.find() && modTimestampMatcher.find()) {
                                                            final long size = Long.parseLong(sizeMatcher.group(1));
                                                            final long modificationTimestamp = Long.parseLong(modTimestampMatcher.group(1));
                                                            diskCacheEditorHolder.mEditor.setEntryFileSize(size);
                                                            diskCacheEditorHolder.mEditor.setEntryFileModTimestamp(modificationTimestamp);
                                                            diskCacheEditorHolder.mEditor.commit();
                                                            Log.d("[CLIENT][CACHE] Recorded file in disk cache ", resourceName);
                                                            response.fromSnapshot(mResourcesDiskCache.getSnapshotFromKey(resourceName));
                                                            response.setFrom(AbstractCacheManager.From.VM);
                                                        } else {
                                                            response.setStatus(Status.FAILED);
                                                            Log.e("[CLIENT][CACHE] Didn't found size or modification timestamp in source filename");
                                                        }
                                                    } else {
                                                        // When the runtime reports that the cached copy is
                                                        // current, the existing snapshot is returned as
                                                        // From.CACHE. Any editor opened for this transfer
                                                        // stays uncommitted and is aborted below.
                                                        if (fileTransfer.isCached()) {
                                                            Log.d("[CLIENT][CACHE] Resource with name ", requestedName, " is cached, return cached file");
                                                            response.fromSnapshot(snapshot);
                                                            response.setFrom(AbstractCacheManager.From.CACHE);
                                                        } else {
                                                            // The cached copy is stale, so the freshly
                                                            // transferred data replaces the entry under the new
                                                            // size and timestamp.
                                                            Matcher sizeMatcher = mSizePattern.matcher(sourceFileName);
                                                            Matcher modTimestampMatcher = mModificationTimestampPattern.matcher(sourceFileName);
                                                            if (sizeMatcher.find() && modTimestampMatcher.find()) {
                                                                final long size = Long.parseLong(sizeMatcher.group(1));
                                                                final long modificationTimestamp = Long.parseLong(modTimestampMatcher.group(1));
                                                                diskCacheEditorHolder.mEditor.setEntryFileSize(size);
                                                                diskCacheEditorHolder.mEditor.setEntryFileModTimestamp(modificationTimestamp);
                                                                diskCacheEditorHolder.mEditor.commit();
                                                                Log.d("[CLIENT][CACHE] Override file in disk cache ", resourceName);
                                                                response.fromSnapshot(mResourcesDiskCache.getSnapshotFromKey(resourceName));
                                                                response.setFrom(AbstractCacheManager.From.VM);
                                                            } else {
                                                                response.setStatus(Status.FAILED);
                                                                Log.e("[CLIENT][CACHE] Didn't found size or modification timestamp in source filename");
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    // Older runtimes report no size or timestamp, so -1
                                                    // marks both as unknown.
                                                    diskCacheEditorHolder.mEditor.setEntryFileSize(-1L);
                                                    diskCacheEditorHolder.mEditor.setEntryFileModTimestamp(-1L);
                                                    diskCacheEditorHolder.mEditor.commit();
                                                    Log.d("[CLIENT][CACHE] Recorded file in disk cache ", resourceName);
                                                    response.fromSnapshot(mResourcesDiskCache.getSnapshotFromKey(resourceName));
                                                }
                                                break;
                                            default:
                                                // Any end status other than OK fails the request,
                                                // and its editor is aborted below.
                                                response.setStatus(AbstractCacheManager.Status.FAILED);
                                                break;
                                        }
                                    } catch (Throwable t) {
                                        response.setStatus(AbstractCacheManager.Status.FAILED);
                                        Log.e(t);
                                    }
                                    // Discard the edit of a failed or aborted transfer, so no partial data is cached
                                    if (diskCacheEditorHolder.mEditor != null && !diskCacheEditorHolder.mEditor.isCommited()) {
                                        diskCacheEditorHolder.mEditor.abort();
                                    }
                                    // The latch is released last, only after the response is
                                    // filled and the editor is committed or aborted.
                                    lock.countDown();
                                }
                            }
                    ).start();
                }


            });
            lock.await();
        } catch (InterruptedException e) {
            Log.e("[CLIENT][CACHE] Lock interrupted while loading resource '", askedResourceName, "'", e);
            // The interrupt flag is restored so callers further up can still see it.
            Thread.currentThread().interrupt();
            response.setStatus(AbstractCacheManager.Status.FAILED);
        }
        return response;
    }

    @Override
    public void close() {
        Log.v("public void close()");
        // Closing delegates to the disk cache this manager was built with.
        mResourcesDiskCache.close();
    }

    /**
     * This is a mutable box that lets the two transfer listeners share one editor reference.
     */
    private class DiskCacheEditorHolder {

        DiskLruCache.Editor mEditor;

    }
}
