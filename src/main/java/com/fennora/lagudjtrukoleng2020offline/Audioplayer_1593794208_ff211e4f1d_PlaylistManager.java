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

/**
 * Loads, expands and saves playlists on a worker thread.  The current status of asynchronous
 * playlist loading/saving is persisted in shared preferences so that it can be checked at any time.
 * Upon loading, expanding or saving, it broadcasts a local message.
 *
 * @see PlaylistStatus
 */
public class Audioplayer_1593794208_ff211e4f1d_PlaylistManager extends IntentService {
    /**
     * Intent action for loading playlist asynchronously.
     */
    private final static String ACTION_LOAD =
            "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794208_ff211e4f1d.PlaylistManager.action.LOAD";

    /**
     * Intent action for saving playlist asynchronously.
     */
    private final static String ACTION_SAVE =
            "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794208_ff211e4f1d.PlaylistManager.action.SAVE";

    /**
     * Intent action for expanding playlist asynchronously.
     */
    private final static String ACTION_EXPAND =
            "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794208_ff211e4f1d.PlaylistManager.action.EXPAND";

    /**
     * Intent action for cancelling any pending activity asynchronously.
     */
    private final static String ACTION_CANCEL =
            "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794208_ff211e4f1d.PlaylistManager.action.CANCEL";

    /**
     * Intent extra identifying the file to be loaded/saved.
     */
    private final static String EXTRA_FILENAME =
            "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.FILENAME";

    /**
     * Intent extra identifying the maximum file age.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS =
            "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Intent extra identifying the ID of the playlist just loaded or expanded.
     */
    public final static String EXTRA_PLAYLIST_ID =
            "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Intent extra identifying the resource holding file strings to be added to a playlist.
     */
    final static String EXTRA_FILES_RES_ID =
            "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Intent extra identifying the resource holding title strings to be added to a playlist.
     */
    final static String EXTRA_TITLES_RES_ID =
            "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Intent extra identifying the resource holding description strings to be added to a playlist.
     */
    final static String EXTRA_DESCRIPTIONS_RES_ID =
            "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Intent extra identifying the resource holding track type strings to be added to a playlist.
     */
    final static String EXTRA_TRACK_TYPES_RES_ID =
            "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Intent extra identifying whether to save a playlist after it is being expanded.
     */
    final static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Intent extra identifying the status of asynchronous playlist loading or saving.
     *
     * @see PlaylistStatus
     */
    public final static String EXTRA_STATUS =
            "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.STATUS";

    /**
     * Action broadcast by the playlist manager on successfully loading a playlist.
     */
    public final static String BROADCAST_PLAYLIST_LOADED =
            "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794208_ff211e4f1d.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Action broadcast by the playlist manager on failing to load a playlist.
     */
    public final static String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794208_ff211e4f1d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Action broadcast by the playlist manager on successfully expanding a playlist.
     */
    final static String BROADCAST_PLAYLIST_EXPANDED =
            "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794208_ff211e4f1d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Action broadcast by the playlist manager on successfully saving a playlist.
     */
    final static String BROADCAST_PLAYLIST_SAVED =
            "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794208_ff211e4f1d.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Action broadcast by the playlist manager on failing to load, expand or save a playlist.
     */
    final static String BROADCAST_ERROR =
            "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794208_ff211e4f1d.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the shared preferences holding the playlist status.
     */
    private static final String PREFS_NAME =
            "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794208_ff211e4f1d.PlaylistManager";

    /**
     * Shared preferences key for storing playlist status.
     */
    private static final String KEY_PREFS_STATUS = "STATUS";

    /**
     * The playlist most recently loaded or expanded.
     */
    private static Playlist sharedPlaylist;

    /**
     * Cancellation flag
     */
    private volatile boolean cancelled;

    /**
     * Current playlist loader
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Current playlist expander
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Local broadcast manager for this application.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Current status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1593794208_ff211e4f1d_PlaylistManager() {
        // The name labels the single worker thread on which every queued intent is handled, one at
        // a time in arrival order.
        super("Audioplayer_1593794208_ff211e4f1d_PlaylistManager");
    }

    /**
     * Returns the preferences prefix.
     *
     * @return The preferences prefix.
     */
    public static String getPrefsPrefix() {
        // The trailing dot lets callers append a key name directly to this prefix.
        return "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794208_ff211e4f1d.PlaylistManager.";
    }

    /**
     * Returns an intent for loading playlist asynchronously.
     *
     * @param context  The application context for starting a playlist manager.
     * @param fileName The playlist file to be loaded.
     * @return An intent for loading a playlist file.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1593794208_ff211e4f1d_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, fileName);
        // Zero means any file age is accepted; without this extra, onHandleIntent would fall back
        // to a maximum age of one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads a playlist from a given file unless the file is older than the given maximum age.
     *
     * @param fileName        The file to be loaded.
     * @param maxAgeMillisecs The maximum file age; zero or less means any age.
     * @return A local playlist if loading was successful, {@code null} otherwise.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the measured
                // file age.
                final long now = System.currentTimeMillis();

                loader.load(this, fileName);

                // A cancelled or failed load sets no status here, so the status set by the caller
                // stays and null is returned.
                if (!loader.isCancelled() && !loader.isTerminated()) {
                    final long fileAge = now - loader.timestamp;

                    // A non-positive limit accepts any age. Otherwise the age must lie in 0..max:
                    // with a limit of 86,400,000 ms, a file 90,000,000 ms old is STALE, and so is
                    // a file with a future modification time.
                    if (maxAgeMillisecs <= 0L || (fileAge >= 0L && fileAge <= maxAgeMillisecs)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                // This catch must stay before the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads and returns current status from preferences.
     *
     * @param context A context for retrieving global preferences.
     * @return The latest status as read from preferences if there is one, {@code UNKNOWN} otherwise.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains(KEY_PREFS_STATUS)) {
                // The stored text must be the name of an existing PlaylistStatus constant; valueOf
                // throws IllegalArgumentException otherwise, so renaming a constant breaks reading
                // a status stored earlier.
                status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_PREFS_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Persists current status in shared preferences.
     *
     * @param key    The shared preferences key.
     * @param status The playlist status to be persisted.
     */
    private void persistStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(key, status.name());

