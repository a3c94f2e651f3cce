/*
 * Drives PlaylistManager through its intents and checks the current playlist, the status that
 * readStatus returns, the broadcasts it sends and the files it writes. setUp installs a playlist
 * with mode 2, flags 5 and settings "volume=3". The tests then verify that those values survive
 * expanding, saving and loading, and that missing, stale, unnamed or cancelled work ends in the
 * matching status.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Eagle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

/**
 * The playlist manager, through its intents.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are built from this prefix followed by the key name.
     */
    private static final String EXTRA = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.PlaylistManager.extra.";
    private AppHost host;

    @Before
    public void setUp() throws ReflectiveOperationException {
        host = new AppHost();
        Playlist.PlaylistExpander source = new Playlist.PlaylistExpander("birds", "Birds");
        source.mode = 2;
        source.flags = 5;
        source.settings = "volume=3";
        PlaylistManager.setCurrentPlaylist(source.build());
    }

    private Intent intent(String action, String filename) {
        return new Intent(PlaylistManager.getActionPrefix() + "action." + action,
                null, host.app, PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * The four arrays are read in parallel; the test expects three tracks from them.
     */
    private Intent expand() {
        return intent("EXPAND", "expanded")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.sound_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.sound_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.sound_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.sound_track_types);
    }

    private LoadStatus status() {
        return PlaylistManager.readStatus(host.app);
    }

    /**
     * Returns the STATUS string from the first broadcast of the given action.
     */
    private String broadcastStatus(String action) {
        return host.received("Audioplayer_1600126058_d0a6adde1d.PlaylistManager.broadcast." + action).get(0)
                .getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandBuildsTracksKeepsThePlaylistAndSaves() {
        // With SAVE_AFTER_EXPANDING set, expansion also writes the file and the status ends as
        // SAVED rather than only expanded.
        host.start(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.tracks.size());
        assertEquals("Eagle Scream", expanded.tracks.get(1).title);
        assertEquals("alarm", expanded.tracks.get(2).type);
        // The id, flags and settings come from the source playlist, not from the resource arrays.
        assertEquals("birds", expanded.id);
        assertEquals(5, expanded.flags);
        assertEquals("volume=3", expanded.settings);
        // The very same instance is handed to AudioService, not a copy.
        assertSame(expanded, AudioService.playlist);
        assertEquals(1, host.received("Audioplayer_1600126058_d0a6adde1d.PlaylistManager.broadcast.PLAYLIST_EXPANDED").size());
        assertEquals(LoadStatus.SAVED, status());
        assertTrue(host.app.getFileStreamPath("expanded").exists());
    }

    @Test
    public void savedPlaylistLoadsBackFresh() {
        host.start(expand());
        host.start(intent("SAVE", "list"));
        // Clearing the current playlist ensures the values checked next come from the file.
        PlaylistManager.setCurrentPlaylist(null);
        host.start(PlaylistManager.createLoadIntent(host.app, "list"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals(LoadStatus.FRESH, status());
        assertEquals("Birds", loaded.name);
        assertEquals(2, loaded.mode);
        assertEquals("forest_birds.mp3", loaded.tracks.get(2).file);
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void oldMissingAndUnnamedPlaylistsAreNotLoaded() throws IOException {
        try (OutputStream stream = host.app.openFileOutput("future", Context.MODE_PRIVATE)) {
            // The timestamp lies a minute ahead, and the file holds the same key=value lines a
            // saved playlist would.
            stream.write(("timestamp=" + (System.currentTimeMillis() + 60000) + "\nid=f\nname=F\nmode=0\nflags=0\n"
                    + "options=\nsettings=\ntracks=0\n").getBytes());
        }
        // A bare LOAD intent refuses this file as STALE, while the intent from createLoadIntent
        // loads it as FRESH.
        host.start(intent("LOAD", "future"));
        assertEquals("STALE", broadcastStatus("PLAYLIST_NOT_LOADED"));
        host.start(PlaylistManager.createLoadIntent(host.app, "future"));
        assertEquals(LoadStatus.FRESH, status());
        host.start(intent("LOAD", "nowhere"));
        assertEquals(LoadStatus.NOT_FOUND, status());
        // An empty file name is reported as ERROR_LOADING on the ERROR broadcast rather than as
        // NOT_FOUND.
        host.start(intent("LOAD", ""));
        assertEquals("ERROR_LOADING", broadcastStatus("ERROR"));
    }

    @Test
    public void withoutAPlaylistSaveAndExpandFail() {
        // With no current playlist, both save and expand fail and no file is written.
        PlaylistManager.setCurrentPlaylist(null);
        host.start(intent("SAVE", "list"));
        assertEquals(LoadStatus.ERROR_SAVING, status());
        host.start(expand());
        assertEquals(LoadStatus.ERROR_EXPANDING, status());
        assertFalse(host.app.getFileStreamPath("list").exists());
    }

    @Test
    public void cancelStopsTheWorkAndTheQueriesTellTheStatus() {
        IntentServiceController<PlaylistManager> manager =
                Robolectric.buildIntentService(PlaylistManager.class, expand()).create();
        // Delivering CANCEL through onStartCommand before the queued expand is handled makes the
        // expand end as CANCELLED_EXPANDING.
        manager.get().onStartCommand(intent("CANCEL", null), 0, 1);
        manager.handleIntent();
        assertEquals(LoadStatus.CANCELLED_EXPANDING, status());
        assertFalse(PlaylistManager.isLoadingOrExpanding(host.app));
        // Writing EXPANDING straight into preferences shows that the query methods read the stored
        // status.
        host.app.getSharedPreferences(AppHost.PREFIX + "Audioplayer_1600126058_d0a6adde1d.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(PlaylistManager.isExpanding(host.app));
        assertTrue(PlaylistManager.isSavingOrExpanding(host.app));
    }
}
