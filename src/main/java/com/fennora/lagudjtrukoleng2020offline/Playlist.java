/*
 * Holds a playlist as a read-only track list with editable text metadata, plus two helpers that
 * produce one. PlaylistLoader saves a playlist as JSON lines and reads such a file back into its
 * own header, timestamp and track list; createPlaylist then builds a copy from them.
 * PlaylistExpander collects tracks from parallel arrays, and build copies them out. Both helpers
 * keep a volatile state that another thread can set to CANCELLED, and the work checks it between
 * tracks.
 */
package com.fennora.lagudjtrukoleng2020offline;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, name and metadata, and its tracks.
 *
 * A saved playlist is an app-private text file: a header line holding the playlist's fields, the
 * time it was saved and its track count, then one line per track. Each line is a JSON object.
 */
public class Playlist
	{
	public final String id;
	public final String name;
	public String description="";
	public String creator="";
	public String category="";
	public String artwork="";
	public final List<AudioItem> tracks;

	/**
	 * The backing list is created here and nothing else holds it, so a playlist made with this
	 * constructor has no tracks and never gains any.
	 */
	public Playlist(String id, String name)
		{
		this(id, name, new ArrayList<AudioItem>());
		}

	private Playlist(String id, String name, List<AudioItem> tracks)
		{
		this.id=id;
		this.name=name;
		// This is a read-only view over the given list. Both helpers pass a fresh copy, so later
		// changes to their own lists do not reach the playlist.
		this.tracks=Collections.unmodifiableList(tracks);
		}

	/**
	 * Reads a saved playlist (load, then createPlaylist) or writes one (save). A load runs on a
	 * worker thread, and a cancel set from the main thread stops it between tracks.
	 */
	public static class PlaylistLoader
		{
		/**
		 * RUNNING while a load reads the file, PENDING while a save writes it. TERMINATED: the file
		 * ended before all the tracks its header counts.
		 */
		public enum LoadState { READY, RUNNING, PENDING, DONE, TERMINATED, CANCELLED }

		/**
		 * Public and volatile, so the load loop sees a state written from another thread. save
		 * overwrites the state with PENDING when it starts.
		 */
		public volatile LoadState state=LoadState.READY;

		// time the loaded file was saved, in milliseconds since the epoch
		public long timestamp;

		private Playlist playlist;
		private JSONObject header;
		private final List<AudioItem> tracks=new ArrayList<>();

		public PlaylistLoader()
			{
			}

		public PlaylistLoader(Playlist playlist)
			{
			this.playlist=playlist;
			}

		/**
		 * Reads the app-private file. A missing file throws FileNotFoundException, a malformed one
		 * IOException.
		 */
		public void load(Context context, String filename) throws IOException
			{
			// A load cancelled before it starts never opens the file and leaves header and tracks
			// as they were.
			if(state==LoadState.CANCELLED)
				{
				return;
				}
			state=LoadState.RUNNING;
			BufferedReader reader=new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
			try
				{
				header=parse(reader.readLine());
				timestamp=header.optLong("saved");
				// A header without a tracks count gives 0, so only the header line is read.
				int count=header.optInt("tracks");
				// The list is cleared so that a second load on the same loader does not append to
				// the first load's tracks.
				tracks.clear();
				for(int i=0;i<count;i++)
					{
					if(state==LoadState.CANCELLED)
						{
						// The finally block still closes the reader. header and the tracks read so
						// far stay set, so createPlaylist builds from them.
						return;
						}
					String line=reader.readLine();
					if(line==null)
						{
						state=LoadState.TERMINATED;
						throw new IOException("playlist file ended before its last track");
						}
					JSONObject track=parse(line);
					tracks.add(new AudioItem(track.optString("title"), track.optString("location"),
							track.optString("description"), track.optString("type")));
					}
				// Only a load still RUNNING becomes DONE; a state that another thread set in the
				// meantime is kept.
				if(state==LoadState.RUNNING)
					{
					state=LoadState.DONE;
					}
				}
			finally
				{
				reader.close();
				}
			}

		/**
		 * The playlist that the last load read, or null when nothing was read.
		 */
		public Playlist createPlaylist(Context context)
			{
			if(header==null)
				{
				return null;
				}
			// optString gives an empty string for a missing field, so the metadata is never null.
			Playlist loaded=new Playlist(header.optString("id"), header.optString("name"), new ArrayList<>(tracks));
			loaded.description=header.optString("description");
			loaded.creator=header.optString("creator");
			loaded.category=header.optString("category");
			loaded.artwork=header.optString("artwork");
			return loaded;
			}

		/**
		 * Writes the playlist given to the constructor to the app-private file, with the save time.
		 */
		public void save(Context context, String filename) throws IOException
			{
			// If writing throws, the state stays PENDING, because only a finished save reaches the
			// DONE step below.
			state=LoadState.PENDING;
			Writer writer=new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
			try
				{
				JSONObject head=new JSONObject();
				head.put("id", playlist.id);
				head.put("name", playlist.name);
				head.put("description", playlist.description);
				head.put("creator", playlist.creator);
				head.put("category", playlist.category);
				head.put("artwork", playlist.artwork);
				head.put("saved", System.currentTimeMillis());
				head.put("tracks", playlist.tracks.size());
				writer.write(head.toString());
				writer.write('\n');
				for(AudioItem item:playlist.tracks)
					{
					JSONObject track=new JSONObject();
					track.put("title", item.title);
					track.put("location", item.location);
					track.put("description", item.description);
					track.put("type", item.type);
					writer.write(track.toString());
					writer.write('\n');
					}
				}
			catch(JSONException e)
				{
				// JSON errors are rethrown as IOException, so callers handle one exception type
				// for every failure.
				throw new IOException(e);
				}
			finally
				{
				writer.close();
				}
			if(state==LoadState.PENDING)
				{
				state=LoadState.DONE;
				}
			}

		public boolean isPending()
			{
			return state==LoadState.PENDING;
			}

		public boolean isRunning()
			{
			return state==LoadState.RUNNING;
			}

		public boolean isCancelled()
			{
			return state==LoadState.CANCELLED;
			}

		public boolean isTerminated()
			{
			return state==LoadState.TERMINATED;
			}

		private static JSONObject parse(String line) throws IOException
			{
			if(line==null)
				{
				throw new IOException("empty playlist file");
				}
			try
				{
				return new JSONObject(line);
				}
			catch(JSONException e)
				{
				throw new IOException(e);
				}
			}
		}

	/**
	 * Builds a playlist with a source playlist's id, name and metadata from the app's track
	 * arrays. It is pending until addTracks starts, running while it adds them.
	 */
	public static class PlaylistExpander
		{
		private enum State { PENDING, RUNNING, DONE, CANCELLED }

		private volatile State state=State.PENDING;
		private final String id;
		private final String name;
		private final List<AudioItem> tracks=new ArrayList<>();

		public String description="";
		public String creator="";
		public String category="";
		public String artwork="";

		public PlaylistExpander(String id, String name)
			{
			this.id=id;
			this.name=name;
			}

		/**
		 * Adds one track per index of the arrays, until cancelled.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
			{
			// Only the first call moves PENDING to RUNNING. A cancelled expander stays cancelled
			// and adds nothing.
			if(state==State.PENDING)
				{
				state=State.RUNNING;
				}
			// Every index of files also reads titles, descriptions and trackTypes, so those arrays
			// must be at least as long. A cancel stops the loop before the next track and keeps
			// the tracks already added.
			for(int i=0;i<files.length&&state!=State.CANCELLED;i++)
				{
				tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
				}
			return this;
			}

		public Playlist build()
			{
			// build copies the list, so later addTracks calls do not change a playlist that was
			// already built.
			Playlist playlist=new Playlist(id, name, new ArrayList<>(tracks));
			playlist.description=description;
			playlist.creator=creator;
			playlist.category=category;
			playlist.artwork=artwork;
			if(state!=State.CANCELLED)
				{
				state=State.DONE;
				}
			return playlist;
			}

		public void cancel()
			{
			state=State.CANCELLED;
			}

		public boolean isPending()
			{
			return state==State.PENDING;
			}

		public boolean isRunning()
			{
			return state==State.RUNNING;
			}

		public boolean isCancelled()
			{
			return state==State.CANCELLED;
			}
		}
	}
