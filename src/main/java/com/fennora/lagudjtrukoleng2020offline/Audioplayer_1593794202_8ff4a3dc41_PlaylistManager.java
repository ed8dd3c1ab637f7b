/*
 * Runs playlist jobs (load, expand, save) one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. Every status change is kept in a volatile field and
 * also written to shared preferences, so the static helpers can read it from any component.
 * Loading or expanding sets the static current playlist, and expand and save both start from it,
 * so one of those steps or setCurrentPlaylist must run first. A cancel request is handled in
 * onStartCommand on the main thread, and the worker checks the flags it sets once a load or
 * expansion returns.
 */
package com.fennora.lagudjtrukoleng2020offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager is an IntentService that loads, expands and saves
 * Playlist objects in the background and reports the results through
 * local broadcasts.
 *
 * @see AudioService
 */
public class Audioplayer_1593794202_8ff4a3dc41_PlaylistManager extends IntentService
{
	/**
	 * Written by the worker thread through setStatus and read by onDestroy on the main thread, so
	 * it is volatile for visibility across threads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and every save, so cancelling reaches only the loader in use at that
	 * moment.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only ever set to true, so once a cancel arrives, every later load or expand handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives a single service instance. The loaded and expanded broadcast helpers
	 * and setCurrentPlaylist write it, and the expand and save actions read it.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1593794202_8ff4a3dc41_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1593794202_8ff4a3dc41_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast helper uses this manager, so intents can be handled only after onCreate
		// has run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// cancel the loader unless a playlist is being saved
		if (status != PlaylistStatus.SAVING && playlistLoader != null)
		{
			// A loader that has already finished is left as it is.
			if (playlistLoader.isRunning() || playlistLoader.isPending())
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		// The expander is cancelled whenever it is pending or running, whatever the status.
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the maximum age defaults to one day; createLoadIntent
				// sends 0 instead, which turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

				Playlist playlist = null;

				// A null or empty filename fails before any loader is created. The error broadcast
				// then has no filename extra when the name is null.
				if (filename != null && !"".equals(filename))
					playlist = loadPlaylist(filename, maxAge);
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Cancellation wins over the result. loadPlaylist may already have set FRESH and
				// told AudioService about the playlist before this check reports
				// CANCELLED_LOADING.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else if (playlist != null)
				{
					broadcastPlaylistLoaded(filename, playlist);
				}
				else
				{
					// EXTRA_STATUS tells receivers why nothing was loaded, using the status
					// loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
					Intent notLoaded = new Intent();
					notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					notLoaded.putExtra(EXTRA_STATUS, status.name());
					notLoaded.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(notLoaded);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Read once, so the whole expansion works on one source even if another thread
				// changes currentPlaylist meanwhile.
				Playlist sourcePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String filename;
				String sourcePlaylistId = null;
				int filenameArrayId;
				int titlesArrayId;
				int descArrayId;
				int trackTypesArrayId;

				setStatus(PlaylistStatus.EXPANDING);

				if (sourcePlaylist != null)
				{
					sourcePlaylistId = sourcePlaylist.id;

					// Each of the four ids must name a string-array resource, because each is
					// passed to getStringArray below.
					filenameArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes the empty-string test; savePlaylist then rejects
					// it with ERROR_SAVING after the expanded broadcast.
					boolean saveAfterExpanding = (!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist == null)
					{
						expandedPlaylist = null;
					}
					else
					{
						Resources resources = getResources();

						if (resources != null)
						{
							String[] trackFilenames;
							String[] titles;
							String[] descriptions;
							String[] trackTypes;

							// Stored in the field so that a cancel in onStartCommand or onDestroy
							// can reach it while addTracks and build are running.
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

							if (playlistExpander == null)
							{
								expandedPlaylist = null;
							}
							else
							{
								trackFilenames = resources.getStringArray(filenameArrayId);
								titles = resources.getStringArray(titlesArrayId);
								descriptions = resources.getStringArray(descArrayId);
								trackTypes = resources.getStringArray(trackTypesArrayId);

								// Copied so the expanded playlist keeps the source's description, creator,
								// category and artwork.
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.creator = sourcePlaylist.creator;
								playlistExpander.category = sourcePlaylist.category;
								playlistExpander.artwork = sourcePlaylist.artwork;

								expandedPlaylist = playlistExpander
										.addTracks(trackFilenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even when build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist. The broadcast that follows
						// makes it current.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// This makes the expanded playlist current, so the save that follows and
						// any later save action write the expanded version.
						broadcastPlaylistExpanded(expandedPlaylist);

						if (saveAfterExpanding)
						{
							// Status then goes from EXPANDED to SAVING, and on to SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					}
				}
				else
				{
					// With no source playlist the id is null, so the error broadcast carries only
					// the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				Playlist playlist;
				String filename;

				setStatus(PlaylistStatus.SAVING);

				// Saves the current playlist rather than one named in the intent. With none set,
				// savePlaylist reports ERROR_SAVING.
				playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// IntentService calls onStartCommand on the main thread while onHandleIntent may be busy.
		// A cancel handled only on the queue would run after the job it should stop.
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

				if (playlistExpander != null)
					playlistExpander.cancel();

				// The cancel intent is still queued by super.onStartCommand below, and
				// onHandleIntent ignores it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Appends a dot to the preference name, so the result differs from the name this class passes
	 * to getSharedPreferences.
	 */
	public static String getPrefsName()
	{
		return PREFS_NAME + ".";
	}

	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		try
		{
			if (playlistLoader != null)
			{
				// Taken before load, so time spent opening does not add to the age.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				// A cancelled or terminated loader returns null and leaves the status at LOADING.
				// The caller then checks for cancellation.
				if (!(playlistLoader.isCancelled() || playlistLoader.isTerminated()))
				{
					// Example with the default max age of 86,400,000: timestamp 1,000 and now
					// 90,000,000 give age 89,999,000, which exceeds the limit and yields STALE.
					long age = now - playlistLoader.timestamp;

					// a positive max age rejects playlists older than it or dated in the future
					if (maxAge > 0
							&& (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}

					// The playlist is built only after the age test passes, and AudioService gets
					// it before the loaded broadcast is sent.
					playlist = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		}
		catch (FileNotFoundException file_not_found)
		{
			// This catch must come before the IOException catch, because FileNotFoundException is
			// a subclass of IOException.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException io_ex)
		{
			io_ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Because the status is SAVING while this loader works, onDestroy leaves it uncancelled.
		playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (playlistLoader != null)
		{
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException io_ex)
			{
				io_ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// set playlist as current
		currentPlaylist = playlist;

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcastManager.sendBroadcast(intent);
	}

	// error broadcast carries the current status name plus, when known,
	// the filename and the playlist id
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// set playlist as current
		currentPlaylist = playlist;

		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Each status change goes both to the field and to shared preferences, keeping the in-memory
	 * and stored values in step.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(final String key, final PlaylistStatus value)
	{
		SharedPreferences prefs;

		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor;

			editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so loadStatus in another component sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus constant.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context)
	{
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;

		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
				return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, defaultStatus.name()));
		}

		return defaultStatus;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Uses the stored status, not the field, so callers need no reference to a running service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = loadStatus(context);

		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = loadStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		// An explicit component intent, so only this service receives it.
		Intent playlistIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1593794202_8ff4a3dc41_PlaylistManager.class);
		playlistIntent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 turns the staleness check off
		playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return playlistIntent;
	}

	private static final String PREFS_NAME = "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794202_8ff4a3dc41.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Default maximum playlist age for load requests that omit EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long ONE_DAY_MILLISECS = 86400000L;

	private static final String ACTION_LOAD = "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794202_8ff4a3dc41.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794202_8ff4a3dc41.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794202_8ff4a3dc41.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794202_8ff4a3dc41.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794202_8ff4a3dc41.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794202_8ff4a3dc41.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794202_8ff4a3dc41.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794202_8ff4a3dc41.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794202_8ff4a3dc41.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

}
