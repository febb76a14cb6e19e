/*
 * Robolectric tests that drive the playlist manager service by calling its intent handler
 * directly, then check the result broadcasts the host records, the status the manager stores, and
 * the static playlist slots on the manager and on AudioService. Each test first writes a small
 * JSON playlist into the app's files directory, then sends LOAD, EXPAND, SAVE or CANCEL intents in
 * sequence. The constructor clears both static playlists, because statics would otherwise carry a
 * playlist from an earlier test into the next one.
 */
package com.daldavan.djtiktok.djremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action names are the prefix plus "action.LOAD" and similar, and result broadcasts are RESULT
     * plus a kind such as "ERROR"; the host listens for exactly the five result kinds passed in
     * the constructor.
     */
    private static final String PREFIX = Audioplayer_1579634690_c3aaf720e9_PlaylistManager.getActionPrefix();
    private static final String RESULT = Audioplayer_1579634690_c3aaf720e9_PlaylistManager.RESULT_PREFIX;
    /**
     * Every extra key sent or read in these tests is this string followed by a field name such as
     * FILENAME or STATUS.
     */
    private static final String EXTRA = "com.daldavan.djtiktok.djremix.PlaylistManager.extra.";

    private final Host host;
    private final Audioplayer_1579634690_c3aaf720e9_PlaylistManager service;

    public PlaylistManagerTest() throws Exception {
        host = new Host(RESULT + "ERROR", RESULT + "PLAYLIST_LOADED", RESULT + "PLAYLIST_NOT_LOADED",
                RESULT + "PLAYLIST_EXPANDED", RESULT + "PLAYLIST_SAVED");
        service = host.start(Audioplayer_1579634690_c3aaf720e9_PlaylistManager.class, new Intent());
        Audioplayer_1579634690_c3aaf720e9_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    /**
     * The JSON carries only link metadata and no track list, so a plain load gives an empty tracks
     * list; trackLinkCount 2 is the number of tracks that expanding later produces.
     */
    private void writePlaylist(String name, long timestamp) throws Exception {
        String json = "{\"id\": \"mix\", \"timestamp\": " + timestamp + ", \"trackLinkCount\": 2, \"totalPlayTime\": 300,"
                + " \"olderTrackTimestamp\": 3, \"oldestTrackTimestamp\": 1, \"newestTrackTimestamp\": 9}";
        try (FileOutputStream out = new FileOutputStream(new File(host.app.getFilesDir(), name))) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The file's timestamp is compared against maxAge: a 5000 ms old file with maxAge 1000 comes
     * back STALE, while maxAge 0 still loads a file written just now, as links.json shows below.
     */
    private Intent load(String name, long maxAge) {
        return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", name).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Only resource ids of the song arrays are sent; the service reads the arrays itself from
     * those ids.
     */
    private Intent expand() {
        return new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.song_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.song_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.song_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.song_track_types);
    }

    /**
     * The handler runs synchronously on the test thread, and idling the main looper delivers any
     * posted broadcasts before the test reads host.received.
     */
    private void handle(Intent intent) {
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the status the manager stored, so it reflects the last intent handled, not the
     * broadcasts.
     */
    private PlaylistStatus status() {
        return Audioplayer_1579634690_c3aaf720e9_PlaylistManager.getStatus(host.app);
    }

    @Test
    public void loadsAFreshPlaylistAndHandsItToTheAudioService() throws Exception {
        writePlaylist("fresh.json", System.currentTimeMillis());
        // createLoadIntent builds the LOAD intent from a context and file name, with no age limit
        // passed by the test.
        handle(Audioplayer_1579634690_c3aaf720e9_PlaylistManager.createLoadIntent(host.app, "fresh.json"));

        assertEquals("mix", host.received(RESULT + "PLAYLIST_LOADED").get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(2, AudioService.playlist.trackLinkCount);
        assertEquals(AudioService.playlist, Audioplayer_1579634690_c3aaf720e9_PlaylistManager.getCurrentPlaylist());
        // The playlist is handed over with link data only; tracks stay empty until an EXPAND.
        assertTrue(AudioService.playlist.tracks.isEmpty());
    }

    @Test
    public void stalePlaylistMissingFileAndEmptyNameAreNotLoaded() throws Exception {
        writePlaylist("old.json", System.currentTimeMillis() - 5000);
        handle(load("old.json", 1000));
        assertEquals(PlaylistStatus.STALE, status());
        handle(load("absent.json", 0));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        List<Intent> notLoaded = host.received(RESULT + "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", notLoaded.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", notLoaded.get(1).getStringExtra(EXTRA + "STATUS"));

        // An empty file name is reported as ERROR_LOADING on the ERROR broadcast rather than as
        // NOT_FOUND, and no playlist is set.
        handle(load("", 0));
        assertEquals("ERROR_LOADING", host.received(RESULT + "ERROR").get(0).getStringExtra(EXTRA + "STATUS"));
        assertNull(AudioService.playlist);
        assertTrue(host.received(RESULT + "PLAYLIST_LOADED").isEmpty());
    }

    @Test
    public void expandsWithTheSongArraysAndSavesAFileThatLoadsBack() throws Exception {
        writePlaylist("links.json", System.currentTimeMillis());
        handle(load("links.json", 0));
        // SAVE_AFTER_EXPANDING makes the one EXPAND intent also write the result to FILENAME,
        // which produces both the EXPANDED and the SAVED broadcasts.
        handle(expand().putExtra(EXTRA + "FILENAME", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals("mix", host.received(RESULT + "PLAYLIST_EXPANDED").get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(2, AudioService.playlist.tracks.size());
        assertEquals(300, AudioService.playlist.totalPlayTime);
        assertEquals("expanded.json", host.received(RESULT + "PLAYLIST_SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());

        // A 60000 ms window lets the file just saved count as fresh.
        handle(load("expanded.json", 60000));
        Playlist loaded = Audioplayer_1579634690_c3aaf720e9_PlaylistManager.getCurrentPlaylist();
        String[] titles = host.app.getResources().getStringArray(R.array.song_titles);
        for (int i = 0; i < 2; i++) {
            Playlist.Track track = loaded.tracks.get(i);
            assertEquals(host.app.getResources().getStringArray(R.array.song_files)[i], track.file);
            assertEquals(titles[i], track.title);
            assertEquals(host.app.getResources().getStringArray(R.array.song_descriptions)[i], track.description);
            assertEquals(host.app.getResources().getStringArray(R.array.song_track_types)[i], track.type);
        }
        // The value 1 written as oldestTrackTimestamp in writePlaylist survives the expand, save
        // and reload round trip.
        assertEquals(1, loaded.oldestTrackTimestamp);
    }

    @Test
    public void saveAndExpandWithoutAPlaylistFail() throws Exception {
        // Neither SAVE nor EXPAND has a current playlist to work on, so each ends in its own error
        // status and one ERROR broadcast, and no file is written.
        handle(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        handle(expand());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals(2, host.received(RESULT + "ERROR").size());
        assertFalse(new File(host.app.getFilesDir(), "none.json").exists());
    }

    @Test
    public void cancelEndsTheLoadAndTheExpansionItCatches() throws Exception {
        writePlaylist("caught.json", System.currentTimeMillis());
        handle(load("caught.json", 0));
        // CANCEL goes through onStartCommand, as it would arrive while the worker is busy; the
        // next EXPAND then ends CANCELLED_EXPANDING, and a later LOAD also ends CANCELLED_LOADING.
        service.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
        handle(expand());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(1, host.received(RESULT + "ERROR").size());

        handle(load("caught.json", 0));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals(2, host.received(RESULT + "ERROR").size());
        // Only the load made before the cancel was ever reported as loaded.
        assertTrue(host.received(RESULT + "PLAYLIST_LOADED").size() == 1);
    }

    @Test
    public void cancelledFileAndExpanderStop() throws Exception {
        writePlaylist("stopped.json", System.currentTimeMillis());
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        // With the state already CANCELLED, load leaves the file unread, so timestamp keeps its
        // default of 0.
        file.load(host.app, "stopped.json");
        assertEquals(0, file.timestamp);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("mix", 5);
        expander.cancel();
        assertTrue(expander.expand(new String[] {"f"}, new String[] {"t"}, new String[] {"d"}, new String[] {"x"})
                .build().tracks.isEmpty());
        // The arrays differ in length, with titles holding one entry and the others two, and the
        // result has one track, so the shortest array sets the track count.
        Playlist shorter = new Playlist.PlaylistExpander("mix", 5)
                .expand(new String[] {"f", "g"}, new String[] {"t"}, new String[] {"d", "e"}, new String[] {"x", "y"}).build();
        assertEquals(1, shorter.tracks.size());
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        // Writes each status straight into the manager's preferences under the key STATUS:
        // isLoading is true for LOADING and EXPANDING, isSaving for SAVING and EXPANDING, and
        // isExpanding only for EXPANDING.
        for (PlaylistStatus stored : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.SAVING, PlaylistStatus.EXPANDING}) {
            host.app.getSharedPreferences("com.daldavan.djtiktok.djremix.Audioplayer_1579634690_c3aaf720e9.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", stored.name()).commit();
            assertEquals(stored != PlaylistStatus.SAVING, Audioplayer_1579634690_c3aaf720e9_PlaylistManager.isLoading(host.app));
            assertEquals(stored != PlaylistStatus.LOADING, Audioplayer_1579634690_c3aaf720e9_PlaylistManager.isSaving(host.app));
            assertEquals(stored == PlaylistStatus.EXPANDING, Audioplayer_1579634690_c3aaf720e9_PlaylistManager.isExpanding(host.app));
        }
    }
}
