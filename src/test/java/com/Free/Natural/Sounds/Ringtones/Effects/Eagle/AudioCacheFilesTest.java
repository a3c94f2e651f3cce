/*
 * Tests saving, loading, merging and error reporting of cache bundle files. Intents go to
 * AudioCacheService and AudioCacheLoader through an AppHost, and the tests then check the files in
 * private app storage, the service's map and the local broadcasts. setUp builds a fresh host and
 * fetches the service before any intent, so the instance used for direct calls is the same one
 * that run later delivers intents to. Bundles are written by hand as tab-separated lines, one
 * entry per line.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Eagle;

import static com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AppHost.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Bundle files through AudioCacheService and its loader, saver and updater services.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    private AppHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws ReflectiveOperationException {
        host = new AppHost();
        service = host.service(AudioCacheService.class);
    }

    /**
     * Builds an explicit AudioCacheService intent carrying the given action suffix and the bundle
     * name as its FILENAME extra.
     */
    private Intent intent(String action, String filename) {
        return new Intent(PREFIX + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FILENAME", filename);
    }

    private void writeBundle(String filename, String text) throws IOException {
        // MODE_PRIVATE writes into the app's files directory, which is where getFileStreamPath and
        // deleteFile find it.
        try (OutputStream stream = host.app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            stream.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void saveCacheWritesTheMapAndOnlyIfChangedSkipsAnUnchangedOne() throws IOException {
        // Puts rain.ogg in the map with index 7 and READY status, so the first save has content to
        // write.
        service.setItemIndex("rain.ogg", 7, CacheItem.Status.READY);
        host.start(intent("SAVE_CACHE", "saved"));
        assertEquals(7, AudioCacheMap.read(host.app, "saved").getItem("rain.ogg").index);
        assertEquals("saved", host.received("AudioCache.broadcast.SAVED").get(0)
                .getStringExtra(PREFIX + "extra.FILENAME"));
        // Deleting the file makes the second save observable: with ONLY_IF_CHANGED and nothing
        // changed since the first save, no file may appear.
        host.app.deleteFile("saved");
        host.start(intent("SAVE_CACHE", "saved").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        assertFalse(host.app.getFileStreamPath("saved").exists());
    }

    @Test
    public void loadedBundleBecomesCurrentAndAMissingOneIsAnError() throws IOException {
        // One entry with fields index 3, status DOWNLOADED, a true flag, a file path and the
        // source URI, which is the key looked up below.
        writeBundle("stored", "3\tDOWNLOADED\ttrue\t/tmp/a.mp3\thttp://x/a.mp3\n");
        host.start(intent("LOAD_CACHE", "stored"));
        // Making the loaded bundle current lets the service's getItem and isItemCached see its
        // entries.
        service.setCurrentFile("stored", false);
        assertEquals(3, service.getItem("http://x/a.mp3").index);
        assertTrue(service.isItemCached("http://x/a.mp3"));
        assertEquals(1, host.received("AudioCacheLoader.broadcast.LOADED").size());
        // A missing bundle yields one ERROR broadcast from AudioCacheService.
        host.start(intent("LOAD_CACHE", "absent"));
        assertEquals(1, host.received("AudioCache.broadcast.ERROR").size());
        // A load of the bundle being saved waits until the save has finished.
        service.saveCache("stored");
        // Called directly rather than through the host, so the saver intent that saveCache queued
        // has not run yet.
        service.onStartCommand(intent("LOAD_CACHE", "stored"), 0, 1);
        Intent saver = shadowOf(host.app).getNextStartedService();
        // Only the saver intent is queued, so the load has been held back instead of started.
        assertNull(shadowOf(host.app).getNextStartedService());
        host.start(saver);
        // Running the save lets the held-back load follow, which gives the second LOADED.
        assertEquals(2, host.received("AudioCacheLoader.broadcast.LOADED").size());
    }

    @Test
    public void mergeAndDeleteFoldsABundleIntoTheCurrentMap() throws IOException {
        service.setCurrentFile("main", false);
        // Delivers whatever setCurrentFile started before the map is changed.
        host.run();
        service.setItemIndex("wind.ogg", 1);
        // birds.ogg with index 2, READY status, a false flag and an empty path.
        writeBundle("extra", "2\tREADY\tfalse\t\tbirds.ogg\n");
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(PREFIX + "extra.FILENAME", "extra")
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
        // The current map's entry and the bundle's entry both survive the merge.
        assertTrue(service.isItemTracked("wind.ogg") && service.isItemTracked("birds.ogg"));
        assertFalse(host.app.getFileStreamPath("extra").exists());
        // After merge-and-delete, lookup no longer finds the bundle, and a notfound_ key marks it
        // in the AudioCacheService preferences.
        assertNull(AudioCacheService.lookup("extra"));
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_extra", false));
        assertEquals("extra", host.received("AudioCache.broadcast.LOADED").get(0)
                .getStringExtra(PREFIX + "extra.FILENAME"));
    }

    @Test
    public void loaderReportsMissingAndUnreadableFiles() throws IOException {
        // A line with no tab-separated fields, so it cannot be parsed as an entry.
        writeBundle("broken", "not a cache entry\n");
        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(PREFIX + "extra.FILENAME", "none"));
        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(PREFIX + "extra.FILENAME", "broken"));
        assertEquals("none", host.received("AudioCacheLoader.broadcast.FILE_NOT_FOUND").get(0)
                .getStringExtra(PREFIX + "extra.FILENAME"));
        assertEquals("broken", host.received("AudioCacheLoader.broadcast.ERROR").get(0)
                .getStringExtra(PREFIX + "extra.FILENAME"));
        // A bundle that failed to load is not registered for lookup.
        assertNull(AudioCacheService.lookup("broken"));
    }
}
