/*
 * Plain JUnit tests of AudioCacheMap without Robolectric. They cover least-recently-used eviction
 * together with its file-deletion callback, merging two maps, and the rule that an item counts as
 * cached only when it is loaded and has a path.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Eagle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AudioCacheMapTest {

    @Test
    public void pastItsSizeTheLeastRecentlyUsedEntryGoesWithItsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each deleted entry's URI and whether deleting its file
        // succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + success));
        File file = File.createTempFile("sound", ".mp3");
        map.setPath("a", file.getPath());
        map.setIndex("b", 1);
        // Reading a marks it as used, so b becomes the least recently used entry.
        map.getItem("a");
        // Adding c takes the size to 3, so b is evicted rather than a.
        map.setIndex("c", 2);
        assertFalse(map.isTracked("b"));
        // Adding d evicts a and deletes its file; the list holds only a's report, so evicting b,
        // which had no path, reported nothing.
        map.setIndex("d", 3);
        assertFalse(map.isTracked("a") || file.exists());
        assertEquals(List.of("a true"), deleted);
    }

    @Test
    public void mergeReplacesAndJoinsEntries() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        map.setIndex("a", 1);
        map.setIndex("b", 2);
        other.setIndex("b", 5);
        other.setIndex("c", 6);
        // Entries from other overwrite entries with the same key, new keys are added, and keys
        // found only in map are kept.
        map.mergeFrom(other);
        assertEquals(1, map.getItem("a").index);
        assertEquals(5, map.getItem("b").index);
        assertEquals(6, map.getItem("c").index);
    }

    @Test
    public void cachedNeedsALoadedItemWithAPath() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setLoaded("a", true);
        assertFalse(map.isCached("a"));
        // createTempPath returns a path ending in the URI's extension without the query, but
        // creates no file.
        map.setPath("a", map.createTempPath("http://host/sounds/a.ogg?x=1"));
        assertTrue(map.isCached("a"));
        assertTrue(map.getFileName("a").endsWith(".ogg"));
        assertFalse(new File(map.getPath("a")).exists());
        // Clearing loaded makes the item uncached again, even though its path is kept.
        map.setLoaded("a", false);
        assertFalse(map.isCached("a"));
    }
}
