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
 * Runs load, expand, save and cancel requests for the playlist. Work is queued and handled one
 * request at a time on the IntentService worker thread. Each step's status is written to shared
 * preferences so other components can query it through readStatus, and results are sent as local
 * broadcasts.
 */
public class Audioplayer_1598603863_64866d6a8a_PlaylistManager extends IntentService
	{
	/**
	 * Prefix for action and broadcast names only; the extra names below use their own, shorter
	 * prefix.
	 */
	public static String getActionPrefix()
		{
		return"com.fennora.lagudjtrukoleng2020offline.Audioplayer_1598603863_64866d6a8a.PlaylistManager.";
		}

// load the playlist in a separate thread
	private static final String ACTION_LOAD=getActionPrefix()+"action.LOAD";

// expand the playlist in a separate thread
	private static final String ACTION_EXPAND=getActionPrefix()+"action.EXPAND";

// save the playlist in a separate thread
	private static final String ACTION_SAVE=getActionPrefix()+"action.SAVE";

// cancel any current activity
	private static final String ACTION_CANCEL=getActionPrefix()+"action.CANCEL";

// name of the shared preferences holding the manager's status
	private static final String PREFS_NAME="com.fennora.lagudjtrukoleng2020offline.Audioplayer_1598603863_64866d6a8a.PlaylistManager";

// current loaded (and possibly expanded) playlist
	private static Playlist currentPlaylist;

// broadcast sent when playlist loaded: filename, playlist id -> Extras
	public static final String PLAYLIST_LOADED=getActionPrefix()+"broadcast.PLAYLIST_LOADED";

// broadcast sent when playlist not loaded: status, filename -> Extras
	public static final String PLAYLIST_NOT_LOADED=getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";

// broadcast sent when playlist expanded: playlist id -> Extras
	public static final String PLAYLIST_EXPANDED=getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";

// broadcast sent when playlist saved: filename -> Extras
	public static final String PLAYLIST_SAVED=getActionPrefix()+"broadcast.PLAYLIST_SAVED";

// broadcast sent when error occurs: status, optional filename and playlist id -> Extras
	public static final String ERROR=getActionPrefix()+"broadcast.ERROR";


// name of extra: file name of the playlist
	private static final String FILENAME="com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.FILENAME";

// name of extra: playlist status
// (string)
	private static final String STATUS="com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.STATUS";

// name of extra: playlist id
// (string)
	private static final String PLAYLIST_ID="com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.PLAYLIST_ID";

// maximum age in milliseconds of a saved playlist for the load action. An older
// playlist is reported as STALE and not loaded. If 0, the age is not checked.
	private static final String MAX_AGE_MILLISECS="com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

// string-array resource ID of the track files.
// type: int

	private static final String FILES_RES_ID="com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.FILES_RES_ID";

// string-array resource ID of the track titles.
// type: int

	private static final String TITLES_RES_ID="com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.TITLES_RES_ID";

// string-array resource ID of the track descriptions.
// type: int

	private static final String DESCRIPTIONS_RES_ID="com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

// string-array resource ID of the track types.
// type: int

	private static final String TRACK_TYPES_RES_ID="com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";


// save the playlist after it's expanded? If so, FILENAME must also be supplied.
// type: boolean

	private static final String SAVE_AFTER_EXPANDING="com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader m_playlistLoader;
	private volatile Playlist.PlaylistExpander m_playlistExpander;
	private volatile boolean m_cancelled;

// results are broadcast through this local broadcast manager
	private LocalBroadcastManager m_broadcastQ;

	/**
	 * In-memory copy of the last status set; readStatus reads the copy stored in preferences
	 * instead.
	 */
	private volatile PlaylistStatus m_playlistStatus = PlaylistStatus.UNKNOWN;

	/**
	 * Passes a max age of 0, so this load skips the age check; an intent without the extra gets
	 * the one-day default.
	 */
	static Intent newLoadIntent(Context context, String filename)
		{
		Intent intent=new Intent(ACTION_LOAD, null, context, Audioplayer_1598603863_64866d6a8a_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
		}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
	 * PlaylistStatus name makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
		{
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		SharedPreferences prefs=wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if((prefs!=null)&&prefs.contains("STATUS"))
			{
			String strValue=prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status=PlaylistStatus.valueOf(strValue);
			}
		return status;
		}

	static boolean isExpanding(ContextWrapper wrapper)
		{
		return(readStatus(wrapper) == PlaylistStatus.EXPANDING);
		}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
		{
		PlaylistStatus status=readStatus(wrapper);
		return((status == PlaylistStatus.LOADING)||(status == PlaylistStatus.EXPANDING));
		}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
		{
		PlaylistStatus status=readStatus(wrapper);
		return((status == PlaylistStatus.SAVING)||(status == PlaylistStatus.EXPANDING));
		}

	public Audioplayer_1598603863_64866d6a8a_PlaylistManager()
		{
		super("Audioplayer_1598603863_64866d6a8a_PlaylistManager");
		}

	@Override
	public void onCreate()
		{
		super.onCreate();
		m_broadcastQ=LocalBroadcastManager.getInstance(this);
		}

	@Override
	public void onDestroy()
		{

// a save in progress is not cancelled

		if(m_playlistStatus != PlaylistStatus.SAVING)
			{
			// m_playlistLoader also holds the saver during a save, so it is only cancelled when no
			// save is running.
			if((m_playlistLoader!=null)&&(m_playlistLoader.isRunning()||m_playlistLoader.isPending()))
				{
				m_playlistLoader.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		if((m_playlistExpander!=null)&&(m_playlistExpander.isRunning()||m_playlistExpander.isPending()))
			{
			m_playlistExpander.cancel();
			}
		super.onDestroy();
		}

// also called for every subsequent call to startService
	@Override
	protected void onHandleIntent(Intent intent)
		{
		// A null intent is ignored.
		if(intent!=null)
			{
			String action=intent.getAction();
			if(ACTION_LOAD.equals(action))
				{

// load in a separate thread. Only broadcast success or fail when done.

				setStatus(PlaylistStatus.LOADING);
				final Playlist playlist;

				String filename=intent.getStringExtra(FILENAME);
// default maximum age: one day
				long maxAge=intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if((filename!=null)&&!"".equals(filename))
					{
					playlist=loadPlaylist(filename, maxAge);

					// Cancellation is checked after loading returns and takes precedence over the
					// result, replacing whatever status loadPlaylist set.
					if(m_cancelled||
						((m_playlistLoader!=null)&&(m_playlistLoader.isCancelled()))||
						((m_playlistExpander!=null)&&(m_playlistExpander.isCancelled())))
						{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						}
					else
						{
						// A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, or a
						// load that terminated without an exception and left the status at
						// LOADING. The broadcast carries that status.
						if(playlist!=null)
							{
							broadcastPlaylistLoaded(playlist, filename);
							}
						else
							{
							broadcastPlaylistNotLoaded(filename);
							}
						}
					}
				else
					{
					// A missing or empty filename is reported as ERROR_LOADING.
					playlist=null;
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					}
				}
			else if(ACTION_EXPAND.equals(action))
				{

				setStatus(PlaylistStatus.EXPANDING);

				Playlist loadedPlaylist=getCurrentPlaylist();

				if(loadedPlaylist!=null)
					{
					String playlistID=loadedPlaylist.id;

					// A missing extra gives 0, which is not a valid resource ID, so getStringArray
					// below would throw Resources.NotFoundException.
					int filesResID=intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResID=intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsResID=intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID=intent.getIntExtra(TRACK_TYPES_RES_ID, 0);

					String filename=intent.getStringExtra(FILENAME);
					// A null filename still passes this test; savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding=(!"".equals(filename))&&
												intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

					final Playlist playlist;
					if(m_cancelled)
						{
						playlist=null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
						}
					else if(loadedPlaylist!=null)
						{
						Resources resources=getResources();
						if(resources!=null)
							{

							// The expander keeps the loaded playlist's id and name, and its
							// metadata is copied below.
							m_playlistExpander=new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);

							if(m_playlistExpander!=null)
								{
								String[] files=resources.getStringArray(filesResID);
								String[] titles=resources.getStringArray(titlesResID);
								String[] descriptions=resources.getStringArray(descriptionsResID);
								String[] trackTypes=resources.getStringArray(trackTypesResID);

								m_playlistExpander.description=loadedPlaylist.description;
								m_playlistExpander.creator=loadedPlaylist.creator;
								m_playlistExpander.category=loadedPlaylist.category;
								m_playlistExpander.artwork=loadedPlaylist.artwork;

								playlist=m_playlistExpander.addTracks(
										files, titles, descriptions, trackTypes).build();
								}
							else
								{
								playlist=null;
								}
							}
						else
							{
							playlist=null;
							}
						}
					else
						{
						playlist=null;
						}

					// A cancel from onStartCommand during the build wins over a built playlist.
					if((m_playlistExpander!=null)&&(m_playlistExpander.isCancelled()))
						{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						}
					else if(playlist!=null)
						{
						setStatus(PlaylistStatus.EXPANDED);

// propagate the expanded playlist
						AudioService.onPlaylistExpanded(playlist);

						// This also replaces the current playlist before the broadcast is sent.
						broadcastPlaylistExpanded(playlist);

						// Saving overwrites EXPANDED with SAVING, then SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
							{
							savePlaylist(playlist, filename);
// status will be ERROR or SAVED
							}
						}
					else
						{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
						}
					}
				else
					{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					}
				}
			else if(ACTION_SAVE.equals(action))
				{
				setStatus(PlaylistStatus.SAVING);

// save in a separate thread. Always broadcast success or failure when done.

				String filename=intent.getStringExtra(FILENAME);
				// Saves the current playlist. A null playlist or a missing filename is reported as
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
				}
			else if(ACTION_CANCEL.equals(action))
				{

// see onStartCommand
				}
			}
		}

	static Playlist getCurrentPlaylist()
		{
		return currentPlaylist;
		}

	static void setCurrentPlaylist(Playlist playlist)
		{
		currentPlaylist=playlist;
		}

	/**
	 * Returns a playlist only when it is fresh, and sets the status on every path except cancel
	 * and termination. Age example: maxAge 86400000 with a playlist saved 25 h ago gives age
	 * 90000000, so it is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
		{
		Playlist playlist=null;
		try
			{
			m_playlistLoader=new Playlist.PlaylistLoader();
			if(m_playlistLoader!=null)
				{
				// The time is taken before loading, so time spent loading does not count toward
				// the age.
				long timeNow=System.currentTimeMillis();                // long: milliseconds since epoch

				m_playlistLoader.load(this, filename);

				if(m_playlistLoader.isCancelled()||m_playlistLoader.isTerminated())
					{
// loading was cancelled or terminated early: return null
					}
				else
					{
					long playlistAge=timeNow-m_playlistLoader.timestamp;
					// A timestamp in the future gives a negative age, which is also treated as
					// stale.
					if((maxAgeMillisecs>0)&&
							((playlistAge<0)||(playlistAge>maxAgeMillisecs)))
						{
						setStatus(PlaylistStatus.STALE);
						}
					else
						{
						playlist=m_playlistLoader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
						}
					}
				}
			}
		catch(FileNotFoundException e)
			{
			setStatus(PlaylistStatus.NOT_FOUND);
			}
		catch(IOException e)
			{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			}

		return playlist;
		}

	private void savePlaylist(Playlist playlist, String filename)
		{
		if((playlist==null)||(filename==null)||("".equals(filename)))
			{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			}
		else
			{
			setStatus(PlaylistStatus.SAVING);

// do the save

			m_playlistLoader=new Playlist.PlaylistLoader(playlist);

			if(m_playlistLoader!=null)
				{
				try
					{
					m_playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					}
				catch(IOException e)
					{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
					}
				}
			}
		}

	/**
	 * Updates both copies of the status. commit() writes synchronously, so readStatus sees the new
	 * value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
		{
		m_playlistStatus=status;
		writeStatus("STATUS", status);
		}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
		{
		Intent i=new Intent();
		i.setAction(PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		// Set before sending, so receivers that call getCurrentPlaylist get the new playlist.
		setCurrentPlaylist(playlist);

		i.putExtra(FILENAME, filename);
		i.putExtra(PLAYLIST_ID, playlist.id);
		m_broadcastQ.sendBroadcast(i);
		}

	private void broadcastPlaylistExpanded(Playlist playlist)
		{
		Intent i=new Intent();
		i.setAction(PLAYLIST_EXPANDED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		i.putExtra(PLAYLIST_ID, playlist.id);
		m_broadcastQ.sendBroadcast(i);
		}

	private void broadcastPlaylistNotLoaded(String filename)
		{
		Intent i=new Intent();
		i.setAction(PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(STATUS, m_playlistStatus.name());
		i.putExtra(FILENAME, filename);
		m_broadcastQ.sendBroadcast(i);
		}

	private void broadcastPlaylistSaved(String filename)
		{
		Intent i=new Intent();
		i.setAction(PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(FILENAME, filename);
		m_broadcastQ.sendBroadcast(i);
		}

	private void broadcastError(String filename, String playlistID)
		{
		Intent i=new Intent();
		i.setAction(ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(STATUS, m_playlistStatus.name());
		if(filename!=null)
			{
			i.putExtra(FILENAME, filename);
			}
		if(playlistID!=null)
			{
			i.putExtra(PLAYLIST_ID, playlistID);
			}
		m_broadcastQ.sendBroadcast(i);
		}

	/**
	 * The key must match the "STATUS" literal used in readStatus.
	 */
	private void writeStatus(String status, PlaylistStatus value)
		{
		SharedPreferences prefs=getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs!=null)
			{
			SharedPreferences.Editor editor=prefs.edit();
			if(editor!=null)
				{
				editor.putString(status, value.name());
				editor.commit();
				}
			}
		}

// "intent" may be null.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{

// Requests handled by onHandleIntent are queued, so a cancel is acted on here:
// set a flag and stop the running loader and expander.

		if((intent!=null)&&
			ACTION_CANCEL.equals(intent.getAction()))
			{
			// The flag stays set for the rest of this service instance.
			m_cancelled=true;
			if(m_playlistLoader!=null)
				{
				m_playlistLoader.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			if(m_playlistExpander!=null)
				{
				m_playlistExpander.cancel();
				}
			stopSelf();
			}

		// The cancel intent is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
		}
	}
