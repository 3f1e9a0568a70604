/*
 * Checks the disk cache by writing entries through put and reading snapshots back, often after
 * closing and reopening the same folder. What was committed, with its size and timestamp, must
 * come back. Eviction must follow the order of use, including uses recorded before a restart.
 */
package com.torberex.gma.client.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The disk cache behind the resource caches: what survives a restart, and what goes when it is full. */
@RunWith(RobolectricTestRunner.class)
public class DiskLruCacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void committedEntryOutlivesReopenAndUnfinishedEditDoesNot() throws IOException {
        File dir = folder.getRoot();
        // App version 1 and a size limit of 1000 bytes, far above what this test writes.
        DiskLruCache cache = DiskLruCache.open(dir, 1, 1, 1000);
        put(cache, "logo", 5, 1234L);
        // This edit is written to but never committed, so it must leave no entry behind.
        DiskLruCache.Editor pending = cache.edit("half");
        try (OutputStream out = pending.newOutputStream(0)) {
            out.write(1);
        }
        // While an editor for a key is open, a second edit of that key returns null.
        assertNull("another edit of a key being edited", cache.edit("half"));
        cache.close();

        DiskLruCache reopened = DiskLruCache.open(dir, 1, 1, 1000);
        DiskLruCache.Snapshot snapshot = reopened.get("logo");
        assertNotNull(snapshot);
        assertEquals(5, snapshot.getFileSize());
        assertEquals(1234L, snapshot.getFileModTimestamp());
        try (InputStream in = snapshot.getInputStream(0)) {
            assertArrayEquals(new byte[5], in.readAllBytes());
        }
        assertNull(reopened.get("half"));
        assertEquals(2, dir.list().length); // the index and logo's value

        // Another app version drops everything
        reopened.close();
        assertNull(DiskLruCache.open(dir, 2, 1, 1000).get("logo"));
    }

    @Test
    public void leastRecentlyUsedEntriesGoBeyondMaxSize() throws IOException {
        // Limit 25: two 10-byte entries fit (20 bytes), but a third makes 30, so one must be
        // evicted.
        DiskLruCache cache = DiskLruCache.open(folder.getRoot(), 1, 1, 25);
        put(cache, "a", 10, 1);
        put(cache, "b", 10, 2);
        cache.get("a"); // now b is the least recently used
        // The total reaches 30 > 25, so the least recently used entry, b, goes, and its value file
        // b.0 is deleted.
        put(cache, "c", 10, 3);
        assertNull(cache.get("b"));
        assertNotNull(cache.get("a"));
        assertNotNull(cache.get("c"));
        assertEquals(false, new File(folder.getRoot(), "b.0").exists());

        // The order of use survives a restart: a, then c, was used last, so a goes first
        cache.get("c");
        cache.close();
        DiskLruCache reopened = DiskLruCache.open(folder.getRoot(), 1, 1, 25);
        // d makes 30 bytes again; a was used before c, so a is evicted.
        put(reopened, "d", 10, 4);
        assertNull(reopened.get("a"));
        assertNotNull(reopened.get("c"));
    }

    /**
     * Size and timestamp are set on the editor before commit, so that a snapshot reports them even
     * after a reopen.
     */
    private static void put(DiskLruCache cache, String key, int bytes, long timestamp) throws IOException {
        DiskLruCache.Editor editor = cache.edit(key);
        try (OutputStream out = editor.newOutputStream(0)) {
            out.write(new byte[bytes]);
        }
        editor.setEntryFileSize(bytes);
        editor.setEntryFileModTimestamp(timestamp);
        editor.commit();
    }
}
