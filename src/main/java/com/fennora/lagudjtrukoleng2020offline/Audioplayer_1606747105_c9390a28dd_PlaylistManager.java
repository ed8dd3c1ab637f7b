/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so other components can poll progress through readStatus
 * and the is* helpers. A loaded or expanded playlist is kept in the static currentPlaylist, which
 * expand and save then read, so a successful load or setCurrentPlaylist must come first. Cancel
 * requests are caught in onStartCommand on the main thread, which flags the instance and stops the
 * active loader or expander while a queued intent is still being handled.
 */
package com.fennora.lagudjtrukoleng2020offline;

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

public class Audioplayer_1606747105_c9390a28dd_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix, while the extras use their own
     * fixed prefix.
     */
    static final String ACTION_PREFIX = "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1606747105_c9390a28dd.PlaylistManager.";

    private static final String STATUS_KEY = "STATUS";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_FILENAME = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, which only runs when
     * maxAgeMillis > 0, so a saved playlist is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1606747105_c9390a28dd_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * These volatile fields are written on the worker thread and read or changed from
     * onStartCommand and onDestroy on the main thread; loader is replaced by each load and each
     * save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; only a successful load or expansion, or setCurrentPlaylist, replaces it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1606747105_c9390a28dd_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * The preference file name must match the one in saveStatus. A missing key gives UNKNOWN, and
     * a stored name that matches no enum constant makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1606747105_c9390a28dd.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_KEY))
                status = PlaylistStatus.valueOf(
                        preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The string passed to super names the worker thread.
     */
    public Audioplayer_1606747105_c9390a28dd_PlaylistManager() {
        super("Audioplayer_1606747105_c9390a28dd_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this manager, so no intent can be handled before onCreate has
        // run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, loader holds the save loader, so it is not marked cancelled here.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending())
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the default is one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null filename sends an error with no EXTRA_FILENAME, because broadcastError
                // skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of these conditions reports CANCELLED_LOADING, even when a playlist was
                    // returned. A loader that reports isTerminated counts as cancelled here.
                    if (cancelled || (loader != null && loader.isTerminated()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent loaded = new Intent();
                        loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast, so receivers can fetch it
                        // with getCurrentPlaylist.
                        currentPlaylist = playlist;
                        loaded.putExtra(EXTRA_FILENAME, filename);
                        loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loaded);
                    } else {
                        // EXTRA_STATUS carries the reason loadPlaylist recorded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The static field is read once, so a setCurrentPlaylist call during expansion
                // does not change which playlist is expanded.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistID = originalPlaylist.id;
                // All four array IDs default to 0 when absent, and getStringArray throws for an ID
                // with no resource, so callers must supply every one.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: if filename is null, then !"".equals(null) is true and the flag alone
                // decides; savePlaylist then rejects the null name and reports ERROR_SAVING.
                boolean save = !"".equals(filename);
                save = save && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else if (originalPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the id and name here, and the lines below copy
                        // category, description, creator and artwork, so the expanded playlist
                        // keeps the original's metadata.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                originalPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            String[] trackTypes = resources.getStringArray(trackTypesResID);
                            expander.category = originalPlaylist.category;
                            expander.description = originalPlaylist.description;
                            expander.creator = originalPlaylist.creator;
                            expander.artwork = originalPlaylist.artwork;
                            // The four arrays are read as parallel lists of file, title,
                            // description and track type, and build() produces the expanded
                            // playlist.
                            playlist = expander.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                // A cancelled expander reports CANCELLED_EXPANDING even when build() returned a
                // playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    Intent expanded = new Intent();
                    expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expanded.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast, so receivers see the
                    // expanded version.
                    currentPlaylist = playlist;
                    expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(expanded);
                    // Saving runs after the expanded broadcast, so receivers get EXPANDED first
                    // and then a saved or error broadcast.
                    if (save) savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If no playlist is current, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread for each start request before super queues the intent, so a cancel
     * reaches the running loader or expander at once rather than waiting behind it. No code here
     * resets cancelled, so later load or expand intents handled by this instance report
     * cancellation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the data is stale, loading fails, or the loader ends terminated or
     * cancelled; status then holds STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING in the
     * terminated or cancelled case, for onHandleIntent to sort out.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time the load takes does not count
                // toward the playlist's age.
                long started = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isTerminated() && !loader.isCancelled()) {
                    // timestamp is compared with System.currentTimeMillis() taken just before
                    // loading. For example, with a max age of 86400000 and a timestamp 172800000 ms
                    // earlier, elapsed is above the limit, so the result is STALE. A negative
                    // elapsed value, meaning timestamp lies after started, also counts as stale.
                    long elapsedMillis = started - loader.timestamp;
                    if (maxAgeMillis > 0L && (elapsedMillis < 0L || elapsedMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // A playlist object is only created for fresh data, and AudioService is
                    // notified only in that case.
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // gives NOT_FOUND instead of ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e){
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // This point is reached only after an exception; the success paths have already
            // returned.
            setStatus(errorStatus);
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Each path ends either in SAVED with a saved broadcast or in ERROR_SAVING with an error
     * broadcast, including a null playlist, a null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (!(playlist == null || filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try{
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ioe){
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the preferences are updated together, so the status broadcasts carry and the
     * status readStatus returns stay the same.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saved);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences preferences = getSharedPreferences(
                "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1606747105_c9390a28dd.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the current status field, so setStatus must be called before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        // Filename and playlist id are optional extras, so receivers must handle either one being
        // absent.
        if (filename != null) error.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(error);
    }
}
