/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to the app through local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static helpers
 * such as readStatus and isExpanding can check progress from other components. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which later expand and save requests
 * read, so a load or setCurrentPlaylist has to come first. Cancellation arrives through
 * onStartCommand on the main thread, which flags the shared loader and expander while the worker
 * may still be using them.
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

public class Audioplayer_1593794207_ed0c6a8256_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    private static final String KEY_PREFIX =
            "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794207_ed0c6a8256.PlaylistManager.";
    private static final String PREFS_NAME =
            "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794207_ed0c6a8256.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Shared between the worker thread and the main thread; volatile so onStartCommand and
     * onDestroy act on the loader the worker most recently created.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * report it to receivers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and cleared nowhere in this class, so once set, every later
     * load or expand handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    private static final String ACTION_LOAD =
            "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794207_ed0c6a8256.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794207_ed0c6a8256.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794207_ed0c6a8256.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794207_ed0c6a8256.PlaylistManager.action.CANCEL";

    private static final String RECEIVE_PLAYLIST_LOADED =
            "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794207_ed0c6a8256.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String RECEIVE_PLAYLIST_EXPANDED =
            "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794207_ed0c6a8256.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String RECEIVE_PLAYLIST_SAVED =
            "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794207_ed0c6a8256.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String RECEIVE_PLAYLIST_NOT_LOADED =
            "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794207_ed0c6a8256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String RECEIVE_ERROR =
            "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794207_ed0c6a8256.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME =
            "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS =
            "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives this service instance and is seen by every instance and
     * caller in the process.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1593794207_ed0c6a8256_PlaylistManager() {
        super("Audioplayer_1593794207_ed0c6a8256_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check, because loadPlaylist only applies it when
     * maxAge is greater than zero.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1593794207_ed0c6a8256_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or when the loader ended cancelled
     * or terminated; in the last case no status is set here, so it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        storage = new Playlist.PlaylistLoader();

        if (storage != null) {
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();

                storage.load(this, filename);

                // Checked after load because a cancel request on the main thread can flip the
                // loader's state while it is reading.
                if (!(storage.isCancelled() || storage.isTerminated())) {
                    long age = now - storage.timestamp;

                    // Example: maxAge 3600000 and a stored timestamp 5000000 ms before now gives
                    // age 5000000, which is over the limit, so the result is STALE and null; a
                    // timestamp in the future gives a negative age and is also treated as stale.
                    if (   maxAge > 0
                            && (   age < 0
                            || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent sets
                        // currentPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Must be caught ahead of IOException, its superclass; in the other order Java
                // rejects this catch as unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws on a string that is not a
     * constant name, which setStatus avoids by always writing name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null playlist, null filename and empty filename are all rejected the same way: ERROR_SAVING
     * plus an error broadcast, with no exception thrown.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (   playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Assigned to the shared field while the status is SAVING, which is what makes onDestroy
        // leave this save running.
        storage = new Playlist.PlaylistLoader(playlist);

        if (storage != null) {
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates memory first, then storage. commit writes synchronously, which is acceptable because
     * every caller runs on the worker thread.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;

        saveStatus(KEY_STATUS, playlistStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(RECEIVE_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, playlistStatus.name());

                prefsEditor.commit();
            }
        }
    }

    /**
     * The current status goes into the broadcast so a receiver can tell which stage failed; the
     * filename and id extras are left out when null.
     */
    private void broadcastError(String filename, String uid) {
        Intent intent = new Intent();
        intent.setAction(RECEIVE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (uid != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, uid);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the field, so they work without a service
     * instance and still see a status left behind if the service stopped mid-work.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set up in onCreate, which runs before any intent is handled, so the broadcast helpers
        // can rely on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a load or expansion that is still running; a save is left to finish.
        if (   status != PlaylistStatus.SAVING
                && storage != null
                && (   storage.isPending()
                || storage.isRunning())) {
            // The state is assigned directly, so the loader notices it only when it checks its own
            // state.
            storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (   expander != null
                && (   expander.isPending()
                || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This one-day default applies only when the extra is absent, since
                // createLoadIntent always supplies 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // An empty or missing filename fails at once with ERROR_LOADING, and the loader is
                // never created.
                if (   filename == null
                        || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // The expander field can still hold one from an earlier expand on this instance;
                // if that one was cancelled, this load is reported as CANCELLED_LOADING as well.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                } else if (   (storage == null
                        || !storage.isCancelled())
                        && (    expander == null
                        || !expander.isCancelled())) {
                    // A null playlist here means stale, not found or read error, and the status
                    // extra tells the receiver which of these it was.
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(RECEIVE_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before the broadcast goes out so that a receiver calling
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(RECEIVE_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;

                Playlist expanded = null;

                String uid = null;

                if (playlist != null) {
                    uid = playlist.id;

                    // An absent extra yields 0, which is not a valid resource id, so callers must
                    // supply all four array ids or getStringArray will throw.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename passes this test, because "".equals(null) is false,
                    // and with the flag set savePlaylist then rejects it with ERROR_SAVING.
                    boolean savePlaylist = !"".equals(savedPlaylistFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a cancel that came in earlier
                    // skips the whole build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            expander =
                                    new Playlist.PlaylistExpander(playlist.id,
                                                                    playlist.name);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The new playlist keeps the source's id and name through the
                                // constructor, and its metadata through these fields, while its
                                // tracks come from the four parallel resource arrays.
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.creator = playlist.creator;
                                expander.category = playlist.category;

                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander may have been cancelled from the main thread while it was
                    // building, so its state is checked again before the result is used.
                    if (   expander == null
                            || !expander.isCancelled()) {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(expanded);

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(RECEIVE_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the shared playlist only after AudioService has been told
                            // about the expanded one.
                            currentPlaylist = expanded;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                            broadcastManager.sendBroadcast(broadcastIntent);

                            // The save runs after the expanded broadcast, so the status goes from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (savePlaylist) {
                                savePlaylist(expanded, savedPlaylistFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, uid);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, uid);
                    }
                } else {
                    // Reached when no playlist has been loaded or set yet, so there is nothing to
                    // expand and uid stays null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, uid);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on success, or changes it to ERROR_SAVING if its
                // checks fail.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // The action for this has already been processed.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a cancel reach work the
     * worker thread is doing right now; the cancel intent itself then does nothing in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (   intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Asks the service to stop, which leads to onDestroy and its own cancellation checks.
            stopSelf();
        }

        // The superclass queues the intent for onHandleIntent, including the cancel intent.
        return super.onStartCommand(intent, flags, startId);
    }
}
