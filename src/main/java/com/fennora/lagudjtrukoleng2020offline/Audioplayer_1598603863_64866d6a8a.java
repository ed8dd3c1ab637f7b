/*
 * Drives the track list screen. At creation it registers for playlist broadcasts, binds the audio
 * cache service and starts the playlist load; each broadcast then either expands a fresh playlist
 * or rebuilds the list. Tapping a row hands the item to TrackLoader, whose callback reports back
 * through handleTrackLoaded. A long press opens a context menu whose track info entry reads tags
 * on a background thread; back on the UI thread it fills the trackInfo fields, composes
 * trackInfoText and shows the dialog built by onCreateDialog. cacheService is null until the
 * binding connects and after it drops, so every use checks it.
 */
package com.fennora.lagudjtrukoleng2020offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The player: lists the playlist's tracks, plays a tapped track, and offers track info and the
 * offline cache on a long press.
 */
public class Audioplayer_1598603863_64866d6a8a extends Activity {

    /**
     * Names the saved playlist file, used both for the initial load and as the file the expand
     * action saves to.
     */
    static final String PLAYLIST_FILENAME = "playlist.txt";
    static final String CACHE_FILENAME = "audio_cache.json";

    // extras read by the playlist manager's expand action
    private static final String EXTRA_FILENAME = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Ids for the managed dialog API: onCreateDialog branches on them, and the callbacks remove
     * and show dialogs by these ids.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    private static final int MENU_TRACK_INFO = 1;
    private static final int MENU_DOWNLOAD = 2;
    private static final int MENU_CANCEL_DOWNLOAD = 3;
    private static final int MENU_DELETE_DOWNLOAD = 4;

    // the track info dialog's fields, filled by the track info callbacks
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoLocation;
    String trackInfoText;
    /**
     * Gates onCreateDialog: until a callback sets it, the info dialog id builds nothing. The code
     * here never sets it back to false.
     */
    boolean trackInfoReady;

    // the message of the last load error that TrackLoadCallback keeps
    String trackErrorMessage;

    /**
     * Background thread of the current lookup. showTrackInfo refuses a new lookup while it is
     * alive, and hideTrackInfoProgress clears it.
     */
    private Thread trackInfoLookup;
    /**
     * Item of the row whose context menu was opened last; onContextItemSelected acts on it.
     */
    private AudioItem contextItem;
    private AudioCacheService cacheService;
    private DetachingRecyclerView trackList;
    private LocalBroadcastManager broadcastManager;

    /**
     * Only PLAYLIST_NOT_LOADED triggers an expansion; a loaded or an expanded broadcast both just
     * redraw the list from the current playlist.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audioplayer_1598603863_64866d6a8a_PlaylistManager.PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else {
                showTracks(Audioplayer_1598603863_64866d6a8a_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Runs on the main thread, so no menu action can see cacheService before
            // setCurrentCache has also run.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.setCurrentCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // While disconnected, cache menu actions do nothing and showTrackInfo passes no cached
            // path.
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        ConnectivityUtil.init(this);

        trackList = (DetachingRecyclerView) findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Listens for all three playlist outcomes. The receiver is registered before the load
        // service starts, so no result broadcast can arrive before there is a receiver.
        IntentFilter filter = new IntentFilter(Audioplayer_1598603863_64866d6a8a_PlaylistManager.PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1598603863_64866d6a8a_PlaylistManager.PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1598603863_64866d6a8a_PlaylistManager.PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);

        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(Audioplayer_1598603863_64866d6a8a_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    // No saved playlist: expand the app's track arrays into a new one, and save it.
    private void expandPlaylist() {
        Audioplayer_1598603863_64866d6a8a_PlaylistManager.setCurrentPlaylist(
                new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name)));
        // Explicit intent to the playlist manager. The extras give the resource ids of the four
        // track arrays, the file to save to, and that saving is wanted.
        Intent intent = new Intent(Audioplayer_1598603863_64866d6a8a_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1598603863_64866d6a8a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILES_RES_ID, R.array.track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showTracks(Playlist playlist) {
        // A null playlist shows an empty list rather than failing. The adapter keeps this list
        // reference without copying it.
        List<AudioItem> tracks = playlist != null ? playlist.tracks : Collections.<AudioItem>emptyList();
        trackList.setAdapter(new TrackAdapter(tracks));
    }

    private void playTrack(AudioItem item) {
        // Cleared first, so that a message kept for an earlier track is never shown for this one.
        trackErrorMessage = null;
        // A new loader is made for each tap; cacheService may still be null here if the binding
        // has not connected.
        new TrackLoader(this, cacheService).load(item, new TrackLoadCallback(this, item));
    }

    /**
     * Plays a loaded track; a track that could not be loaded shows the error message kept for it.
     */
    static void handleTrackLoaded(Audioplayer_1598603863_64866d6a8a owner, AudioItem item, TrackResult result) {
        // A null result with no stored message ends silently, so the tap has no visible effect.
        if (result == null) {
            if (owner.trackErrorMessage != null) {
                Toast.makeText(owner, owner.trackErrorMessage, Toast.LENGTH_LONG).show();
            }
            return;
        }
        owner.startService(AudioService.newPlayIntent(owner, result));
    }

