/*
 * Drives the cache service's background work end to end: downloads from a local HTTP server,
 * saving and loading the map file, and merging a loaded file into the current map. Host runs every
 * service the app starts, so FileDownloader, AudioCacheSaver and AudioCacheLoader start from the
 * app's own intents, and their DOWNLOADED, ALREADY_IN_CACHE, ERROR, LOADED and SAVED broadcasts
 * are collected. The release latch holds slow responses mid-body until a test lets them go, which
 * gives tests a window in which a download is still running. Helper maps write and read map files
 * in the application's own files.
 */
package com.daldavan.djtiktok.djremix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheWorkersTest
{
    private static final String EXTRA = "com.daldavan.djtiktok.djremix.extra.";
    private static final String ACTION = "com.daldavan.djtiktok.djremix.AudioCache.action.";
    private static final String BROADCAST = "com.daldavan.djtiktok.djremix.AudioCache.broadcast.";

    /**
     * The latch is counted down once, by a test or by stopServer, after which every waiting /slow
     * handler sends the rest of its body.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;
    private final Host host;
    private final AudioCacheService service;

    public AudioCacheWorkersTest() throws Exception
    {
        // Serves "audio of <path>" as audio/mpeg; /missing* is a 404, /page* is HTML, and /slow*
        // sends half its body, then waits for release.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request gets the same body twice, so a complete download holds "audio of <path>"
        // written two times.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("audio of " + path).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is twice the body because the body is written twice. A 404 still
            // sends a body, so the error has to come from the status code.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length * 2);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
                // Flushing before the wait lets the client receive the first half, so the download
                // can reach DOWNLOADING while the handler is blocked.
                out.flush();
                if (path.startsWith("/slow"))
                {
                    // The wait is bounded by the same 15 seconds as runUntil, so an unreleased
                    // handler cannot hold a thread much past a failing test.
                    release.await(15, TimeUnit.SECONDS);
                }
                out.write(body);
            }
            catch (InterruptedException e)
            {
                // This restores the interrupt flag; the try-with-resources has already closed the
                // stream, so the response stays short.
                Thread.currentThread().interrupt();
            }
        });
        // A cached pool gives each request its own thread, so a blocked /slow handler does not
        // hold back other downloads.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        host = new Host(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
            BROADCAST + "LOADED", BROADCAST + "SAVED");
        service = host.start(AudioCacheService.class, new Intent(ACTION + "START"));
    }

    @After
    public void stopServer()
    {
        // Any handler still waiting is released before the server stops at once, so no handler
        // thread stays blocked after the test.
        release.countDown();
        server.stop(0);
    }

    private String uri(String path)
    {
        // The server was bound to port 0, so the port the system chose is read back here.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void download(String uri)
    {
        host.start(AudioCacheService.class, new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
    }

    private void writeCacheFile(String fileName, String... uris) throws Exception
    {
        AudioCacheMap map = new AudioCacheMap(10, null);
        for (String uri : uris)
        {
            // The paths are made up from the URI. The files need not exist, because only the map's
            // record is checked.
            map.setPath(uri, "/music/" + uri);
            map.setExists(uri, true);
        }
        // The file is written into the application's private files under the given name, where
        // readCacheFile and the service's loads in these tests find it.
        map.writeTo(host.app, fileName);
    }

    private AudioCacheMap readCacheFile(String fileName) throws Exception
    {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.readFrom(host.app, fileName);
        return map;
    }

    @Test
    public void downloadsIntoTheCacheAutoplaysAndSavesTheMap() throws Exception
    {
        service.switchToCache("downloads.json", false);
        Intent play = new Intent("PLAY");
        // The pending intent wraps an activity start with action PLAY; only the first download
        // carries it.
        PendingIntent autoplay = PendingIntent.getActivity(host.app, 0, play, 0);
        host.start(AudioCacheService.class, new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri("/one.mp3"))
            .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        download(uri("/two.mp3"));
        // Both downloads must finish, and at least one SAVED must arrive, before the saved file is
        // read.
        host.runUntil(() -> host.received(BROADCAST + "DOWNLOADED").size() == 2 && !host.received(BROADCAST + "SAVED").isEmpty());

        AudioCacheMap saved = readCacheFile("downloads.json");
        for (String path : new String[] {"/one.mp3", "/two.mp3"})
        {
            String audio = "audio of " + path;
            // The cached file must hold the body twice, which proves the whole response was stored
            // and not only the flushed first half.
            assertArrayEquals((audio + audio).getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(new File(service.getCachePath(uri(path))).toPath()));
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(uri(path)).status);
            assertTrue(service.isCached(uri(path)) && saved.isCached(uri(path)));
            assertEquals(service.getCachePath(uri(path)), saved.getPath(uri(path)));
        }
        assertEquals("PLAY", shadowOf(host.app).getNextStartedActivity().getAction());
        // Exactly one activity starts: the autoplay intent from the first download, and none for
        // the second.
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void cachedUriIsAlreadyInCache() throws Exception
    {
        File file = new File(service.getCacheDirectory(), "kept.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.cacheMap.setPath(uri("/kept.mp3"), file.getPath());
        service.setItemExists(uri("/kept.mp3"), true);
        download(uri("/kept.mp3"));
        host.runUntil(() -> !host.received(BROADCAST + "ALREADY_IN_CACHE").isEmpty());

        assertEquals(file.getPath(), host.received(BROADCAST + "ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
        // No service is started for a URI that is already cached, and the ALREADY_IN_CACHE
        // broadcast carries the existing path.
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
        // An empty URI is refused with false and leaves the foreground stopped.
        assertFalse(service.download(""));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void httpErrorAndHtmlAnswerEndInError() throws Exception
    {
        download(uri("/missing.mp3"));
        download(uri("/page.mp3"));
        // Each bad answer gives one ERROR broadcast, and the first one is expected to be the 404.
        host.runUntil(() -> host.received(BROADCAST + "ERROR").size() == 2);

        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(uri("/missing.mp3")).status);
        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(uri("/page.mp3")).status);
        assertTrue(host.received(BROADCAST + "ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(uri("/missing.mp3"), host.received(BROADCAST + "ERROR").get(0).getStringExtra(EXTRA + "FILE"));
        // The HTML body is not kept: there is no file at the cache path and no cached entry.
        assertFalse(new File(service.getCachePath(uri("/page.mp3"))).exists());
        assertFalse(service.isCached(uri("/page.mp3")));
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception
    {
        String uri = uri("/slow.mp3");
        download(uri);
        // Waiting for DOWNLOADING means the first half has arrived and the handler is blocked, so
        // the cancel reaches a download that is still running.
        host.runUntil(() -> service.getCacheItem(uri).status == CacheItem.CacheStatus.DOWNLOADING);
        // The cancel goes to FileDownloader with the same FROM_URI as the download.
        host.start(FileDownloader.class, new Intent("com.daldavan.djtiktok.djremix.FileDownloader.action.CANCEL")
            .putExtra(EXTRA + "FROM_URI", uri));
        // Releasing lets the server finish its side of the exchange; the item must still end as
        // CANCELLED, with no file and no DOWNLOADED broadcast.
        release.countDown();
        host.runUntil(() -> service.getCacheItem(uri).status == CacheItem.CacheStatus.CANCELLED);

        assertFalse(new File(service.getCachePath(uri)).exists());
        assertTrue(host.received(BROADCAST + "DOWNLOADED").isEmpty());
    }

    @Test
    public void downloadTrackedFromElsewhereLeavesTheForegroundToOwnDownloads() throws Exception
    {
        String theirs = uri("/theirs.mp3");
        // The service knows this URI only as READY. Its download is started directly on
        // FileDownloader with a target path and another cache file name.
        service.setItemStatus(theirs, CacheItem.CacheStatus.READY);
        host.start(FileDownloader.class, new Intent().putExtra(EXTRA + "FROM_URI", theirs)
            .putExtra(EXTRA + "TO_PATH", new File(host.app.getFilesDir(), "theirs.mp3").getPath())
            .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "elsewhere.json"));
        // /slow-own matches the /slow prefix, so the service's own download keeps running until
        // release.
        download(uri("/slow-own.mp3"));
        host.runUntil(() -> !host.received(BROADCAST + "DOWNLOADED").isEmpty());
        assertEquals(theirs, host.received(BROADCAST + "DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        // The other download has finished but the service's own one has not, so the foreground is
        // not yet stopped.
        assertFalse(shadowOf(service).isForegroundStopped());

        release.countDown();
        host.runUntil(() -> service.isCached(uri("/slow-own.mp3")));
        // Once the service's own download is cached, the foreground is stopped.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void changeMadeWhileASaveRunsIsSavedNext() throws Exception
    {
        host.start(AudioCacheService.class, new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "changing.json"));
        // The test starts the saver by hand instead of through runUntil, so it controls when the
        // change below happens relative to the save.
        host.start(AudioCacheSaver.class, shadowOf(host.app).getNextStartedService());
        // The file is written once the saver's SAVED waits on the main looper; the change comes later.
        for (long deadline = System.currentTimeMillis() + 15000; shadowOf(Looper.getMainLooper()).isIdle(); Thread.sleep(5))
        {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
        }
        Thread.sleep(5);
        // This change comes after the file was written, so the first save must not contain it.
        service.setItemStatus("late", CacheItem.CacheStatus.QUEUED);
        host.runUntil(() -> host.received(BROADCAST + "SAVED").size() == 1);
        assertFalse(readCacheFile("changing.json").contains("late"));

        // ONLY_IF_CHANGED still saves here, because the change came after the last save.
        host.start(AudioCacheService.class, new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true)
            .putExtra(EXTRA + "FILENAME", "changing.json"));
        host.runUntil(() -> host.received(BROADCAST + "SAVED").size() == 2);
        assertTrue(readCacheFile("changing.json").contains("late"));
    }

    @Test
    public void savedCacheComesBackOnSwitchAndOnLoad() throws Exception
    {
        writeCacheFile("saved.json", "first");
        // Switching to a saved file loads it, and one LOADED broadcast is expected.
        service.switchToCache("saved.json", false);
        host.runUntil(() -> host.received(BROADCAST + "LOADED").size() == 1);
        assertTrue(service.isCached("first"));
        assertEquals("/music/first", service.getCachePath("first"));

        // The file now holds only second, yet after LOAD_CACHE with no FILENAME both entries are
        // cached. So a load adds to the current map instead of replacing it, and it reads the
        // current file name.
        writeCacheFile("saved.json", "second");
        host.start(AudioCacheService.class, new Intent(ACTION + "LOAD_CACHE"));
        host.runUntil(() -> host.received(BROADCAST + "LOADED").size() == 2);
        assertTrue(service.isCached("first") && service.isCached("second"));

        // A file that does not exist gives ERROR and no further LOADED.
        host.start(AudioCacheService.class, new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "absent.json"));
        host.runUntil(() -> !host.received(BROADCAST + "ERROR").isEmpty());
        assertEquals(2, host.received(BROADCAST + "LOADED").size());
    }

    @Test
    public void loaderResultWithMergeAndDeleteMergesIntoTheCurrentMap() throws Exception
    {
        service.switchToCache("current.json", false);
        service.setItemExists("mine", true);
        writeCacheFile("merged.json", "theirs");
        // The loader is started directly; with MERGE_AND_DELETE its result joins the current map
        // and the file is removed afterwards.
        host.start(AudioCacheLoader.class, new Intent().putExtra(EXTRA + "FILENAME", "merged.json")
            .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        File merged = host.app.getFileStreamPath("merged.json");
        // The test waits for both the LOADED broadcast and the removal of merged.json from the
        // app's files.
        host.runUntil(() -> !host.received(BROADCAST + "LOADED").isEmpty() && !merged.exists());

        assertEquals("merged.json", host.received(BROADCAST + "LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("mine") && service.isCached("theirs"));
        // No map is registered under the merged file name, while the current file's map holds the
        // merged entry.
        assertNull(AudioCacheService.getCacheMap("merged.json"));
        assertTrue(AudioCacheService.getCacheMap("current.json").isCached("theirs"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception
    {
        service.switchToCache("earlier.json", false);
        download(uri("/later.mp3"));
        // The switch happens while the download is in flight, so its result belongs to
        // earlier.json.
        service.switchToCache("now.json", false);
        host.runUntil(() -> !host.received(BROADCAST + "DOWNLOADED").isEmpty());

        // The download is recorded in earlier.json on disk together with its file, and the map now
        // in use has no entry for it.
        AudioCacheMap earlier = readCacheFile("earlier.json");
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, earlier.getItem(uri("/later.mp3")).status);
        assertTrue(earlier.isCached(uri("/later.mp3")));
        assertTrue(new File(earlier.getPath(uri("/later.mp3"))).exists());
        assertFalse(service.hasItem(uri("/later.mp3")));
    }
}
