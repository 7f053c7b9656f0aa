/*
 * Tests AudioCacheMap's merge and save rules using in-memory maps and temporary files only. The
 * merge test checks which side wins for each combination of states, that a dropped file is deleted
 * off the main thread with the result delivered back on it, and that merging fires no status
 * callbacks. The save test round-trips two entries into a map that already has content, then feeds
 * two hand-built streams that readFrom must reject with IOException.
 */
package com.zenmevik.gematakbirremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenmevik.gematakbirremix.CacheItem.CacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules of the audio cache map: merging another map in, and its saved form.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private static void put(AudioCacheMap map, String key, CacheState state, String path, boolean pinned) {

        // The three setters build one entry; the setMerged flag is what CacheItem.pinned later
        // reports, as the second test shows.
        map.setStatus(key, state);
        map.setPath(key, path);
        map.setMerged(key, pinned);
    }

    private static File file(String name) throws IOException {

        // The nanoTime prefix keeps names distinct across calls, and the assertion proves a new
        // file was really created.
        File file = new File(System.getProperty("java.io.tmpdir"), System.nanoTime() + name);
        assertTrue(file.createNewFile());
        file.deleteOnExit();
        return file;
    }

    @Test
    public void mergeKeepsCachedEntriesAndDeletesTheFilesItDrops() throws Exception {

        String kept = file("kept.mp3").getPath();
        File dropped = file("dropped.mp3");
        List<String> deleted = new ArrayList<>();
        List<String> changes = new ArrayList<>();
        // The delete listener records key, path and success for each file the map removes; it is
        // the only deletion signal checked.
        AudioCacheMap mine = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + path + " " + success));
        mine.statusListener = (key, state) -> changes.add(key);
        put(mine, "a", CacheState.ERROR, "", false);
        put(mine, "b", CacheState.DOWNLOADED, kept, false);
        put(mine, "c", CacheState.READY, "/c.mp3", true);
        put(mine, "d", CacheState.QUEUED, "/d.mp3", false);
        // Clears the events from the setup puts, so only what the merge triggers is left.
        changes.clear();

        AudioCacheMap theirs = new AudioCacheMap(null);
        put(theirs, "a", CacheState.DOWNLOADED, "/a.mp3", true);
        put(theirs, "b", CacheState.DOWNLOADED, dropped.getPath(), true);
        put(theirs, "c", CacheState.DOWNLOADED, kept, false);
        put(theirs, "d", CacheState.NONE, "", false);
        // e is known only to theirs, so it is simply added.
        put(theirs, "e", CacheState.STOPPED, "/e.mp3", false);

        mine.mergeFrom(theirs);
        // Only theirs is cached: theirs wins. Both cached: mine stays, and their file goes
        // unless an entry of mine uses it. Neither cached: mine stays. Unknown to mine: added.
        assertEquals("/a.mp3", mine.getPath("a"));
        assertTrue(mine.isCached("a"));
        assertEquals(kept, mine.getPath("b"));
        assertEquals("/c.mp3", mine.getPath("c"));
        assertEquals(CacheState.QUEUED, mine.getState("d"));
        assertEquals(CacheState.STOPPED, mine.getState("e"));
        assertEquals("/e.mp3", mine.getPath("e"));
        // The file is deleted off the main thread; the result comes back on it.
        for (long end = System.currentTimeMillis() + 10000; deleted.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // There is exactly one deletion, b's file from theirs. c's path in theirs is spared
        // because mine's b uses that same file.
        assertEquals("[b " + dropped.getPath() + " true]", deleted.toString());
        assertFalse(dropped.exists());
        assertTrue(new File(kept).exists());
        // The merge changed a and e without notifying statusListener.
        assertTrue(changes.isEmpty());
    }

    @Test
    public void savedMapReadsBackAndBadDataIsRefused() throws Exception {

        AudioCacheMap saved = new AudioCacheMap(null);
        put(saved, "http://h/x.mp3", CacheState.DOWNLOADED, "/x.mp3", true);
        // Set after put, so 42 is written into the saved bytes.
        saved.setProgress("http://h/x.mp3", 42);
        put(saved, "http://h/y.mp3", CacheState.DOWNLOADING, "/y.mp3", false);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        saved.writeTo(bytes);

        AudioCacheMap loaded = new AudioCacheMap(null);
        // The target already holds entries: x is overwritten by the saved one, and w, which is
        // absent from the stream, stays as it was.
        put(loaded, "http://h/x.mp3", CacheState.ERROR, "/old.mp3", false);
        put(loaded, "http://h/w.mp3", CacheState.READY, "/w.mp3", false);
        loaded.readFrom(new ByteArrayInputStream(bytes.toByteArray()));
        CacheItem x = loaded.getItem("http://h/x.mp3");
        assertEquals(CacheState.DOWNLOADED, x.state);
        assertEquals("/x.mp3", x.filePath);
        assertTrue(x.pinned);
        assertEquals(42, x.progress);
        // A download does not outlive the process: it is queued again.
        assertEquals(CacheState.QUEUED, loaded.getState("http://h/y.mp3"));
        assertEquals(CacheState.READY, loaded.getState("http://h/w.mp3"));

        ByteArrayOutputStream badVersion = new ByteArrayOutputStream();
        // This stream holds nothing but a leading int 2, which readFrom must refuse.
        new DataOutputStream(badVersion).writeInt(2);
        ByteArrayOutputStream badState = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(badState);
        out.writeInt(1);
        out.writeInt(1);
        out.writeUTF("http://h/z.mp3");
        // "LOST" is not a CacheState name, so reading this entry must fail.
        out.writeUTF("LOST");
        // Both streams must raise IOException; reaching fail means broken data was accepted.
        for (ByteArrayOutputStream bad : new ByteArrayOutputStream[] {badVersion, badState}) {
            try {
                new AudioCacheMap(null).readFrom(new ByteArrayInputStream(bad.toByteArray()));
                fail("read broken data");
            } catch (IOException expected) {
                // refused
            }
        }
    }
}
