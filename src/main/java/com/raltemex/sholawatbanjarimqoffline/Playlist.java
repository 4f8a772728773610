/*
 * Models a playlist as header strings plus an ordered list of immutable tracks. PlaylistFileLoader
 * flattens it into properties keyed "track.<i>.<field>" and rebuilds it from them.
 * PlaylistExpander builds one from parallel string arrays. Both nested classes carry a volatile
 * state that another thread can set to CANCELLED, and they check it between steps.
 */
package com.raltemex.sholawatbanjarimqoffline;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The audio player's playlist: its description and its tracks. Saved to and loaded from the app's
 * private files by PlaylistFileLoader, and built from string arrays by PlaylistExpander.
 */
public class Playlist {
    public static final class Track {
        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    String id;
    String source;
    String title;
    String artwork;
    String description;
    String category;
    final List<Track> tracks = new ArrayList<>();

    // the playlist a loader read
    Playlist(PlaylistFileLoader loader, Context context) {
        // Needs a loader whose load reached LOADED, since before that its properties are null;
        // header keys absent from the file give null fields.
        Properties properties = loader.properties;
        id = properties.getProperty("id");
        source = properties.getProperty("source");
        title = properties.getProperty("title");
        artwork = properties.getProperty("artwork");
        description = properties.getProperty("description");
        category = properties.getProperty("category");
        // Tracks are read from index 0 up to the first missing file key, so track.0, track.1 and
        // track.3 give two tracks.
        for (int i = 0; properties.containsKey("track." + i + ".file"); i++) {
            tracks.add(new Track(properties.getProperty("track." + i + ".file"), properties.getProperty("track." + i + ".title"),
                    properties.getProperty("track." + i + ".description"), properties.getProperty("track." + i + ".trackType")));
        }
    }

    private Playlist(PlaylistExpander expander) {
        id = expander.id;
        source = expander.source;
        title = expander.title;
        artwork = expander.artwork;
        description = expander.description;
        category = expander.category;
        // The tracks are copied into this playlist's own list, so later changes to the expander's
        // list do not reach it.
        tracks.addAll(expander.tracks);
    }

    private static void put(Properties properties, String name, String value) {
        // Properties rejects null values, so null fields are left out and come back null on load.
        // A track with a null file therefore ends the loaded track list at that index.
        if (value != null) {
            properties.setProperty(name, value);
        }
    }

    /**
     * Loads a playlist from, or saves one to, the app's private file of a name, as a properties
     * file that also holds when the playlist was saved.
     */
    public static final class PlaylistFileLoader {
        public enum LoadState {
            IDLE, LOADING, PARSING, LOADED, CANCELLED, ERROR
        }

        /**
         * volatile so that a state set on another thread is seen between the load steps.
         */
        volatile LoadState state = LoadState.IDLE;
        // when the playlist was saved, in milliseconds
        long timestamp;
        private Properties properties;
        private Playlist playlist;

        public PlaylistFileLoader() {
        }

        public PlaylistFileLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        // throws FileNotFoundException for a missing file, IOException for one that can't be read
        void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            Properties properties = new Properties();
            // A missing file throws here, before the try, leaving state at LOADING.
            InputStream in = context.openFileInput(filename);
            try {
                // A cancel seen after opening returns at once; the finally still closes the
                // stream.
                if (isCancelled()) {
                    return;
                }
                state = LoadState.PARSING;
                properties.load(in);
                // A missing timestamp reaches parseLong as null, which throws
                // NumberFormatException, an IllegalArgumentException, so it is reported like a
                // malformed value. Other IOExceptions from load pass through with state left at
                // PARSING.
                timestamp = Long.parseLong(properties.getProperty("timestamp"));
            } catch (IllegalArgumentException e) {
                // a malformed escape, or a missing or malformed timestamp
                state = LoadState.ERROR;
                throw new IOException("Unreadable playlist file " + filename, e);
            } finally {
                in.close();
            }
            // A cancel during parsing discards the result, keeps state CANCELLED and leaves
            // properties unchanged.
            if (!isCancelled()) {
                this.properties = properties;
                state = LoadState.LOADED;
            }
        }

        void save(Context context, String filename) throws IOException {
            Properties properties = new Properties();
            // Requires the loader built with a playlist; the save time in milliseconds is what
            // load later reads into timestamp.
            properties.setProperty("timestamp", Long.toString(System.currentTimeMillis()));
            put(properties, "id", playlist.id);
            put(properties, "source", playlist.source);
            put(properties, "title", playlist.title);
            put(properties, "artwork", playlist.artwork);
            put(properties, "description", playlist.description);
            put(properties, "category", playlist.category);
            for (int i = 0; i < playlist.tracks.size(); i++) {
                Track track = playlist.tracks.get(i);
                put(properties, "track." + i + ".file", track.file);
                put(properties, "track." + i + ".title", track.title);
                put(properties, "track." + i + ".description", track.description);
                put(properties, "track." + i + ".trackType", track.trackType);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                // store escapes characters outside ISO 8859-1, so any text reads back unchanged
                // through load.
                properties.store(out, null);
            } finally {
                out.close();
            }
        }
    }

    /**
     * Expands a playlist into one track per entry of its files array; a cancel stops the expansion.
     */
    public static final class PlaylistExpander {
        public enum ExpandState {
            IDLE, EXPANDING, REDUCING, EXPANDED, CANCELLED
        }

        /**
         * Set to CANCELLED by cancel, possibly from another thread while expand is running.
         */
        volatile ExpandState state = ExpandState.IDLE;
        final String id;
        final String source;
        String title;
        String artwork;
        String description;
        String category;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String source) {
            this.id = id;
            this.source = source;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        private static String at(String[] values, int index) {
            // Null or short arrays give null for that field: with 3 files and 2 titles, the third
            // title is null.
            return values != null && index < values.length ? values[index] : null;
        }

        /**
         * files must not be null and sets the track count. Calling expand twice appends a second
         * set. The state stays EXPANDING until build.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpandState.EXPANDING;
            // The cancel check runs before each track, so a cancel stops the loop and keeps the
            // tracks already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            return this;
        }

        // the expanded playlist, or null once cancelled
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = ExpandState.REDUCING;
            Playlist playlist = new Playlist(this);
            // Checked again after copying, so a cancel that arrives while the playlist is being
            // built still yields null.
            if (isCancelled()) {
                return null;
            }
            state = ExpandState.EXPANDED;
            return playlist;
        }
    }
}
