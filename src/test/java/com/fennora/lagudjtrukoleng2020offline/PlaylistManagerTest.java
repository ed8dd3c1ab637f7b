/*
 * Exercises the playlist manager services through their intent protocol. Each job is an intent
 * whose action is a class prefix plus "action.LOAD", "SAVE", "EXPAND" or "CANCEL", with extras
 * under a separate EXTRA prefix. Each result comes back as a local broadcast named prefix plus
 * "broadcast." plus a name, carrying a STATUS, filename or playlist id extra. The manager also
 * stores its status in shared preferences and keeps the current playlist in a static that tests
 * set and clear between steps. run and broadcasts catch the broadcasts a job sends, and only and
 * assertNotLoaded check that exactly the expected one arrived. The last test repeats expand, save
 * and load for every manager class through Manager's function references.
 */
package com.fennora.lagudjtrukoleng2020offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys share this single prefix for every manager class, unlike action and broadcast
     * names, which carry the class's own prefix.
     */
    private static final String EXTRA = "com.fennora.lagudjtrukoleng2020offline.PlaylistManager.extra.";
    private static final String FILENAME = EXTRA + "FILENAME";
    private static final String STATUS = EXTRA + "STATUS";
    private static final String PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
    private static final String MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
    /**
     * Prefix of the action and broadcast names for the manager most tests use.
     */
    private static final String PREFIX =
            "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1598603863_64866d6a8a.PlaylistManager.";
    /**
     * The preferences file for this manager is PREFIX without its trailing dot;
     * statusHelpersReportStoredStatus writes its "STATUS" key directly.
     */
    private static final String PREFS_NAME =
            "com.fennora.lagudjtrukoleng2020offline.Audioplayer_1598603863_64866d6a8a.PlaylistManager";
    /**
     * The only broadcast names the test receiver listens for, so any other broadcast would go
     * unseen.
     */
    private static final String[] BROADCASTS =
            {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};
    private static final String FILE = "playlist.json";

    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh runner.
     */
    private final AppRunner runner = new AppRunner();

    @Test
    public void loadReportsFreshStaleMissingAndBadName() throws Exception {
        save(expandedFromArrays(), FILE);

        // only also fails if any other broadcast arrived alongside PLAYLIST_LOADED.
        Intent loaded = only(run(newLoadIntent(FILE)), "PLAYLIST_LOADED");
        assertEquals(FILE, loaded.getStringExtra(FILENAME));
        assertEquals("mix", loaded.getStringExtra(PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, readStatus());
        assertTracksMatchArrays(Audioplayer_1598603863_64866d6a8a_PlaylistManager.getCurrentPlaylist());
        // Cleared so the not-loaded checks below can require a null current playlist.
        Audioplayer_1598603863_64866d6a8a_PlaylistManager.setCurrentPlaylist(null);

        assertNotLoaded(run(newLoadIntent("missing.json")), "NOT_FOUND");

        // The file is at least 5 ms old at this point, which is more than the 1 ms maximum age, so
        // the load must report STALE.
        Thread.sleep(5);
        assertNotLoaded(run(newLoadIntent(FILE).putExtra(MAX_AGE_MILLISECS, 1L)), "STALE");

        // An empty name is reported as an ERROR broadcast, not PLAYLIST_NOT_LOADED like the
        // missing and stale cases.
        assertEquals("ERROR_LOADING", only(run(newLoadIntent("")), "ERROR").getStringExtra(STATUS));
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus());
    }

    @Test
    public void expandBuildsTracksFromArraysAndSavesThem() {
        // With no current playlist there is nothing to expand into, so expanding fails with
        // ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", only(run(expandIntent(PREFIX)), "ERROR").getStringExtra(STATUS));

        // Expansion fills the current playlist with tracks, so a source with metadata is set
        // first.
        Audioplayer_1598603863_64866d6a8a_PlaylistManager.setCurrentPlaylist(source());

        List<Intent> got = run(expandIntent(PREFIX).putExtra(SAVE_AFTER_EXPANDING, true).putExtra(FILENAME, FILE));
        // Saving after expanding sends a second broadcast, and the order is asserted.
        assertEquals(Arrays.asList(PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED"),
                actions(got));
        assertEquals("mix", got.get(0).getStringExtra(PLAYLIST_ID));
        assertEquals(PlaylistStatus.SAVED, readStatus());
        Playlist expanded = Audioplayer_1598603863_64866d6a8a_PlaylistManager.getCurrentPlaylist();
        // Expansion must keep the source's metadata while adding tracks from the arrays.
        assertEquals(fields(source()), fields(expanded));
        assertTracksMatchArrays(expanded);

        // Clearing the static makes the following load read the file just saved, which checks the
        // round trip.
        Audioplayer_1598603863_64866d6a8a_PlaylistManager.setCurrentPlaylist(null);
        only(run(newLoadIntent(FILE)), "PLAYLIST_LOADED");
        Playlist loaded = Audioplayer_1598603863_64866d6a8a_PlaylistManager.getCurrentPlaylist();
        assertEquals(fields(source()), fields(loaded));
        assertTracksMatchArrays(loaded);
    }

    @Test
    public void saveWritesCurrentPlaylistOrReportsNone() {
        // Saving with no current playlist reports ERROR_SAVING and must not create the file.
        Intent error = only(run(saveIntent(FILE)), "ERROR");
        assertEquals("ERROR_SAVING", error.getStringExtra(STATUS));
        assertFalse(new File(runner.app.getFilesDir(), FILE).exists());

        // A playlist with no tracks still saves.
        Audioplayer_1598603863_64866d6a8a_PlaylistManager.setCurrentPlaylist(new Playlist("mix", "Mix"));
        assertEquals(FILE, only(run(saveIntent(FILE)), "PLAYLIST_SAVED").getStringExtra(FILENAME));
        assertEquals(PlaylistStatus.SAVED, readStatus());
        assertTrue(new File(runner.app.getFilesDir(), FILE).exists());
    }

    @Test
    public void cancelEndsQueuedLoadAndExpansion() {
        save(expandedFromArrays(), FILE);

        Audioplayer_1598603863_64866d6a8a_PlaylistManager loader = cancelledManager();
        // The intent is handled by the cancelled instance itself instead of going through run,
        // since the cancel only applies to that instance.
        Intent error = only(broadcasts(PREFIX, () -> loader.onHandleIntent(newLoadIntent(FILE))), "ERROR");
        assertEquals("CANCELLED_LOADING", error.getStringExtra(STATUS));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus());
        // A cancelled load leaves no current playlist.
        assertNull(Audioplayer_1598603863_64866d6a8a_PlaylistManager.getCurrentPlaylist());
        loader.onDestroy();

        Playlist source = new Playlist("mix", "Mix");
        Audioplayer_1598603863_64866d6a8a_PlaylistManager.setCurrentPlaylist(source);
        Audioplayer_1598603863_64866d6a8a_PlaylistManager expander = cancelledManager();
        error = only(broadcasts(PREFIX, () -> expander.onHandleIntent(expandIntent(PREFIX))), "ERROR");
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(STATUS));
        // A cancelled expansion still reports the playlist id.
        assertEquals("mix", error.getStringExtra(PLAYLIST_ID));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus());
        // A cancelled expansion leaves the current playlist as the same object it was.
        assertEquals(source, Audioplayer_1598603863_64866d6a8a_PlaylistManager.getCurrentPlaylist());
        // Each manager built by cancelledManager is destroyed when the test is done with it.
        expander.onDestroy();
    }

    @Test
    public void statusHelpersReportStoredStatus() {
        // Nothing is stored yet, so the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus());
        for (PlaylistStatus status : PlaylistStatus.values()) {
            // commit writes synchronously, so readStatus sees the value right away.
            runner.app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString("STATUS", status.name()).commit();
            assertEquals(status, readStatus());
            // The expected answers: isExpanding is true only for EXPANDING, isLoadingOrExpanding
            // for LOADING or EXPANDING, and isSavingOrExpanding for SAVING or EXPANDING.
            boolean expanding = status == PlaylistStatus.EXPANDING;
            assertEquals(expanding, Audioplayer_1598603863_64866d6a8a_PlaylistManager.isExpanding(runner.app));
            assertEquals(expanding || status == PlaylistStatus.LOADING,
                    Audioplayer_1598603863_64866d6a8a_PlaylistManager.isLoadingOrExpanding(runner.app));
            assertEquals(expanding || status == PlaylistStatus.SAVING,
                    Audioplayer_1598603863_64866d6a8a_PlaylistManager.isSavingOrExpanding(runner.app));
        }
    }

    @Test
    public void cutShortOrUnreadableFileIsNotLoaded() throws Exception {
        save(expandedFromArrays(), FILE);
        File file = new File(runner.app.getFilesDir(), FILE);
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // Dropping the last line leaves the saved file cut short.
        Files.write(file.toPath(), lines.subList(0, lines.size() - 1), StandardCharsets.UTF_8);

        // A cut-short file is reported as PLAYLIST_NOT_LOADED with ERROR_LOADING, not as an ERROR
        // broadcast.
        assertNotLoaded(run(newLoadIntent(FILE)), "ERROR_LOADING");

        Files.write(file.toPath(), Arrays.asList("not a playlist"), StandardCharsets.UTF_8);
        assertNotLoaded(run(newLoadIntent(FILE)), "ERROR_LOADING");
    }

    @Test
    public void everyManagerExpandsSavesAndLoadsTheArrays() {
        // Each manager class has its own static accessors and load intent factory, and this one
        // uses setLoadedPlaylist and getLoadedPlaylist under other names, so each is wired in
        // through references.
        Manager[] managers = {
            new Manager("com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794202_8ff4a3dc41.PlaylistManager.",
                    Audioplayer_1593794202_8ff4a3dc41_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1593794202_8ff4a3dc41_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1593794202_8ff4a3dc41_PlaylistManager::createLoadIntent),
            new Manager("com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794207_ed0c6a8256.PlaylistManager.",
                    Audioplayer_1593794207_ed0c6a8256_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1593794207_ed0c6a8256_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1593794207_ed0c6a8256_PlaylistManager::createLoadIntent),
            new Manager("com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794208_2a80f3355b.PlaylistManager.",
                    Audioplayer_1593794208_2a80f3355b_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1593794208_2a80f3355b_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1593794208_2a80f3355b_PlaylistManager::createLoadIntent),
            new Manager("com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794208_3045cc5725.PlaylistManager.",
                    Audioplayer_1593794208_3045cc5725_PlaylistManager::setLoadedPlaylist,
                    Audioplayer_1593794208_3045cc5725_PlaylistManager::getLoadedPlaylist,
                    Audioplayer_1593794208_3045cc5725_PlaylistManager::createLoadIntent),
            new Manager("com.fennora.lagudjtrukoleng2020offline.Audioplayer_1593794208_ff211e4f1d.PlaylistManager.",
                    Audioplayer_1593794208_ff211e4f1d_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1593794208_ff211e4f1d_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1593794208_ff211e4f1d_PlaylistManager::createLoadIntent),
            new Manager(PREFIX,
                    Audioplayer_1598603863_64866d6a8a_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1598603863_64866d6a8a_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1598603863_64866d6a8a_PlaylistManager::newLoadIntent),
            new Manager("com.fennora.lagudjtrukoleng2020offline.Audioplayer_1606747105_c9390a28dd.PlaylistManager.",
                    Audioplayer_1606747105_c9390a28dd_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1606747105_c9390a28dd_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1606747105_c9390a28dd_PlaylistManager::createLoadIntent),
        };
        for (Manager manager : managers) {
            // Using the prefix in the file name keeps each manager's file apart.
            String file = manager.prefix + "json";
            Intent load = manager.loadIntent.apply(runner.app, file);
            // The load intent's action shows which prefix the class expects, and its component
            // names the class.
            assertEquals(manager.prefix + "action.LOAD", load.getAction());
            manager.setCurrent.accept(source());

            // expandIntent targets the default manager class; the component from the load intent
            // sends the job to the manager under test.
            Intent expand = expandIntent(manager.prefix).setComponent(load.getComponent())
                    .putExtra(SAVE_AFTER_EXPANDING, true).putExtra(FILENAME, file);
            // The prefix is the assertion message, so a failure names the manager.
            assertEquals(manager.prefix, Arrays.asList(manager.prefix + "broadcast.PLAYLIST_EXPANDED",
                    manager.prefix + "broadcast.PLAYLIST_SAVED"), actions(run(expand)));
            // After expansion, AudioService's static playlist must be the very same object as the
            // manager's current one.
            assertSame(manager.prefix, manager.current.get(), playing());
            // Cleared so the load must read the file that the expansion saved.
            manager.setCurrent.accept(null);

            assertEquals(manager.prefix, Arrays.asList(manager.prefix + "broadcast.PLAYLIST_LOADED"),
                    actions(run(load)));
            Playlist loaded = manager.current.get();
            assertEquals(manager.prefix, fields(source()), fields(loaded));
            assertTracksMatchArrays(loaded);
            // Cleared so no playlist carries over to later tests.
            manager.setCurrent.accept(null);
        }
    }

    /**
     * Groups one manager class's action prefix, its current playlist setter and getter, and its
     * load intent factory.
     */
    private static final class Manager {
        final String prefix;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;
        final BiFunction<Context, String, Intent> loadIntent;

        Manager(String prefix, Consumer<Playlist> setCurrent, Supplier<Playlist> current,
                BiFunction<Context, String, Intent> loadIntent) {
            this.prefix = prefix;
            this.setCurrent = setCurrent;
            this.current = current;
            this.loadIntent = loadIntent;
        }
    }

    private Intent newLoadIntent(String file) {
        return Audioplayer_1598603863_64866d6a8a_PlaylistManager.newLoadIntent(runner.app, file);
    }

    private Intent saveIntent(String file) {
        // Built by hand with the action and filename extra, since the manager offers newLoadIntent
        // only for loading.
        return new Intent(PREFIX + "action.SAVE", null, runner.app, Audioplayer_1598603863_64866d6a8a_PlaylistManager.class)
                .putExtra(FILENAME, file);
    }

    /**
     * Passes the resource ids of the four track arrays; the component always names the default
     * manager, and callers may replace it.
     */
    private Intent expandIntent(String prefix) {
        return new Intent(prefix + "action.EXPAND", null, runner.app, Audioplayer_1598603863_64866d6a8a_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    /**
     * Sets every metadata field, so the tests can check that expansion and save/load keep them
     * all.
     */
    private static Playlist source() {
        Playlist source = new Playlist("mix", "Mix");
        source.description = "All tracks";
        source.creator = "Fennora";
        source.category = "Pop";
        source.artwork = "cover.png";
        return source;
    }

    /**
     * Compares metadata only; assertTracksMatchArrays checks the tracks.
     */
    private static List<String> fields(Playlist playlist) {
        return Arrays.asList(playlist.id, playlist.name, playlist.description, playlist.creator,
                playlist.category, playlist.artwork);
    }

    private Audioplayer_1598603863_64866d6a8a_PlaylistManager cancelledManager() {
        Audioplayer_1598603863_64866d6a8a_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1598603863_64866d6a8a_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, runner.app,
                Audioplayer_1598603863_64866d6a8a_PlaylistManager.class), 0, 1);
        return manager;
    }

    /**
     * Builds the same expanded playlist in the test, without the service, for tests that need a
     * saved file.
     */
    private Playlist expandedFromArrays() {
        Resources res = runner.app.getResources();
        return new Playlist.PlaylistExpander("mix", "Mix").addTracks(res.getStringArray(R.array.track_files),
                res.getStringArray(R.array.track_titles), res.getStringArray(R.array.track_descriptions),
                res.getStringArray(R.array.track_types)).build();
    }

    /**
     * Saves through the SAVE job, requires exactly PLAYLIST_SAVED, and then clears the static so
     * later loads start empty.
     */
    private void save(Playlist playlist, String file) {
        Audioplayer_1598603863_64866d6a8a_PlaylistManager.setCurrentPlaylist(playlist);
        only(run(saveIntent(file)), "PLAYLIST_SAVED");
        Audioplayer_1598603863_64866d6a8a_PlaylistManager.setCurrentPlaylist(null);
    }

    // the playlist that AudioService keeps for its notification
    private static Playlist playing() {
        try {
            Field field = AudioService.class.getDeclaredField("currentPlaylist");
            field.setAccessible(true);
            // The field is static, so no instance is passed.
            return (Playlist) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private PlaylistStatus readStatus() {
        return Audioplayer_1598603863_64866d6a8a_PlaylistManager.readStatus(runner.app);
    }

    /**
     * The prefix is everything before "action.", so PREFIX + "action.LOAD" gives PREFIX; an action
     * without "action." would make substring throw.
     */
    private List<Intent> run(Intent job) {
        String prefix = job.getAction().substring(0, job.getAction().indexOf("action."));
        return broadcasts(prefix, () -> runner.start(job));
    }

    /**
     * The receiver is registered before the work and removed after runner.idle, so broadcasts sent
     * while the job finishes are still caught.
     */
    private List<Intent> broadcasts(String prefix, Runnable work) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : BROADCASTS) {
            filter.addAction(prefix + "broadcast." + name);
        }
        List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(runner.app);
        broadcasts.registerReceiver(receiver, filter);
        work.run();
        runner.idle();
        broadcasts.unregisterReceiver(receiver);
        return received;
    }

    private static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private static Intent only(List<Intent> received, String broadcast) {
        // Requires exactly one broadcast, named under PREFIX.
        assertEquals(Arrays.asList(PREFIX + "broadcast." + broadcast), actions(received));
        return received.get(0);
    }

    /**
     * A not-loaded result must match in the broadcast, in the stored status, and in a null current
     * playlist.
     */
    private void assertNotLoaded(List<Intent> received, String status) {
        Intent notLoaded = only(received, "PLAYLIST_NOT_LOADED");
        assertEquals(status, notLoaded.getStringExtra(STATUS));
        assertEquals(PlaylistStatus.valueOf(status), readStatus());
        assertNull(Audioplayer_1598603863_64866d6a8a_PlaylistManager.getCurrentPlaylist());
    }

    /**
     * Turns each track and each array row into a "location|title|description|type" string, so
     * order, count and all four fields are compared at once; for example, file "a" with title "A"
     * gives "a|A|…|…".
     */
    private void assertTracksMatchArrays(Playlist playlist) {
        Resources res = runner.app.getResources();
        List<String> expected = new ArrayList<>();
        List<String> actual = new ArrayList<>();
        String[] files = res.getStringArray(R.array.track_files);
        for (int i = 0; i < files.length; i++) {
            expected.add(files[i] + "|" + res.getStringArray(R.array.track_titles)[i] + "|"
                    + res.getStringArray(R.array.track_descriptions)[i] + "|" + res.getStringArray(R.array.track_types)[i]);
        }
        for (AudioItem item : playlist.tracks) {
            actual.add(item.location + "|" + item.title + "|" + item.description + "|" + item.type);
        }
        assertEquals(expected, actual);
    }
}
