/*
 * Exercises the audio cache service and its map under Robolectric, through a Host that runs the
 * service in-process and keeps the STATUS_CHANGE, DELETED and ERROR broadcasts it sends. Each test
 * puts files or entries straight into the service's map and starts work with start intents or the
 * bound manager. It then drives the main looper with runUntil until the expected broadcast
 * arrives, and checks both the broadcast extras and the state of the files and the map. The last
 * two tests build standalone maps to check eviction, path naming and merging without the service.
 */
package com.daldavan.djtiktok.djremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String EXTRA = "com.daldavan.djtiktok.djremix.extra.";
    private static final String BROADCAST = "com.daldavan.djtiktok.djremix.AudioCache.broadcast.";

    private final Host host;
    private final AudioCacheService service;

    public AudioCacheServiceTest() throws Exception
    {
        host = new Host(BROADCAST + "STATUS_CHANGE", BROADCAST + "DELETED", BROADCAST + "ERROR");
        // JUnit builds a new test instance for each test method, so every test gets its own Host
        // and a service that has already handled START.
        service = host.start(AudioCacheService.class, new Intent("com.daldavan.djtiktok.djremix.AudioCache.action.START"));
    }

    private File cachedFile(String uri, String name, boolean directory) throws Exception
    {
        File file = new File(service.getCacheDirectory(), name);
        file.getParentFile().mkdirs();
        // A directory gets a subdirectory so that it is not empty, which the failing-delete test
        // relies on. createNewFile returns false for a file that already exists, so each name can
        // be used only once per test.
        assertTrue(directory ? new File(file, "inside").mkdirs() : file.createNewFile());
        service.cacheMap.setPath(uri, file.getPath());
        // Marking the item as existing is what makes isCached true, as the bound-client test
        // shows, so the delete tests start from a cached item.
        service.setItemExists(uri, true);
        return file;
    }

    private void delete(String uri) throws Exception
    {
        // The start returns at once, and its outcome is seen only later through a DELETED or ERROR
        // broadcast, hence the runUntil after each call.
        host.start(AudioCacheService.class,
            new Intent("com.daldavan.djtiktok.djremix.AudioCache.action.DELETE").putExtra(EXTRA + "FROM_URI", uri));
    }

    @Test
    public void boundClientSetsItemsAndHearsEachStatusChange() throws Exception
    {
        // The binder is generic, so the cast is unchecked; its service is used through the
        // AudioCacheManager type so that this view of it is what gets tested.
        @SuppressWarnings("unchecked")
        AudioCacheManager manager = ((ServiceBinder<AudioCacheService>)service.onBind(new Intent())).getService();
        String uri = "http://127.0.0.1/a.mp3";
        manager.setItemSizeAndStatus(uri, 10, CacheItem.CacheStatus.QUEUED);
        manager.setItemStatus(uri, CacheItem.CacheStatus.QUEUED);
        manager.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
        manager.setItemSize(uri, 20);
        // There are four updates but only two broadcasts are expected. The first call gives
        // QUEUED, repeating QUEUED gives none, the third call gives DOWNLOADING, and the size-only
        // change to 20 gives none.
        host.runUntil(() -> host.received(BROADCAST + "STATUS_CHANGE").size() >= 2);

        List<String> statuses = new ArrayList<String>();
        for (Intent intent : host.received(BROADCAST + "STATUS_CHANGE"))
        {
            assertEquals(uri, intent.getStringExtra(EXTRA + "FILE"));
            statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
        }
        assertEquals(List.of("QUEUED", "DOWNLOADING"), statuses);
        assertTrue(manager.hasItem(uri));
        assertEquals(20, manager.getCacheItem(uri).size);
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, manager.getCacheItem(uri).status);
        // A status alone does not make the item cached; the exists flag does.
        assertFalse(manager.isCached(uri));
        manager.setItemExists(uri, true);
        assertTrue(manager.isCached(uri));
        assertFalse(manager.hasItem("http://127.0.0.1/b.mp3"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception
    {
        String uri = "http://127.0.0.1/song.mp3";
        File file = cachedFile(uri, "song.mp3", false);
        assertEquals("song.mp3", service.getItemFileName(uri));
        delete(uri);
        host.runUntil(() -> !host.received(BROADCAST + "DELETED").isEmpty());

        Intent deleted = host.received(BROADCAST + "DELETED").get(0);
        assertEquals(uri, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));

        // A delete that ends after the service is destroyed still reaches the map.
        String late = "http://127.0.0.1/late.mp3";
        File lateFile = cachedFile(late, "late.mp3", false);
        // The map is kept before onDestroy so it can still be checked once the service is
        // destroyed.
        AudioCacheMap map = service.cacheMap;
        delete(late);
        service.onDestroy();
        // There are two DELETED broadcasts in all: the first delete, and this one, which finishes
        // after onDestroy.
        host.runUntil(() -> host.received(BROADCAST + "DELETED").size() == 2);
        assertFalse(lateFile.exists() || map.isCached(late));
    }

    @Test
    public void fileThatCannotBeDeletedGivesError() throws Exception
    {
        String uri = "http://127.0.0.1/folder";
        File folder = cachedFile(uri, "folder", true);
        delete(uri);
        host.runUntil(() -> !host.received(BROADCAST + "ERROR").isEmpty());

        // The message comes from a string resource filled with the path that could not be deleted;
        // the folder and its cached entry both stay.
        assertEquals(service.getString(R.string.unable_to_delete_file, folder.getPath()),
            host.received(BROADCAST + "ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(folder.exists());
        assertTrue(service.isCached(uri));
    }

    @Test
    public void mapPastCapacityDropsLeastRecentlyUsedAndDeletesItsFile() throws Exception
    {
        List<String> deleted = new ArrayList<String>();
        // The map has capacity two, and the listener records each removal as the URI and whether
        // deleting its file succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + success));
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        List<File> files = new ArrayList<File>();
        for (String name : new String[] {"a", "b", "c"})
        {
            File file = new File(music, name);
            assertTrue(file.createNewFile());
            files.add(file);
        }
        map.setPath("a", files.get(0).getPath());
        map.setPath("b", files.get(1).getPath());
        // Reading a makes it the most recently used, so the order becomes b, a, and adding c
        // evicts b rather than a.
        map.getPath("a");
        map.setPath("c", files.get(2).getPath());

        assertEquals(List.of("b true"), deleted);
        assertFalse(map.contains("b"));
        assertFalse(files.get(1).exists());
        assertTrue(map.contains("a") && map.contains("c") && files.get(0).exists());
    }

    @Test
    public void mapPathsAreUniqueAndMergeLetsTheOtherWin()
    {
        // No listener is needed here: with capacity 10 and at most three entries, nothing is
        // evicted.
        AudioCacheMap map = new AudioCacheMap(10, null);
        String first = map.createPath("http://one/x/song.mp3");
        // The path is the last segment of the URI, placed inside the map's directory.
        assertEquals(new File(map.getDirectory(), "song.mp3").getPath(), first);
        map.setPath("http://one/x/song.mp3", first);
        // A URI that already has a path gets that path back instead of a new one.
        assertEquals(first, map.createPath("http://one/x/song.mp3"));
        // A different URI with the same last segment gets _1 inserted before the extension, which
        // keeps paths unique.
        assertEquals(new File(map.getDirectory(), "song_1.mp3").getPath(), map.createPath("http://two/song.mp3"));

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("http://one/x/song.mp3", "/elsewhere.mp3");
        other.setExists("http://one/x/song.mp3", true);
        other.setStatus("http://three", CacheItem.CacheStatus.ERROR);
        // On merge the other map's entries win: its path replaces this map's for the shared URI,
        // and its exists flag and status-only entries are taken over.
        map.merge(other);
        assertEquals("/elsewhere.mp3", map.getPath("http://one/x/song.mp3"));
        assertTrue(map.isCached("http://one/x/song.mp3"));
        assertEquals(CacheItem.CacheStatus.ERROR, map.getItem("http://three").status);
    }
}