    private void showTrackInfo(final AudioItem item) {
        // A second request while a lookup thread still runs is ignored, so only one progress
        // dialog and one result handler exist at a time.
        if (trackInfoLookup != null && trackInfoLookup.isAlive()) {
            return;
        }
        showDialog(DIALOG_TRACK_INFO_PROGRESS);
        // Resolved on the UI thread before the thread starts. Only a URL item that the bound cache
        // already holds gets a local path; anything else passes null.
        final String cachedPath = item.isUrl() && cacheService != null && cacheService.isCached(item.location)
                ? cacheService.getPath(item.location) : null;
        final Context context = getApplicationContext();
        trackInfoLookup = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final TrackInfo info = TrackInfo.read(context, item, cachedPath);
                    // Results are posted with runOnUiThread because the handlers change fields and
                    // dialogs. Tags go to the info listener, and no tags go to the ready task.
                    if (info != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new TrackInfoLoadedListener(Audioplayer_1598603863_64866d6a8a.this, item).onTrackInfo(info);
                            }
                        });
                    } else {
                        runOnUiThread(new TrackInfoReadyTask(Audioplayer_1598603863_64866d6a8a.this, item));
                    }
                } catch (IOException | RuntimeException e) {
                    runOnUiThread(new TrackInfoErrorTask(Audioplayer_1598603863_64866d6a8a.this));
                }
            }
        });
        trackInfoLookup.start();
    }

    // the lookup has ended
    static void hideTrackInfoProgress(Audioplayer_1598603863_64866d6a8a owner) {
        // Dismisses no dialog itself; callers remove the progress dialog just before calling this.
        owner.trackInfoLookup = null;
    }

    // composes the dialog's text from the non-empty fields
    static void updateTrackInfo(Audioplayer_1598603863_64866d6a8a owner) {
        // Example: artist "A", empty album, null genre, empty comment and location "x.mp3" give
        // the artist label line, a newline, then the location label line.
        StringBuilder text = new StringBuilder();
        appendLine(owner, text, R.string.track_info_artist, owner.trackInfoArtist);
        appendLine(owner, text, R.string.track_info_album, owner.trackInfoAlbum);
        appendLine(owner, text, R.string.track_info_genre, owner.trackInfoGenre);
        appendLine(owner, text, R.string.track_info_comment, owner.trackInfoComment);
        appendLine(owner, text, R.string.track_info_location, owner.trackInfoLocation);
        owner.trackInfoText = text.toString();
    }

    private static void appendLine(Context context, StringBuilder text, int label, String value) {
        // Null and empty values add no line, and a newline goes only between lines, so the text
        // never starts or ends with one. Each label resource is formatted with the value as its
        // argument.
        if (value != null && value.length() > 0) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(context.getString(label, value));
        }
    }

    // drops the dialog built for the previous track, so that showDialog builds it anew
    static void resetTrackInfoDialog(Audioplayer_1598603863_64866d6a8a owner) {
        owner.removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO_PROGRESS) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        // Title and text are read once, when the dialog is built; this is why callers remove the
        // old dialog before showing it again.
        if (id == DIALOG_TRACK_INFO && trackInfoReady) {
            return new AlertDialog.Builder(this)
                    .setTitle(trackInfoTitle)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The tag is the AudioItem set when the row was bound, and the adapter's
        // registerForContextMenu makes every row open this menu.
        contextItem = (AudioItem) v.getTag();
        menu.setHeaderTitle(contextItem.title);
        menu.add(0, MENU_TRACK_INFO, 0, R.string.menu_track_info);
        // Cache entries are offered only for URL items; track info is offered for every item.
        if (contextItem.isUrl()) {
            menu.add(0, MENU_DOWNLOAD, 0, R.string.menu_download);
            menu.add(0, MENU_CANCEL_DOWNLOAD, 0, R.string.menu_cancel_download);
            menu.add(0, MENU_DELETE_DOWNLOAD, 0, R.string.menu_delete_download);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item = contextItem;
        if (item == null) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getItemId()) {
            case MENU_TRACK_INFO:
                showTrackInfo(item);
                return true;
            case MENU_DOWNLOAD:
                // Cache actions do nothing while the service is unbound, yet still report the
                // selection as handled.
                if (cacheService != null) {
                    cacheService.fetch(item.location);
                }
                return true;
            case MENU_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(item.location);
                }
                return true;
            case MENU_DELETE_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.delete(item.location);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Binds one plain text row per item. Each row carries its item as a tag for the context menu
     * and as the target of a tap.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        private final List<AudioItem> tracks;

        TrackAdapter(List<AudioItem> tracks) {
            this.tracks = tracks;
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
            registerForContextMenu(view);
            return new TrackHolder(view);
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            // Rebinding replaces both the tag and the click listener, so a recycled row always
            // acts on its current item.
            holder.itemView.setTag(item);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playTrack(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * Holds the text1 view of Android's simple_list_item_1 layout, where the title is written.
     */
    private static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(android.R.id.text1);
        }
    }
}
