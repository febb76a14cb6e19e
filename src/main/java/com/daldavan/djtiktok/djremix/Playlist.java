package com.daldavan.djtiktok.djremix;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, the number of its track links, its aggregate times and, once expanded, its
 * tracks.
 *
 * Its file is JSON: {"id", "timestamp", "trackLinkCount", "totalPlayTime", "olderTrackTimestamp",
 * "oldestTrackTimestamp", "newestTrackTimestamp", "tracks": [{"file", "title", "description",
 * "type"}]}, with "tracks" absent or empty before expansion.
 */
public class Playlist {

    /**
     * One track of an expanded playlist.
     */
    public static class Track {
        /** Audio file of the song. */
        public final String file;
        /** Title of the song. */
        public final String title;
        /** Description of the song. */
        public final String description;
        /** Type of the track. */
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /** Id of the playlist. */
    public final String id;
    /** Number of track links of the playlist. */
    public final int trackLinkCount;
    /** Total play time of the playlist. */
    public final long totalPlayTime;
    /** Timestamp of the older track. */
    public final long olderTrackTimestamp;
    /** Timestamp of the oldest track. */
    public final long oldestTrackTimestamp;
    /** Timestamp of the newest track. */
    public final long newestTrackTimestamp;
    /** Tracks of the playlist, empty before expansion. */
    public final List<Track> tracks;

    /**
     * Builds the playlist from a loaded file.
     *
     * @param file      The loaded playlist file.
     * @param context   Context the playlist was loaded in.
     */
    public Playlist(PlaylistFile file, Context context) {
        this(file.id, file.trackLinkCount, file.totalPlayTime, file.olderTrackTimestamp,
                file.oldestTrackTimestamp, file.newestTrackTimestamp, file.tracks);
    }

    private Playlist(String id, int trackLinkCount, long totalPlayTime, long olderTrackTimestamp,
            long oldestTrackTimestamp, long newestTrackTimestamp, List<Track> tracks) {
        this.id = id;
        this.trackLinkCount = trackLinkCount;
        this.totalPlayTime = totalPlayTime;
        this.olderTrackTimestamp = olderTrackTimestamp;
        this.oldestTrackTimestamp = oldestTrackTimestamp;
        this.newestTrackTimestamp = newestTrackTimestamp;
        this.tracks = Collections.unmodifiableList(new ArrayList<Track>(tracks));
    }

    /**
     * Reads and writes a playlist file. A relative path is taken in the app's files folder.
     */
    public static class PlaylistFile {

        /** States of a load or a save. */
        public enum PlaylistFileState { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        /** State of the load or save; a CANCELLED state set while a load runs stops it. */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private String id;
        private int trackLinkCount;
        private long totalPlayTime, olderTrackTimestamp, oldestTrackTimestamp, newestTrackTimestamp;
        private final List<Track> tracks = new ArrayList<Track>();

        /**
         * A file to load.
         */
        public PlaylistFile() {
        }

        /**
         * A file to save the playlist to.
         *
         * @param playlist  The playlist to save.
         */
        public PlaylistFile(Playlist playlist) {
            this.id = playlist.id;
            this.trackLinkCount = playlist.trackLinkCount;
            this.totalPlayTime = playlist.totalPlayTime;
            this.olderTrackTimestamp = playlist.olderTrackTimestamp;
            this.oldestTrackTimestamp = playlist.oldestTrackTimestamp;
            this.newestTrackTimestamp = playlist.newestTrackTimestamp;
            this.tracks.addAll(playlist.tracks);
        }

        /**
         * @return True if the load was cancelled.
         */
        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        private static File resolve(Context context, String path) {
            File file = new File(path);
            return file.isAbsolute() ? file : new File(context.getFilesDir(), path);
        }