                // commit writes synchronously on the calling thread, so readStatus in other
                // components sees the new status as soon as this returns.
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Persists a playlist to a given file.
     *
     * @param fileName The name of the file to save the playlist to.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist, or a null or empty file name, falls through to ERROR_SAVING and an
        // error broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // Set again here because a save after expanding arrives with EXPANDED as the current
            // status.
            setStatus(PlaylistStatus.SAVING);

            // The field is replaced so that onDestroy and a cancel request act on this saving
            // loader.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, fileName);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                // Returning here skips the error status and broadcast below.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        // fileName may be null; broadcastError then leaves the file name extra out.
        broadcastError(fileName, null);
    }

    /**
     * Sets current status and persists it in shared preferences.
     *
     * @param status The current status of the playlist manager.
     * @see PlaylistStatus
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is volatile because onDestroy and onStartCommand read it on the main thread
        // while this runs on the worker thread.
        this.status = status;

        persistStatus(KEY_PREFS_STATUS, status);
    }

    /**
     * Broadcasts that a playlist has been saved.
     *
     * @param fileName The name of the file that the playlist has been saved to.
     */
    private void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);

        // broadcastManager is only set in onCreate, so broadcasting relies on onCreate having run.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that an error has occurred during playlist loading/saving.
     *
     * @param fileName   The name of the file that the playlist has been loaded from or saved to. It
     *                   can be <i>null</i>, e.g. if it has been expanded.
     * @param playlistId The ID of the playlist that could not be loaded/saved.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status the caller set just before, so receivers can tell which step
        // failed.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the current playlist.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives each service instance for as long as the process lives.
        return sharedPlaylist;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist The value to set the current playlist to.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1593794208_ff211e4f1d_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * Checks whether the playlist is being expanded.
     *
     * @param context The context for getting hold of shared preferences.
     * @return Flag indicating whether the playlist is being expanded.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether a playlist is being loaded.
     *
     * @param context The context for getting hold of shared preferences.
     * @return Flag indicating whether a playlist is being loaded.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        // EXPANDING counts as loading here and as saving in isSaving, because an expansion may end
        // in a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether a playlist is being saved.
     *
     * @param context The context for getting hold of shared preferences.
     * @return Flag indicating whether a playlist is being saved.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a local broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so destroying the service does not
        // cut off a save; a running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // The expander is cancelled only if it has started or is running.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String intentAction = intent.getAction();

            if (ACTION_LOAD.equals(intentAction)) {
                // Persisted first, so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always supplies zero.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    // Checked after the load because a cancel request sets these flags from
                    // onStartCommand on the main thread while this thread is busy.
                    if (cancelled || this.loader != null && this.loader.isCancelled() ||
                            this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        final Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before broadcasting, so receivers calling getCurrentPlaylist
                        // get this playlist.
                        sharedPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        final Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader failed without an
                        // exception.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty file name is treated as a loading error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(intentAction)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the playlist most recently loaded or expanded; if
                // there is none, it ends in ERROR_EXPANDING with no playlist ID.
                final Playlist playlistToBeExpanded = sharedPlaylist;
                String playlistId = null;
                Playlist playlistExpanded = null;

                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String fileName;
                boolean savePlaylist = false;

                if (playlistToBeExpanded != null) {
                    playlistId = playlistToBeExpanded.id;

                    // All four resource IDs are needed; 0 is not a valid resource ID, and
                    // getStringArray throws Resources.NotFoundException for it.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this check, and savePlaylist then reports
                    // ERROR_SAVING for it.
                    savePlaylist = !"".equals(fileName) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToBeExpanded.id);
                        return;
                    } else if (playlistToBeExpanded != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlistToBeExpanded.id,
                                    playlistToBeExpanded.name);

                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(
                                        descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                // The metadata of the original playlist is carried over to the
                                // expanded one.
                                expander.description = playlistToBeExpanded.description;
                                expander.artwork = playlistToBeExpanded.artwork;
                                expander.creator = playlistToBeExpanded.creator;
                                expander.category = playlistToBeExpanded.category;

                                playlistExpanded = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked even after build returns, so a cancel arriving during expansion wins
                    // over a built playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlistExpanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistExpanded);

                        final Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before broadcasting, so receivers see the expanded
                        // playlist.
                        sharedPlaylist = playlistExpanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);

                        broadcastManager.sendBroadcast(broadcastIntent);

                        if (savePlaylist) {
                            // Saving runs after the expanded broadcast, moving the status from
                            // EXPANDED to SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(playlistExpanded, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(intentAction)) {
                setStatus(PlaylistStatus.SAVING);

                // With no current playlist, this ends in ERROR_SAVING.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(intentAction)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued;
                // onHandleIntent could not stop work already in progress because intents are
                // handled one at a time.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf without a start ID stops the service even with intents still queued,
                // and onDestroy then cancels any running loader or expander.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
