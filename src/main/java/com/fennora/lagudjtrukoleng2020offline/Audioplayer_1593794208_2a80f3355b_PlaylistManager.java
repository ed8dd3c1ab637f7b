/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts. A LOAD reads a file through a
 * Playlist.PlaylistLoader, rejects it as stale if its timestamp is older than the requested
 * maximum age, and hands the result to AudioService. An EXPAND builds a larger playlist from the
 * shared current playlist plus four string-array resources, and a SAVE writes the current playlist
 * to a file. Every step records a PlaylistStatus in a private preferences file, so the static
 * query methods can report progress from any context. CANCEL intents are acted on in
 * onStartCommand, ahead of the queue.
 */
package com.fennora.lagudjtrukoleng2020offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The loader, expander, status and cancelled fields are volatile because onStartCommand and
 * onDestroy run on the main thread while onHandleIntent runs on the worker thread, and both sides
 * read and write them.
 */
public class Audioplayer_1593794208_2a80f3355b_PlaylistManager extends IntentService {
    /**
     * Holds whichever loader ran last: loadPlaylist sets a reading loader and savePlaylist
     * replaces it with one that wraps the playlist to write, so cancellation and onDestroy act on
     * the most recent one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the NOT_LOADED
     * broadcast report its name, while the static queries read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The action strings all begin with getPrefix(); onHandleIntent dispatches on ACTION_LOAD,
     * ACTION_EXPAND and ACTION_SAVE, and onStartCommand on ACTION_CANCEL.
     */
    static final String ACTION_LOAD = "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794208_2a80f3355b.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794208_2a80f3355b.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794208_2a80f3355b.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794208_2a80f3355b.PlaylistManager.action.CANCEL";
    /**
     * Set by a CANCEL intent in onStartCommand and checked by the LOAD branch after loading and by
     * the EXPAND branch before building; once set it stays set for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;
    // Broadcast actions:
    final static String BROADCAST_PLAYLIST_LOADED = "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794208_2a80f3355b.PlaylistManager." +
            "broadcast.PLAYLIST_LOADED";
    final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794208_2a80f3355b.PlaylistManager." +
            "broadcast.PLAYLIST_NOT_LOADED";
    final static String BROADCAST_PLAYLIST_EXPANDED = "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794208_2a80f3355b.PlaylistManager." +
            "broadcast.PLAYLIST_EXPANDED";
    final static String BROADCAST_PLAYLIST_SAVED = "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794208_2a80f3355b.PlaylistManager." +
            "broadcast.PLAYLIST_SAVED";
    final static String BROADCAST_ERROR = "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794208_2a80f3355b.PlaylistManager." +
            "broadcast.ERROR";
    // Extra data names:
    final static String EXTRA_FILENAME = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.FILENAME";
    /**
     * Resource ids of string arrays read by the EXPAND branch; each defaults to 0 when the extra
     * is absent, so callers must supply all four.
     */
    final static String EXTRA_FILES_RES_ID = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final static String EXTRA_STATUS = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.STATUS";
    final static String EXTRA_PLAYLIST_ID = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * When true, the EXPAND branch passes the expanded playlist and EXTRA_FILENAME to savePlaylist
     * after broadcasting EXPANDED; an empty filename turns it off.
     */
    final static String EXTRA_SAVE_AFTER_EXPANDING = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Maximum age in milliseconds for a loaded file; the LOAD branch uses 24 hours when the extra
     * is absent.
     */
    final static String EXTRA_MAX_AGE_MILLISECS = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Created in onCreate; every broadcast goes through it, so only receivers registered with this
     * process's LocalBroadcastManager see them.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by every instance of this service and by callers of
     * setCurrentPlaylist and getCurrentPlaylist; broadcastLoaded and broadcastExpanded replace it,
     * and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    // ----------------------------------------------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every broadcast method dereferences it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    // ----------------------------------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save in progress is not marked
        // cancelled when the service is destroyed; a loader that is still reading is marked
        // CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    // The loader is cancelled by writing its state directly, the same way
                    // onStartCommand does, whereas the expander has a cancel() method.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, as long as it is still running or
        // pending.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    // ----------------------------------------------------------------------------------------------------
    /**
     * Creates the IntentService with a named worker thread.
     */
    public Audioplayer_1593794208_2a80f3355b_PlaylistManager() {
        super("Audioplayer_1593794208_2a80f3355b_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service; a null or empty file makes the LOAD branch
     * report ERROR_LOADING.
     */
    static Intent createLoadIntent(final Context context, final String file) {
        final Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                Audioplayer_1593794208_2a80f3355b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        // A maximum age of 0 disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    //----------------------------------------------------------------------------------------------------
    private void savePlaylist(final Playlist playlist, final String file) {
        // A null playlist, a null file or an empty file all fall through to ERROR_SAVING, as does
        // an IOException from save; only a successful save reaches SAVED and the PLAYLIST_SAVED
        // broadcast.
        if (playlist != null && file != null && !"".equals(file)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist and replaces the loader field, so a later CANCEL
            // or onDestroy sees this one rather than any loader from an earlier LOAD.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, file);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(file);
                // Returning here skips the error path below, which all the failing cases reach.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The error broadcast carries the file when it is not null, and never a playlist id.
        broadcastError(file, null);
    }
    //----------------------------------------------------------------------------------------------------
    /**
     * Load an existing playlist.
     */
    private Playlist loadPlaylist(final String file, final long maxAgeMillisecs) {
        Playlist playlist = null;
        // A fresh loader per call carries no state from earlier loads, and storing it in the field
        // lets a CANCEL arriving during load set its state.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the duration of the load itself does not
                // count toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, file);
                // When the loader was cancelled or terminated during load, no status is set here
                // and null is returned; onHandleIntent then decides between CANCELLED_LOADING and
                // NOT_LOADED.
                if (!loader.isCancelled() && !loader.isTerminated()) {
                    long diff = now - loader.timestamp;
                    // Example: with a max age of 86,400,000 and a file saved 25 hours earlier,
                    // diff is 90,000,000, which is larger, so the file is STALE. A negative diff
                    // means timestamp lies in the future and also counts as stale. A max age of
                    // zero or less turns the check off.
                    if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        // playlist is still null here, so a stale file ends in the NOT_LOADED
                        // broadcast with status STALE.
                        return playlist;
                    }
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the LOADED broadcast goes out, since
                    // onHandleIntent broadcasts only after this method returns.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    // ----------------------------------------------------------------------------------------------------
    private void broadcastError(final String filename, final String playlistId) {
        // Reports a failed or cancelled request; EXTRA_STATUS carries the status set just before,
        // such as ERROR_SAVING or CANCELLED_EXPANDING, and the filename and playlist id are added
        // only when not null.
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    // ----------------------------------------------------------------------------------------------------
    private void broadcastSaved(final String filename) {
        // Sent only after loader.save has returned without an exception.
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    // ----------------------------------------------------------------------------------------------------
    private void saveStatus(final String statusVar, final PlaylistStatus newStatus) {
        SharedPreferences preferences;
        // readStatus opens the same preferences file name, so what is written here is what the
        // static queries see.
        preferences = getSharedPreferences("com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794208_2a80f3355b.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(statusVar, newStatus.name());
                // commit writes synchronously, so the new status is stored before the worker moves
                // on and before the broadcast that reports it.
                editor.commit();
            }
        }
    }
    // ----------------------------------------------------------------------------------------------------
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // Returns UNKNOWN when no status has been stored yet; otherwise the enum constant whose
        // name saveStatus stored under the key STATUS.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(
                "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794208_2a80f3355b.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String statusName = preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }
    // ----------------------------------------------------------------------------------------------------
    public static String getPrefix() {
        // Same string as the preferences file name plus a trailing dot; the ACTION and BROADCAST
        // constants all start with it, but the EXTRA constants do not.
        return "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794208_2a80f3355b.PlaylistManager.";
    }
    // ----------------------------------------------------------------------------------------------------
    /**
     * Update the current status and persist it to the preferences file.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // Both copies are updated together, and each branch sets the status before sending the
        // broadcast that reports it.
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }
    // ----------------------------------------------------------------------------------------------------
    static void setCurrentPlaylist(final Playlist playlist) {
        // Lets other code choose the playlist that the next EXPAND or SAVE intent works on.
        currentPlaylist = playlist;
    }
    // ----------------------------------------------------------------------------------------------------
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    // ----------------------------------------------------------------------------------------------------
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted status, so it answers from any context even when no instance of the
        // service exists, including a status left behind by an instance already destroyed.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    // ----------------------------------------------------------------------------------------------------
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        // LOADING and EXPANDING are set at the start of those branches and remain until the branch
        // sets its outcome.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    // ----------------------------------------------------------------------------------------------------
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    // ----------------------------------------------------------------------------------------------------
    private void broadcastLoaded(final Playlist playlist, final String file) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // A successful load makes this playlist the input of later EXPAND and SAVE intents.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, file);
            // Receivers get the id and filename, not the playlist; getCurrentPlaylist returns the
            // playlist itself.
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    // ----------------------------------------------------------------------------------------------------
    private void broadcastExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the one it was built from.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    // ----------------------------------------------------------------------------------------------------
    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING, then loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING,
            // and the branch sends exactly one broadcast: ERROR, LOADED or NOT_LOADED.
            if (ACTION_LOAD.equals(action)) {
                // Set current status:
                setStatus(PlaylistStatus.LOADING);
                // Get file from intent data:
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age: 24 hours.
                long maxMilliseconds = intent.getLongExtra
                        (EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                Playlist playlist = null;
                // Example: a null or empty filename skips loading entirely and sends ERROR with
                // status ERROR_LOADING.
                boolean error = (file == null || "".equals(file));
                if (error) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                } else {
                    playlist = loadPlaylist(file, maxMilliseconds);
                    // Cancellation is checked after loading, so even a playlist that did load is
                    // not broadcast as loaded when a CANCEL arrived meanwhile; the expander check
                    // also covers a CANCEL that reached an expander left from an earlier EXPAND.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                    } else {
                        if (playlist != null) {
                            broadcastLoaded(playlist, file);
                        } else {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status name tells receivers why nothing loaded, for example
                            // STALE or NOT_FOUND.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, file);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set current status:
                setStatus(PlaylistStatus.EXPANDING);
                // Get current playlist:
                final Playlist workPlaylist = currentPlaylist;
                // Without a current playlist there is nothing to expand, and the ERROR broadcast
                // below carries neither filename nor id.
                if (workPlaylist != null) {
                    String playlistId = workPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // If current playlist is being expanded and then saved, filename will
                    // be provided, otherwise the current playlist remains in memory only...
                    String file = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a filename of "" gives false whatever the boolean extra says; a
                    // non-empty filename with SAVE_AFTER_EXPANDING true gives true.
                    boolean saveExpanded = !("".equals(file))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    // A CANCEL that arrived before this point stops the branch before any
                    // resources are read, and the early return skips the outcome checks below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, workPlaylist.id);
                        return;
                    } else {
                        if (workPlaylist != null) {
                            // Instantiating the expander:
                            Resources res = getResources();
                            if (res != null) {
                                // Stored in the field before tracks are added, so a CANCEL handled
                                // by onStartCommand on the main thread can reach it while it
                                // works.
                                expander = new Playlist.PlaylistExpander(workPlaylist.id, workPlaylist.name);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypeResId);
                                    // Category, creator, description and artwork are copied over so
                                    // the expanded playlist keeps them. Id and name come through
                                    // the constructor.
                                    expander.category = workPlaylist.category;
                                    expander.creator = workPlaylist.creator;
                                    expander.description = workPlaylist.description;
                                    expander.artwork = workPlaylist.artwork;
                                    // build() produces a new Playlist; this code does not modify
                                    // workPlaylist itself.
                                    newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancelled expander wins over a built playlist, so a playlist built while a
                    // CANCEL arrived is reported as CANCELLED_EXPANDING instead of EXPANDED.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, the broadcast and currentPlaylist all carry newPlaylist.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        broadcastExpanded(newPlaylist);
                        // Saving comes after the EXPANDED broadcast, so receivers learn of the new
                        // playlist first and then get SAVED or ERROR from savePlaylist.
                        if (saveExpanded) {
                            savePlaylist(newPlaylist, file);
                        }
                    } else {
                        // Reached when resources or the expander were unavailable and no playlist
                        // was built.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set current status:
                setStatus(PlaylistStatus.SAVING);
                // Get playlist to be saved:
                final Playlist workPlaylist = currentPlaylist;
                // Get destination file:
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again and reports SAVED or ERROR; a null current
                // playlist ends as ERROR_SAVING.
                savePlaylist(workPlaylist, file);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }
    // ----------------------------------------------------------------------------------------------------
    /**
     * Handles cancellation requests as soon as they arrive, before queued intents are processed.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, so a CANCEL takes
            // effect while the worker may still be inside an earlier LOAD or EXPAND.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() asks the service to stop, which leads to onDestroy and its own
                // cancellation checks.
                stopSelf();
            }
        }
        // The super call queues every intent, CANCEL included, for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }
    //----------------------------------------------------------------------------------------------------
}
