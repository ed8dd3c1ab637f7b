/*
 * Runs playlist jobs (load, expand, save) one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. Progress is a PlaylistStatus kept in two places: a
 * volatile field, whose value goes into the broadcasts, and a SharedPreferences entry, which the
 * static query methods read. The last loaded or expanded playlist sits in a static field, so
 * EXPAND and SAVE only work after a LOAD (or an external setLoadedPlaylist) has filled it. Cancel
 * requests are caught in onStartCommand on the main thread, which flags and stops the in-flight
 * loader or expander that onHandleIntent polls.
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

public class Audioplayer_1593794208_3045cc5725_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX =
            "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794208_3045cc5725.PlaylistManager.";
    private static final String EXTRA_PREFIX =
            "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.";
    /**
     * Preferences file that holds only the status, under STATUS_KEY.
     */
    private static final String PREFS_FILENAME = "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794208_3045cc5725.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public static final String STATUS_KEY = "STATUS";

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms. It applies only when a LOAD intent carries no max-age
     * extra; createLoadIntent always puts 0.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24 * 1; // 1 day

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives the service instance and is shared with every caller of
     * getLoadedPlaylist. Only a successful load or expand replaces it.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * The fields below are volatile because onStartCommand and onDestroy change them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1593794208_3045cc5725_PlaylistManager() {
        super("Audioplayer_1593794208_3045cc5725_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status, not the instance field, so it works without a running service.
     * It gives UNKNOWN when the key is absent; a stored string that is not an enum constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_FILENAME,
                Context.MODE_PRIVATE);

        if ((settings != null) && settings.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a LOAD or EXPAND intent is between its first setStatus and its final one.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1593794208_3045cc5725_PlaylistManager.class);

        intent.putExtra(Audioplayer_1593794208_3045cc5725_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1593794208_3045cc5725_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set here because every handler path ends in a broadcast through it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader created by savePlaylist is not cancelled, so an in-progress save is left to
        // finish; any running or pending expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state =
                        Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any of the three cancel signals counts, including one set by onStartCommand
                    // while loadPlaylist was blocked.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1593794208_3045cc5725_PlaylistManager.setLoadedPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the playlist kept by a previous load; without one it ends
                // in ERROR_EXPANDING with neither filename nor id.
                Playlist unexpandedPlaylist = getLoadedPlaylist();

                if (unexpandedPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    final String unexpandedPlaylistId = unexpandedPlaylist.id;
                    // An id that is missing defaults to 0, so callers must supply all four array
                    // ids for getStringArray to succeed.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false. The save
                    // then runs and savePlaylist reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Catches a cancel that arrived before expansion began.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else {
                        if (unexpandedPlaylist != null) {
                            Resources resources = getResources();

                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,
                                        unexpandedPlaylist.name);

                                if (expander != null) {
                                    // The four arrays are passed to addTracks in the same order,
                                    // so entry i of each describes track i.
                                    String[] filenames = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Metadata is copied over so the expanded playlist keeps the
                                    // original's description, artwork, creator and category.
                                    expander.description = unexpandedPlaylist.description;
                                    expander.artwork = unexpandedPlaylist.artwork;
                                    expander.creator = unexpandedPlaylist.creator;
                                    expander.category = unexpandedPlaylist.category;
                                    expandedPlaylist = expander.addTracks(filenames, titles,
                                            descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // If no expander was built (resources were null), expandedPlaylist stays null
                    // and the path reports ERROR_EXPANDING rather than a cancel.
                    if ((expander == null) || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the static playlist is replaced and
                            // before the broadcast goes out.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1593794208_3045cc5725_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);

                            if (saveAfterExpanding) {
                                // Saving follows the broadcast, so the status runs EXPANDED, then
                                // SAVING, then SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, unexpandedPlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is loaded at this moment; if none is loaded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getLoadedPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Runs on the main thread before IntentService queues the intent, which is why a cancel can
     * reach a job already running in onHandleIntent. The CANCEL intent itself is still queued and
     * then ignored there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Once set, this flag is not cleared in this code, so later LOAD and EXPAND
                // intents handled by the same instance report cancelled.
                cancelled = true;

                if (loader != null) {
                    loader.state =
                            Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping triggers onDestroy, which cancels a running expander once more.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Wraps the playlist in a new loader and writes it to filename. Success reports SAVED with a
     * saved broadcast and returns early; a null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing it in the shared field lets onDestroy see a save in progress and leave it
            // alone.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    // fall through to error statement below
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns the playlist only if it was read, not cancelled or terminated, and fresh enough.
     * Otherwise it returns null and leaves a status that explains why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist resultPlaylist = null;
        PlaylistStatus tempStatus = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The start time is taken before reading, so time spent in load does not count
                // toward the cache age.
                long loadStartTime = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled or terminated load returns null with no status change here; the
                // caller then checks for cancellation.
                if (!loader.isCancelled() && !loader.isTerminated()) {
                    // Example: start 10,000, timestamp 4,000 gives an age of 6,000 ms, accepted
                    // under the 86,400,000 default. A timestamp later than the start gives a
                    // negative age, which counts as STALE whenever the max age is positive.
                    long cacheAge = loadStartTime - loader.timestamp;

                    if((maxAgeMillisecs <= 0) || ((cacheAge >= 0) && (cacheAge <= maxAgeMillisecs))) {
                        resultPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(resultPlaylist);
                    } else {
                        tempStatus = PlaylistStatus.STALE;
                    }
                }
            } catch (FileNotFoundException e) {
                // Checked before IOException because FileNotFoundException is a subclass of it, so
                // a missing file reports NOT_FOUND rather than a generic error.
                tempStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                tempStatus = PlaylistStatus.ERROR_LOADING;
            }
        }

        // Failure statuses are applied once, after the try; FRESH is set inline on success.
        if (tempStatus != null) {
            setStatus(tempStatus);
        }

        return resultPlaylist;
    }

    /**
     * Updates both copies, so broadcasts (which use the field) and the static queries (which read
     * the preferences) agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        writeStatus(STATUS_KEY, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_FILENAME,
                Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes before returning, so a readStatus on another thread afterwards
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The current status goes in as the reason. Filename and playlist id are added only when they
     * are non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }
}
