package com.daldavan.djtiktok.djremix;

/**
 * The player's side of the app, as far as the playlist service reaches it: it keeps the playlist
 * handed to it as the one to play. Nothing starts it as an Android service.
 */
public class AudioService {

    /**
     * The playlist to play.
     */
    static volatile Playlist playlist;

    /**
     * Takes a playlist just loaded from a file as the one to play.
     *
     * @param loaded The loaded playlist.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * Takes a playlist just expanded with its songs' data as the one to play.
     *
     * @param expanded The expanded playlist.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
