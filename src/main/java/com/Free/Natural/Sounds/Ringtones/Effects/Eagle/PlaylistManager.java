/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread,
 * while cancel requests act at once on the main thread. Each request moves a LoadStatus through
 * setStatus, which writes both a volatile field and the shared preferences that readStatus and the
 * static query helpers read from other components, and each ends with a local broadcast. Loaded
 * and expanded playlists become the static currentPlaylist just before their broadcast, and EXPAND
 * and SAVE read that static playlist. playlistStorage and playlistExpander hold the running job,
 * so onDestroy and a cancel can flag it, and the job notices the flag between tracks.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Eagle;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {

    /**
     * Reads EXTRA_FILENAME and checks the playlist's age against EXTRA_MAX_AGE_MILLISECS.
     */
    private static final String ACTION_LOAD = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.Audioplayer_1600126058_d0a6adde1d.PlaylistManager.action.LOAD";
    /**
     * Writes currentPlaylist to EXTRA_FILENAME.
     */
    private static final String ACTION_SAVE = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.Audioplayer_1600126058_d0a6adde1d.PlaylistManager.action.SAVE";
    /**
     * Builds tracks for currentPlaylist from the four resource array ids, and saves the result
     * when asked.
     */
    private static final String ACTION_EXPAND = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.Audioplayer_1600126058_d0a6adde1d.PlaylistManager.action.EXPAND";
    /**
     * Acted on in onStartCommand, ahead of the queue.
     */
    private static final String ACTION_CANCEL = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.Audioplayer_1600126058_d0a6adde1d.PlaylistManager.action.CANCEL";

    // Actions of the local broadcasts sent by this service
    private static final String BROADCAST_PLAYLIST_LOADED = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.Audioplayer_1600126058_d0a6adde1d.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load returns no playlist and was not cancelled; EXTRA_STATUS gives the reason,
     * for example STALE, NOT_FOUND or ERROR_LOADING.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.Audioplayer_1600126058_d0a6adde1d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries the EXTRA_FILENAME of the written file.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.Audioplayer_1600126058_d0a6adde1d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries only EXTRA_PLAYLIST_ID; the playlist itself is read with getCurrentPlaylist.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.Audioplayer_1600126058_d0a6adde1d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Shared by every failed or cancelled request; EXTRA_STATUS tells which one it was.
     */
    private static final String BROADCAST_PLAYLIST_ERROR = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.Audioplayer_1600126058_d0a6adde1d.PlaylistManager.broadcast.ERROR";

    /**
     * Every ACTION_ and BROADCAST_ string above starts with this prefix, so receivers can match
     * them by it. The EXTRA_ keys below use a different prefix and do not match.
     */
    public static String getActionPrefix() {
        return "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.Audioplayer_1600126058_d0a6adde1d.PlaylistManager.";
    }

    private static final String EXTRA_FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Each of these four holds the id of a string array resource, read as an int.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A long. It defaults to one day when absent, and a value of zero or less accepts any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds a LoadStatus name as a string, not the enum itself.
     */
    private static final String EXTRA_STATUS = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.PlaylistManager.extra.STATUS";
    /**
     * A boolean, used only when the filename is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Shared preferences in which the current status is kept
    private static final String PREFERENCES_NAME = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.Audioplayer_1600126058_d0a6adde1d.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with every caller. EXPAND and
     * SAVE read it when they are handled. Successful load and expand broadcasts replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast
     * helper can use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, and kept afterwards until the next one.
     */
    private volatile Playlist.PlaylistStorage playlistStorage;
    /**
     * Replaced by each expansion; null until the first.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request and never cleared in this instance.
     */
    private volatile boolean cancelled;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Lets other components query progress without binding to the service. Returns UNKNOWN when
     * nothing has been stored yet. The stored string must be a LoadStatus name, and only
     * saveStatus writes it.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus result = LoadStatus.UNKNOWN;
        // The same name and mode as saveStatus, so both sides use one preferences file.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            // getString's default is never used here, since contains was checked first.
            result = LoadStatus.valueOf(preferences.getString(KEY_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Like the checks below, this reads one persisted value, so several status changes between two
     * calls go unseen.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        // Only the two in-progress states count; FRESH, STALE and the rest mean the work has
        // ended.
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        // An expansion may itself end in a save, so the two are reported together.
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, playlistStorage holds the storage being written, so its load state is left
        // alone.
        if (status != LoadStatus.SAVING
                && playlistStorage != null
                && (playlistStorage.loadState == Playlist.PlaylistStorage.LoadState.PENDING
                || playlistStorage.loadState == Playlist.PlaylistStorage.LoadState.RUNNING)) {
            // Flagging the storage makes the worker's load stop before its next track and report
            // CANCELLED_LOADING.
            playlistStorage.loadState = Playlist.PlaylistStorage.LoadState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.expandState == Playlist.PlaylistExpander.ExpandState.PENDING
                || playlistExpander.expandState == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            // Likewise stops a running expansion at its next track.
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * A cancel is handled here on the main thread. Waiting for onHandleIntent would mean waiting
     * until the current load or expansion had already finished. The intent is still queued
     * afterwards, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents of other actions, and null ones, go straight to the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                handleActionCancel();
            }
        }
        // Queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates an intent that loads the playlist stored under the given filename, regardless
     * of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent: the class alone picks PlaylistManager to handle it.
        Intent newIntent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        newIntent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist.
        newIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return newIntent;
    }

    /**
     * Must be set before an EXPAND or SAVE request is handled, since those read it only when their
     * turn in the queue comes.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Runs on the worker thread, one intent at a time. Each branch stores its status before
     * working, so isLoadingOrExpanding and similar checks see it at once.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    // filename is null or empty here, and broadcastError adds it only when it is
                    // not null.
                    broadcastError(filename, null);
                } else {
                    Playlist resultPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over any result, so the status becomes CANCELLED_LOADING
                    // even if a playlist was read.
                    if (cancelled || ((playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
                        // Stored before broadcastError, which copies the status into EXTRA_STATUS.
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (resultPlaylist == null) {
                            // The broadcast carries the status loadPlaylist left behind, such as
                            // STALE or NOT_FOUND, so receivers can tell why nothing was loaded.
                            broadcastPlaylistNotLoaded(filename);
                        } else {
                            // Makes the playlist current and broadcasts it; AudioService already
                            // received it in loadPlaylist.
                            broadcastPlaylistLoaded(resultPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // All four array ids must be supplied. A missing one reads as 0, and
                // getStringArray rejects it with Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Taken once, so a later setCurrentPlaylist does not change the playlist this run
                // expands.
                Playlist playlistToExpand = currentPlaylist;
                // With nothing to expand, the error carries neither a filename nor an id.
                if (playlistToExpand == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so that every later error broadcast of this run names the source playlist.
                String playlistId = playlistToExpand.id;
                Playlist resultPlaylist = null;
                // A cancel that came before the expansion started.
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding, so onDestroy and
                            // handleActionCancel can reach this run's expander.
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (playlistExpander != null) {
                                // The four arrays are parallel by index, and files sets how many
                                // tracks are built.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copied so the expanded playlist keeps the source playlist's
                                // mode, flags, options and settings.
                                playlistExpander.mode = playlistToExpand.mode;
                                playlistExpander.flags = playlistToExpand.flags;
                                playlistExpander.options = playlistToExpand.options;
                                playlistExpander.settings = playlistToExpand.settings;
                                // expand runs the loop over the arrays, then build applies the
                                // copied settings.
                                resultPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // A cancel during expansion discards any result that was built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // The partly built playlist is dropped, and neither currentPlaylist nor
                    // AudioService changes.
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (resultPlaylist != null) {
                    // The status is set before AudioService is told and before the broadcast, so
                    // receivers that read it see EXPANDED.
                    setStatus(LoadStatus.EXPANDED);

                    // AudioService is told about the expanded playlist, which the broadcast that
                    // follows also makes current.
                    AudioService.onPlaylistExpanded(resultPlaylist);

                    broadcastPlaylistExpanded(resultPlaylist);
                    if (saveAfterExpanding) {
                        // Saving comes after the expanded broadcast and sends its own SAVED or
                        // ERROR broadcast.
                        savePlaylist(resultPlaylist, filename);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    // Also names the playlist whose expansion failed.
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, or ERROR_SAVING for bad input.
                setStatus(LoadStatus.SAVING);
                // Saves whatever currentPlaylist holds when this intent is handled. If it is null,
                // the result is ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, failed or cancelled. Only a
     * fresh playlist is passed to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        // A new storage per load, stored in the field first so that a cancel or onDestroy can flag
        // it.
        playlistStorage = new Playlist.PlaylistStorage();
        if (playlistStorage != null) {
            try {
                long time = System.currentTimeMillis();
                // load throws on a missing or unreadable file, and the catches below turn that
                // into a status.
                playlistStorage.load(this, filename);
                if (!playlistStorage.isCancelled() && playlistStorage.loadState != Playlist.PlaylistStorage.LoadState.FAILED) {
                    // Age is measured from the moment before reading began. For example, with a
                    // max age of 86,400,000 and a playlist saved two hours earlier, the age is
                    // 7,200,000, so it is FRESH. A timestamp later than now gives a negative age,
                    // which counts as stale.
                    long timeDiff = time - playlistStorage.timestamp;
                    // A max age of zero or less accepts a playlist of any age
                    if (maxAgeMillisecs <= 0 || timeDiff >= 0 && timeDiff <= maxAgeMillisecs) {
                        result = new Playlist(playlistStorage, this);
                        // FRESH is stored before AudioService is told and before onHandleIntent
                        // broadcasts the result.
                        setStatus(LoadStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // STALE leaves the result null, so onHandleIntent sends
                        // PLAYLIST_NOT_LOADED with this status.
                        setStatus(LoadStatus.STALE);
                    }
                } else if (!playlistStorage.isCancelled()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch stands before the IOException one, its superclass, so a missing file
                // counts as NOT_FOUND rather than ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Runs on the main thread while onHandleIntent may be working. The flags only take effect when
     * the worker checks them. stopSelf ends the service, so requests still queued are not handled.
     */
    private void handleActionCancel() {
        // Set first and on its own, because the worker may not have created a storage or an
        // expander yet.
        cancelled = true;
        if (playlistStorage != null) {
            playlistStorage.loadState = Playlist.PlaylistStorage.LoadState.CANCELLED;
        }
        if (playlistExpander != null) {
            playlistExpander.cancel();
        }
        // stopSelf leads to onDestroy, which checks the same objects again.
        stopSelf();
    }

    /**
     * Keeps the field and the persisted copy in step. readStatus sees only the persisted one.
     */
    private void setStatus(LoadStatus newStatus) {
        // The field is written first because the broadcast helpers read status from it.
        status = newStatus;
        saveStatus(KEY_STATUS, newStatus);
    }

    private void saveStatus(String key, LoadStatus newStatus) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by name, which readStatus parses back with valueOf.
                editor.putString(key, newStatus.name());
                // commit rather than apply, so the status is written before the broadcast that
                // usually follows.
                editor.commit();
            }
        }
    }

    /**
     * A null playlist or a null or empty filename reports ERROR_SAVING. Replacing playlistStorage
     * lets onDestroy recognise a save in progress.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (!(playlist == null || filename == null || "".equals(filename))) {
            setStatus(LoadStatus.SAVING);
            playlistStorage = new Playlist.PlaylistStorage(playlist);
            if (playlistStorage != null) {
                try {
                    // save stamps the current time into the file and can throw, which leaves
                    // success false.
                    playlistStorage.save(this, filename);
                    setStatus(LoadStatus.SAVED);
                    broadcastSaved(filename);
                    success = true;
                } catch (IOException e) {
                    // The trace is printed, and the failure is reported below as ERROR_SAVING with
                    // the filename.
                    e.printStackTrace();
                }
            }

        }
        if (!success) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        // A null playlist causes no broadcast and no change of currentPlaylist.
        if (playlist == null) {
            return;
        }
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        // The DEFAULT category, like every broadcast of this service.
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers calling getCurrentPlaylist see the new playlist.
        currentPlaylist = playlist;
        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(expandedIntent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist == null) {
            return;
        }
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers calling getCurrentPlaylist see the loaded playlist.
        currentPlaylist = playlist;
        // Receivers get the filename and the id; the playlist itself comes from
        // getCurrentPlaylist.
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Broadcasts that it was requested to load a playlist under a certain filename, but no
     * playlist could be loaded under that name.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        // Local broadcasts reach only receivers registered with LocalBroadcastManager in this
        // process.
        broadcastManager.sendBroadcast(notLoadedIntent);
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Load and save errors carry the filename, and expand errors carry the playlist id. Each extra
     * is omitted when null, so receivers must read EXTRA_STATUS first.
     */
    private void broadcastError(String filename, String expandPlaylistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(PlaylistManager.BROADCAST_PLAYLIST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // status is read when the intent is built, after the caller has stored the failure status.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (expandPlaylistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, expandPlaylistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }


}
