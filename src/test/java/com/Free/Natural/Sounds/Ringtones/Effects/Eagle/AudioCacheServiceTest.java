/*
 * Exercises the audio cache service under Robolectric against a local HTTP server that answers
 * every request with 20000 zero bytes. A path containing "gone" gets a 404 and a path containing
 * "page" is typed text/html, so one server covers a good download and both kinds of failure. Each
 * test gets a fresh AppHost and service. Most tests start a DOWNLOAD intent through the host and
 * then check the item's status, the file on disk, the broadcasts the host recorded and whether the
 * service left the foreground.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Eagle;

import static com.Free.Natural.Sounds.Ringtones.Effects.Eagle.AppHost.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

/**
 * Downloads and the cache's items through AudioCacheService, against a server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static HttpServer server;
    private AppHost host;
    private AudioCacheService service;

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back so tests never collide on
        // a fixed one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The status is chosen by substring, so "gone.mp3" yields 404 and every other name,
            // including "page.mp3", yields 200.
            int code = path.contains("gone") ? 404 : 200;
            // A 200 answer with a text/html type is how the test makes a download fail on content
            // type rather than on status.
            exchange.getResponseHeaders().add("Content-Type", path.contains("page") ? "text/html" : "audio/mpeg");
            // The fixed length of 20000 lets tests assert the exact file size and the final
            // progress byte count; the body below writes exactly that many bytes to match it.
            exchange.sendResponseHeaders(code, 20000);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[20000]);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() throws ReflectiveOperationException {
        // A new host per test keeps recorded broadcasts and service state from carrying over
        // between tests.
        host = new AppHost();
        service = host.service(AudioCacheService.class);
    }

    static String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent intent(String action, String uri) {
        // The explicit component routes the intent to AudioCacheService, and the URI travels in
        // the FROM_URI extra.
        return new Intent(PREFIX + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", uri);
    }

    private String download(String uri) {
        host.start(intent("DOWNLOAD", uri));
        // The path is read only after start returns; the assertions that follow expect the
        // download to have already finished by then.
        return service.getItemPath(uri);
    }

    @Test
    public void downloadFetchesSoundIntoCacheAndSavesBundle() throws IOException {
        // Naming the current bundle "downloads" is what the SAVED broadcast and the persisted map
        // below are checked against.
        service.setCurrentFile("downloads", false);
        String path = download(url("bird.mp3"));
        assertTrue(service.isItemCached(url("bird.mp3")));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url("bird.mp3")).status);
        assertEquals(20000, new File(path).length());
        assertEquals(service.getCacheDirectory(), new File(path).getParent());
        assertEquals(1, host.received("AudioCache.broadcast.DOWNLOADED").size());
        // The progress broadcast at index 1 carries the full 20000 bytes, the whole body the
        // server sent.
        assertEquals(20000L, host.received("FileDownloader.broadcast.PROGRESS").get(1)
                .getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0));
        assertEquals("downloads", host.received("AudioCache.broadcast.SAVED").get(0)
                .getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(AudioCacheMap.read(host.app, "downloads").isCached(url("bird.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedSoundIsNotFetchedAgainNorRaisesTheForeground() {
        String path = download(url("owl.mp3"));
        // Asking again for a cached URI still returns true, but no downloader service is started
        // and the existing path comes back in ALREADY_IN_CACHE.
        assertTrue(service.download(url("owl.mp3")));
        host.idle();
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(path, host.received("AudioCache.broadcast.ALREADY_IN_CACHE").get(0)
                .getStringExtra(PREFIX + "extra.TO_PATH"));
    }

    @Test
    public void failedDownloadsEndInErrorWithTheirMessage() {
        // The path of the failed item is kept so the test can check that no partial file was left
        // behind.
        String path = download(url("gone.mp3"));
        download(url("page.mp3"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(url("gone.mp3")).status);
        assertEquals(CacheItem.Status.ERROR, service.getItem(url("page.mp3")).status);
        assertFalse(new File(path).exists() || new File(service.getItemPath(url("page.mp3"))).exists());
        // Error broadcasts arrive in download order: the 404 first, then the wrong content type.
        assertTrue(host.received("AudioCache.broadcast.ERROR").get(0)
                .getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("404"));
        assertTrue(host.received("AudioCache.broadcast.ERROR").get(1)
                .getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void downloadStoppedMidwayIsCancelled() {
        // Calling download directly, without the host, leaves the downloader's intent queued so
        // the test can build and control that service itself.
        service.download(url("wolf.mp3"));
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(
                FileDownloader.class, shadowOf(host.app).getNextStartedService()).create();
        // Destroying the downloader before it handles its intent is what makes the item end as
        // CANCELLED with no file.
        downloader.destroy().handleIntent();
        host.idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url("wolf.mp3")).status);
        assertFalse(new File(service.getItemPath(url("wolf.mp3"))).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void autoplayDownloadSendsItsIntent() {
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.start(intent("DOWNLOAD", url("frog.mp3"))
                .putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", play));
        // With AUTOPLAY set, the supplied pending intent is sent, so its "play" action is the
        // first broadcast the application records.
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void downloadFinishedForAnotherBundleIsWrittenIntoIt() throws IOException {
        // The download starts while "first" is the current bundle and finishes only after "second"
        // has become current.
        service.setCurrentFile("first", false);
        host.run();
        service.download(url("hawk.mp3"));
        service.setCurrentFile("second", false);
        host.run();
        // The finished item is not tracked in the new current bundle; it is written into "first"
        // instead, with exactly one updater save and one DOWNLOADED broadcast.
        assertFalse(service.isItemTracked(url("hawk.mp3")));
        assertTrue(AudioCacheMap.read(host.app, "first").isCached(url("hawk.mp3")));
        assertEquals(1, host.received("AudioCacheUpdater.broadcast.SAVED").size());
        assertEquals(1, host.received("AudioCache.broadcast.DOWNLOADED").size());
    }

    @Test
    public void deleteRemovesTheFileOrOnlyUnloadsAMissingOne() {
        String path = download(url("bear.mp3"));
        // A DELETE intent removes the file and reports its path in DELETED.
        host.start(intent("DELETE", url("bear.mp3")));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(url("bear.mp3")));
        assertEquals(path, host.received("AudioCache.broadcast.DELETED").get(0)
                .getStringExtra(PREFIX + "extra.TO_PATH"));
        // Here the file is removed behind the service's back; delete still returns true and
        // unloads the entry, but the DELETED count stays at 1.
        new File(download(url("deer.mp3"))).delete();
        assertTrue(service.delete(url("deer.mp3")));
        host.idle();
        assertFalse(service.isItemCached(url("deer.mp3")));
        assertEquals(1, host.received("AudioCache.broadcast.DELETED").size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientsReadAndSetItems() {
        // onBind returns a plain IBinder, so the cast is unchecked; the binder's service is used
        // through the AudioCacheApi interface.
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        api.setItemIndex("sea.ogg", 4, CacheItem.Status.QUEUED);
        api.setItemFlag("sea.ogg", true);
        // Setting a path on the map directly marks the item cached; its file name is the last path
        // segment, "sea.ogg".
        service.currentMap.setPath("sea.ogg", api.getCacheDirectory() + "/sea.ogg");
        host.idle();
        assertTrue(api.isItemTracked("sea.ogg") && api.isItemCached("sea.ogg"));
        assertEquals(4, api.getItem("sea.ogg").index);
        assertEquals("sea.ogg", api.getItemFileName("sea.ogg"));
        assertEquals("QUEUED", host.received("AudioCache.broadcast.STATUS_CHANGE").get(0)
                .getStringExtra(PREFIX + "extra.STATUS"));
        assertFalse(api.isItemTracked("rain.ogg"));
    }

    @Test
    public void mapPastItsSizeDeletesTheLeastRecentlyUsedSound() {
        // A map of capacity 1 that reuses the service's delete callback makes each new item push
        // out an older one.
        service.currentMap = new AudioCacheMap(1, service.currentMap.deleteCallback);
        String path = download(url("crow.mp3"));
        // A non-empty folder cannot be deleted, so the item pointing at it fails eviction and
        // sends "Unable to delete" with the folder's path.
        File folder = new File(service.getCacheDirectory(), "folder");
        new File(folder, "inside").mkdirs();
        service.currentMap.setPath(url("crow.mp3"), folder.getPath());
        // Adding dove evicts crow, which now points at the folder, so its delete fails; adding
        // lark evicts dove, which took crow's downloaded file, so that file is deleted and
        // reported.
        service.setItemIndex(url("dove.mp3"), 1);
        service.currentMap.setPath(url("dove.mp3"), path);
        service.setItemIndex(url("lark.mp3"), 2);
        host.idle();
        assertFalse(new File(path).exists() || service.isItemTracked(url("crow.mp3")));
        assertEquals(path, host.received("AudioCache.broadcast.DELETED").get(0)
                .getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals("Unable to delete " + folder, host.received("AudioCache.broadcast.ERROR").get(0)
                .getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }
}
