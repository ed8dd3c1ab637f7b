/*
 * Drives the launched player activity through AppRunner and checks what the user sees and hears:
 * playlist setup on first and later runs, tapping a track to start AudioService, the error toasts
 * for tracks that cannot play, the track info dialog, grid columns per screen size, and the Glide
 * configuration. Robolectric shadows stand in for media playback and tag reading. setUp maps every
 * asset file descriptor to ASSET, so one set of registered tags and one expected data source fit
 * any track. Tests that need a particular playlist write it with savePlaylist before launch, and
 * the activity loads that file instead of building one.
 */
package com.fennora.lagudjtrukoleng2020offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String ASSET = "tracks/placeholder.wav";

    private AppRunner runner;

    @Before
    public void setUp() {
        runner = new AppRunner();
        // Gives every data source a default MediaInfo, so a shadowed MediaPlayer accepts whatever
        // location the app sets on it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // every asset descriptor is the same data source, so that tags can be given for it
        DataSource.setFileDescriptorTransform((fd, offset) -> ASSET);
    }

    @Test
    public void firstRunExpandsAndSavesThePlaylistNextRunLoadsIt() {
        List<String> titles = Arrays.asList(runner.app.getResources().getStringArray(R.array.track_titles));

        // The first launch builds the playlist from the resource arrays and saves it, so the
        // stored status ends as SAVED.
        assertEquals(titles, AppRunner.titles(runner.launch()));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1598603863_64866d6a8a_PlaylistManager.readStatus(runner.app));

        // The saved file is still there for the second runner, which loads it; the status is then
        // FRESH rather than SAVED.
        runner = new AppRunner();
        assertEquals(titles, AppRunner.titles(runner.launch()));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1598603863_64866d6a8a_PlaylistManager.readStatus(runner.app));
    }

    @Test
    public void tappingATrackPlaysItWithThePlaylistInItsNotification() throws Exception {
        Audioplayer_1598603863_64866d6a8a player = runner.launch();

        item(player, 1).performClick();
        runner.runServices();

        // The running service instance comes from runner.live, and its private player field is
        // read by reflection because the test has no other way to reach it.
        AudioService service = (AudioService) runner.live.get(AudioService.class);
        Field field = AudioService.class.getDeclaredField("player");
        field.setAccessible(true);
        MediaPlayer mediaPlayer = (MediaPlayer) field.get(service);
        assertTrue(mediaPlayer.isPlaying());
        // The expected source is ASSET because setUp maps every asset descriptor to it.
        assertEquals(DataSource.toDataSource(ASSET), shadowOf(mediaPlayer).getDataSource());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Offline Songs", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification title is the playlist name and its text is the title of the tapped
        // track: position 1 gives the second title.
        assertEquals("Placeholder Track 2", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void unplayableTracksShowTheKeptErrorMessage() throws Exception {
        // Replaces the default playlist with one asset that does not exist and one url track, so
        // each error path can be reached.
        savePlaylist(new String[] {"tracks/missing.wav", "http://localhost:9/song.mp3"}, new String[] {"asset", "url"});
        Audioplayer_1598603863_64866d6a8a player = runner.launch();

        item(player, 0).performClick();
        assertEquals("Unable to open track tracks/missing.wav", ShadowToast.getTextOfLatestToast());

        ConnectivityManager connectivity = (ConnectivityManager) runner.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the url track fail on connectivity before anything is
        // started.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        item(player, 1).performClick();
        assertEquals(runner.app.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        // Neither failure may start a service.
        assertNull(shadowOf(runner.app).getNextStartedService());
    }

    @Test
    public void loadCallbackKeepsOnlyMissingFileAndNoConnectionMessages() {
        Audioplayer_1598603863_64866d6a8a player = runner.launch();
        // The callback is built directly against the launched activity, so its filtering can be
        // checked without loading real tracks.
        TrackLoadCallback callback = new TrackLoadCallback(player, null);

        callback.onTrackError("missing", -1);
        // The test expects code -2 to leave the stored message unchanged, while codes -1 and -3
        // overwrite it.
        callback.onTrackError("other", -2);
        assertEquals("missing", player.trackErrorMessage);
        callback.onTrackError("offline", -3);
        assertEquals("offline", player.trackErrorMessage);
    }

    @Test
    public void trackInfoShowsTheFileTags() throws Exception {
        // Tags are registered under ASSET's data source; this only works because every asset
        // descriptor maps to ASSET.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ASSET), MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ASSET), MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ASSET), MediaMetadataRetriever.METADATA_KEY_GENRE, "A Genre");
        Audioplayer_1598603863_64866d6a8a player = runner.launch();

        AlertDialog dialog = trackInfo(player, 0);

        assertEquals("Placeholder Track 1", shadowOf(dialog).getTitle());
        // Each tag gets its own line, with the location last.
        assertEquals("Artist: An Artist\nAlbum: An Album\nGenre: A Genre\nLocation: " + ASSET, shadowOf(dialog).getMessage());
    }

    @Test
    public void trackInfoWithoutTagsShowsTitleAndLocationAndAFailureShowsAToast() throws Exception {
        // savePlaylist titles tracks "Track 0", "Track 1", and no tags are registered here, so
        // only the location line is expected.
        savePlaylist(new String[] {ASSET, "tracks/missing.wav"}, new String[] {"asset", "asset"});
        Audioplayer_1598603863_64866d6a8a player = runner.launch();

        AlertDialog dialog = trackInfo(player, 0);
        assertEquals("Track 0", shadowOf(dialog).getTitle());
        assertEquals("Location: " + ASSET, shadowOf(dialog).getMessage());

        dialog.dismiss();
        View view = item(player, 1);
        view.performLongClick();
        // Menu item id 1 is the same Track info entry that trackInfo selects.
        player.onContextItemSelected(new RoboMenuItem(1));
        // The failure is reported later, so the test waits for a toast instead of checking right
        // away.
        runner.await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(runner.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The progress dialog must be gone after the failure, as in the success path.
        assertNull(shadowOf(player).getDialogById(3));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land")
    public void aTabletInLandscapeGetsMoreColumnsThanAPhone() {
        Audioplayer_1598603863_64866d6a8a player = runner.launch();
        RecyclerView list = (RecyclerView) player.findViewById(R.id.track_list);

        // The landscape tablet qualifiers must give two spans.
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-normal-land")
    public void aPhoneKeepsOneColumn() {
        Audioplayer_1598603863_64866d6a8a player = runner.launch();
        RecyclerView list = (RecyclerView) player.findViewById(R.id.track_list);

        // The landscape phone qualifiers keep a single span.
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void glideAppliesTheConfigurationModule() throws Exception {
        // Glide keeps its decode format in a private field, so reflection is the only way to see
        // whether the app's module was applied.
        Field field = Glide.class.getDeclaredField("decodeFormat");
        field.setAccessible(true);

        assertEquals(DecodeFormat.PREFER_ARGB_8888, field.get(Glide.get(runner.app)));
    }

    /**
     * Each title is reused as the description, and the file goes under the activity's own playlist
     * name so the next launch loads it.
     */
    private void savePlaylist(String[] files, String[] types) throws Exception {
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
        }
        Playlist playlist = new Playlist.PlaylistExpander("test", "Test").addTracks(files, titles, titles, types).build();
        new Playlist.PlaylistLoader(playlist).save(runner.app, Audioplayer_1598603863_64866d6a8a.PLAYLIST_FILENAME);
    }

    private static View item(Audioplayer_1598603863_64866d6a8a player, int position) {
        // AppRunner.titles is called first and its result is dropped; getChildAt then counts
        // attached children, which matches adapter positions only while the list is not scrolled.
        AppRunner.titles(player);
        return ((RecyclerView) player.findViewById(R.id.track_list)).getChildAt(position);
    }

    // long-press, Track info: the progress dialog shows until the track info dialog replaces it
    private AlertDialog trackInfo(Audioplayer_1598603863_64866d6a8a player, int position) throws Exception {
        item(player, position).performLongClick();
        player.onContextItemSelected(new RoboMenuItem(1));
        // The progress dialog must show first.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // ProgressDialog is itself an AlertDialog, so the second check is needed to wait for the
        // info dialog rather than the progress one.
        runner.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(player).getDialogById(3));
        return (AlertDialog) dialog;
    }
}
