/*
 * Holds a playlist in memory and offers two ways to build one. PlaylistStorage parses a properties
 * file, and PlaylistExpander builds tracks from parallel string arrays. Both keep a volatile state
 * that another thread may set to CANCELLED, which stops them between tracks. The public
 * constructor copies a loaded storage's playlist, and PlaylistStorage also writes any playlist
 * back in the same key layout, with one group of track keys per index.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Eagle;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist of the app's sounds: its id, name, play mode, flags, options, settings and tracks.
 */
public class Playlist {

    /**
     * Immutable, so playlists can share tracks without copying them.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String name;
    public int mode;
    public int flags;
    public String options = "";
    public String settings = "";
    /**
     * A final list filled in place; the copy constructor and the expander add to it.
     */
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Private, so outside code gets a playlist only from a storage or an expander.
     */
    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Builds the playlist that the storage loaded.
     */
    public Playlist(PlaylistStorage storage, Context context) {
        this(storage.playlist.id, storage.playlist.name);
        mode = storage.playlist.mode;
        flags = storage.playlist.flags;
        options = storage.playlist.options;
        settings = storage.playlist.settings;
        // The new playlist gets its own track list, although the Track objects are shared.
        tracks.addAll(storage.playlist.tracks);
    }

    /**
     * Loads a playlist from, or saves one to, a file of the app's files. The file is a properties
     * file that also holds the time it was saved.
     */
    public static class PlaylistStorage {
        public enum LoadState { PENDING, RUNNING, LOADED, CANCELLED, FAILED }

        /**
         * Volatile so that a cancel set from another thread is seen by the loading thread between
         * tracks.
         */
        public volatile LoadState loadState = LoadState.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Null until load succeeds, unless it was given to the constructor; save reads it.
         */
        private Playlist playlist;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException and an unreadable one IOException. A cancel
         * stops the reading of tracks.
         */
        public void load(Context context, String filename) throws IOException {
            loadState = LoadState.RUNNING;
            Properties properties = new Properties();
            try (InputStream stream = context.openFileInput(filename)) {
                properties.load(stream);
                // A missing or non-numeric value throws NumberFormatException, which the catch
                // below wraps.
                timestamp = Long.parseLong(properties.getProperty("timestamp"));
                Playlist loaded = new Playlist(properties.getProperty("id"), properties.getProperty("name"));
                loaded.mode = Integer.parseInt(properties.getProperty("mode"));
                loaded.flags = Integer.parseInt(properties.getProperty("flags"));
                loaded.options = properties.getProperty("options");
                loaded.settings = properties.getProperty("settings");
                // The tracks count decides how many track groups are read, starting from track.0.
                int count = Integer.parseInt(properties.getProperty("tracks"));
                for (int i = 0; i < count && !isCancelled(); i++) {
                    String track = "track." + i + ".";
                    loaded.tracks.add(new Track(properties.getProperty(track + "file"),
                            properties.getProperty(track + "title"),
                            properties.getProperty(track + "description"),
                            properties.getProperty(track + "type")));
                }
                // Assigned even after a cancel, holding only the tracks read so far.
                playlist = loaded;
            } catch (IOException | RuntimeException e) {
                // A cancel that happened meanwhile keeps CANCELLED rather than being overwritten
                // by FAILED.
                if (!isCancelled()) {
                    loadState = LoadState.FAILED;
                }
                // FileNotFoundException passes through unchanged, so callers can still tell a
                // missing file apart; runtime errors are wrapped.
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
            // Reached only without an exception; a cancel at this point keeps CANCELLED.
            if (!isCancelled()) {
                loadState = LoadState.LOADED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            Properties properties = new Properties();
            // The timestamp changes before the write, so it is updated even if the write then
            // fails.
            timestamp = System.currentTimeMillis();
            properties.setProperty("timestamp", Long.toString(timestamp));
            properties.setProperty("id", playlist.id);
            properties.setProperty("name", playlist.name);
            properties.setProperty("mode", Integer.toString(playlist.mode));
            properties.setProperty("flags", Integer.toString(playlist.flags));
            properties.setProperty("options", playlist.options);
            properties.setProperty("settings", playlist.settings);
            // Written so that load knows how many track groups follow; for 2 tracks the keys run
            // from track.0.file to track.1.type.
            properties.setProperty("tracks", Integer.toString(playlist.tracks.size()));
            for (int i = 0; i < playlist.tracks.size(); i++) {
                String track = "track." + i + ".";
                Track t = playlist.tracks.get(i);
                properties.setProperty(track + "file", t.file);
                properties.setProperty(track + "title", t.title);
                properties.setProperty(track + "description", t.description);
                properties.setProperty(track + "type", t.type);
            }
            try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                properties.store(stream, null);
            }
        }
    }

    /**
     * Builds a playlist with one track per file; each track takes the title, description and type
     * at its file's index. A cancel stops the expansion.
     */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, EXPANDED, CANCELLED }

        public volatile ExpandState expandState = ExpandState.PENDING;
        public int mode;
        public int flags;
        public String options = "";
        public String settings = "";
        private final Playlist playlist;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * Returns this so that the call chains into build.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            expandState = ExpandState.RUNNING;
            // files sets the track count, and shorter arrays give empty strings through entry.
            // With 3 files and 2 titles, the third track's title is empty.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)));
            }
            if (!isCancelled()) {
                expandState = ExpandState.EXPANDED;
            }
            return this;
        }

        private static String entry(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        /**
         * Copies the four settings when called, so they must be set first. Each call returns the
         * same playlist, not a copy.
         */
        public Playlist build() {
            playlist.mode = mode;
            playlist.flags = flags;
            playlist.options = options;
            playlist.settings = settings;
            return playlist;
        }

        /**
         * May be called from another thread; expand stops at its next loop check.
         */
        public void cancel() {
            expandState = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return expandState == ExpandState.CANCELLED;
        }
    }
}
