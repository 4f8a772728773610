/*
 * Holds the latest playlist in one volatile static field, so a playlist handed over on one thread
 * is seen by readers on others; loading and expanding both simply replace it.
 */
package com.raltemex.sholawatbanjarimqoffline;

/**
 * Stand-in for the app's audio player, which is not part of this code: it keeps the playlist that
 * the playlist manager hands it, and nothing more.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