        /**
         * Loads the playlist file, unless the load is cancelled before or while it runs.
         *
         * @param context   Context whose files folder holds relative paths.
         * @param path      Path of the file.
         * @throws java.io.FileNotFoundException  If there is no such file.
         * @throws IOException              If the file can't be read or isn't a playlist.
         */
        public void load(Context context, String path) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = PlaylistFileState.RUNNING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = new FileInputStream(resolve(context, path));
                try {
                    byte[] buffer = new byte[8192];
                    for (int count = in.read(buffer); count >= 0 && !isCancelled(); count = in.read(buffer)) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                this.id = json.getString("id");
                this.timestamp = json.getLong("timestamp");
                this.trackLinkCount = json.getInt("trackLinkCount");
                this.totalPlayTime = json.getLong("totalPlayTime");
                this.olderTrackTimestamp = json.getLong("olderTrackTimestamp");
                this.oldestTrackTimestamp = json.getLong("oldestTrackTimestamp");
                this.newestTrackTimestamp = json.getLong("newestTrackTimestamp");
                JSONArray array = json.optJSONArray("tracks");
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    this.tracks.add(new Track(track.getString("file"), track.getString("title"),
                            track.getString("description"), track.getString("type")));
                }
                if (!isCancelled()) {
                    state = PlaylistFileState.FINISHED;
                }
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            }
        }

        /**
         * Saves the playlist to the file, stamped with the current time.
         *
         * @param context   Context whose files folder holds relative paths.
         * @param path      Path of the file.
         * @throws IOException  If the file can't be written.
         */
        public void save(Context context, String path) throws IOException {
            state = PlaylistFileState.RUNNING;
            try {
                this.timestamp = System.currentTimeMillis();
                JSONArray array = new JSONArray();
                for (Track track : this.tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                JSONObject json = new JSONObject()
                        .put("id", this.id)
                        .put("timestamp", this.timestamp)
                        .put("trackLinkCount", this.trackLinkCount)
                        .put("totalPlayTime", this.totalPlayTime)
                        .put("olderTrackTimestamp", this.olderTrackTimestamp)
                        .put("oldestTrackTimestamp", this.oldestTrackTimestamp)
                        .put("newestTrackTimestamp", this.newestTrackTimestamp)
                        .put("tracks", array);
                OutputStream out = new FileOutputStream(resolve(context, path));
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = PlaylistFileState.FINISHED;
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            }
        }
    }

    /**
     * Expands a playlist's track links with the songs' data.
     */
    public static class PlaylistExpander {

        /** States of an expansion. */
        public enum PlaylistExpanderState { PENDING, RUNNING, CANCELLED, FINISHED }

        /** State of the expansion. */
        public volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;
        /** Total play time, copied onto the built playlist. */
        public long totalPlayTime;
        /** Timestamp of the older track, copied onto the built playlist. */
        public long olderTrackTimestamp;
        /** Timestamp of the oldest track, copied onto the built playlist. */
        public long oldestTrackTimestamp;
        /** Timestamp of the newest track, copied onto the built playlist. */
        public long newestTrackTimestamp;

        private final String id;
        private final int trackLinkCount;
        private final List<Track> tracks = new ArrayList<Track>();

        /**
         * @param id                Id of the playlist to expand.
         * @param trackLinkCount    Number of its track links.
         */
        public PlaylistExpander(String id, int trackLinkCount) {
            this.id = id;
            this.trackLinkCount = trackLinkCount;
        }

        /**
         * Makes track i from entry i of each array, for the first trackLinkCount entries (fewer
         * where the arrays are shorter), until the expansion is cancelled.
         *
         * @return This expander.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = PlaylistExpanderState.RUNNING;
            int count = Math.min(Math.min(trackLinkCount, files.length),
                    Math.min(Math.min(titles.length, descriptions.length), trackTypes.length));
            for (int i = 0; i < count && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = PlaylistExpanderState.FINISHED;
            }
            return this;
        }

        /**
         * @return The expanded playlist.
         */
        public Playlist build() {
            return new Playlist(id, trackLinkCount, totalPlayTime, olderTrackTimestamp,
                    oldestTrackTimestamp, newestTrackTimestamp, tracks);
        }

        /**
         * Cancels the expansion.
         */
        public void cancel() {
            state = PlaylistExpanderState.CANCELLED;
        }

        /**
         * @return True if the expansion was cancelled.
         */
        public boolean isCancelled() {
            return state == PlaylistExpanderState.CANCELLED;
        }
    }
}
