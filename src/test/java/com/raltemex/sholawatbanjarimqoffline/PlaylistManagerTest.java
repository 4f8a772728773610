/*
 * Runs the handlers of Audioplayer_1605337124_2784ddf952_PlaylistManager synchronously through
 * onHandleIntent. The tests follow the shared current playlist through setCurrentPlaylist and
 * getCurrentPlaylist, and the stored status through getStatus. Requests carry a filename extra,
 * and results arrive as the five recorded playlist broadcasts, whose EXTRA_STATUS or
 * EXTRA_PLAYLIST_ID the tests read. The constructor clears the current playlist because that state
 * is static and outlives a test. Android framework string arrays supply the files, titles,
 * descriptions and track types for expansion.
 */
package com.raltemex.sholawatbanjarimqoffline;

import static com.raltemex.sholawatbanjarimqoffline.Audioplayer_1605337124_2784ddf952_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Broadcasts broadcasts = new Broadcasts(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
            BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);
    private final Audioplayer_1605337124_2784ddf952_PlaylistManager manager =
            Robolectric.buildService(Audioplayer_1605337124_2784ddf952_PlaylistManager.class).create().get();

    public PlaylistManagerTest() throws Exception {
        setCurrentPlaylist(null);
    }

    private Intent request(String action, String filename) {
        return new Intent(action, null, app, Audioplayer_1605337124_2784ddf952_PlaylistManager.class).putExtra(EXTRA_FILENAME, filename);
    }

    private static Playlist playlist(String id) {
        // Builds a playlist holding the single file first.mp3, with the given id and the source
        // "source".
        return new Playlist.PlaylistExpander(id, "source").expand(new String[] {"first.mp3"}, null, null, null).build();
    }

    private String statusOf(String action) {
        // Reads the status of the latest broadcast of this action, and throws NullPointerException
        // if none was recorded.
        return broadcasts.last(action).getStringExtra(EXTRA_STATUS);
    }

    @Test
    public void expandSavesTheExpandedPlaylistAndLoadReadsItBack() {
        Playlist before = playlist("favourites");
        setCurrentPlaylist(before);
        // SAVE_AFTER_EXPANDING makes one request both expand and save, producing EXPANDED and then
        // SAVED. The track count then follows the files array, not the one-track original.
        manager.onHandleIntent(request(ACTION_EXPAND, "playlist.txt").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILES_RES_ID, android.R.array.phoneTypes)
                .putExtra(EXTRA_TITLES_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, android.R.array.postalAddressTypes)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, android.R.array.organizationTypes));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions());
        assertEquals("favourites", broadcasts.last(BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        // AudioService.playlist is still the very object passed to setCurrentPlaylist.
        assertSame(before, AudioService.playlist);
        Resources resources = app.getResources();
        String[] files = resources.getStringArray(android.R.array.phoneTypes);
        assertEquals(files.length, getCurrentPlaylist().tracks.size());

        setCurrentPlaylist(null);
        // Loading the saved file with no current playlist rebuilds it and sets the status to
        // FRESH. Id, source and per-track fields come back; for example, the first title equals
        // emailAddressTypes[0].
        manager.onHandleIntent(request(ACTION_LOAD, "playlist.txt"));
        assertEquals("favourites", broadcasts.last(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, getStatus(app));
        Playlist loaded = getCurrentPlaylist();
        // The loaded playlist is also published as AudioService.playlist.
        assertSame(loaded, AudioService.playlist);
        assertEquals(files.length, loaded.tracks.size());
        Playlist.Track last = loaded.tracks.get(files.length - 1);
        assertEquals(files[files.length - 1], last.file);
        assertEquals(resources.getStringArray(android.R.array.emailAddressTypes)[0], loaded.tracks.get(0).title);
        assertEquals(resources.getStringArray(android.R.array.organizationTypes)[0], loaded.tracks.get(0).trackType);
        assertEquals("source", loaded.source);
    }

    @Test
    public void loadTellsStaleMissingAndUnnamedFilesApart() throws Exception {
        setCurrentPlaylist(playlist("old"));
        // A save leaves the stored status at SAVED.
        manager.onHandleIntent(request(ACTION_SAVE, "old.txt"));
        assertEquals(PlaylistStatus.SAVED, getStatus(app));
        setCurrentPlaylist(null);
        // The 5 ms sleep makes the saved file older than the 1 ms max age used next, so that load
        // reports STALE.
        Thread.sleep(5);

        manager.onHandleIntent(request(ACTION_LOAD, "old.txt").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals("STALE", statusOf(BROADCAST_PLAYLIST_NOT_LOADED));
        // The same file loads through createLoadIntent, so the staleness above came from the 1 ms
        // EXTRA_MAX_AGE_MILLISECS.
        manager.onHandleIntent(createLoadIntent(app, "old.txt"));
        assertEquals("old", broadcasts.last(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
        // A missing file ends as NOT_FOUND through PLAYLIST_NOT_LOADED, whereas an empty filename
        // ends as an ERROR broadcast with ERROR_LOADING.
        manager.onHandleIntent(request(ACTION_LOAD, "none.txt"));
        assertEquals("NOT_FOUND", statusOf(BROADCAST_PLAYLIST_NOT_LOADED));
        manager.onHandleIntent(request(ACTION_LOAD, ""));
        assertEquals("ERROR_LOADING", statusOf(BROADCAST_ERROR));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"),
                broadcasts.actions());
    }

    @Test
    public void requestsWithoutAPlaylistOrAfterACancelEndInErrors() {
        // With no current playlist, expand fails with ERROR_EXPANDING and save fails with
        // ERROR_SAVING.
        manager.onHandleIntent(request(ACTION_EXPAND, ""));
        assertEquals("ERROR_EXPANDING", statusOf(BROADCAST_ERROR));
        manager.onHandleIntent(request(ACTION_SAVE, "none.txt"));
        assertEquals("ERROR_SAVING", statusOf(BROADCAST_ERROR));

        // an expansion without its array ids stops while EXPANDING, and the status says so
        setCurrentPlaylist(playlist("unexpanded"));
        try {
            // No array ids are given, so the resource lookup throws NotFoundException. The
            // exception leaves onHandleIntent with the stored status still at expanding.
            manager.onHandleIntent(request(ACTION_EXPAND, ""));
        } catch (Resources.NotFoundException expected) {
        }
        // All three status predicates count the expanding state.
        assertTrue(isExpanding(app) && isLoadingOrExpanding(app) && isSavingOrExpanding(app));

        // A cancel sent through onStartCommand makes the next load end as CANCELLED_LOADING. That
        // status is stored and no longer counts as loading.
        manager.onStartCommand(request(ACTION_CANCEL, null), 0, 1);
        manager.onHandleIntent(request(ACTION_LOAD, "none.txt"));
        assertEquals("CANCELLED_LOADING", statusOf(BROADCAST_ERROR));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, getStatus(app));
        assertFalse(isLoadingOrExpanding(app));
    }
}
