/*
 * Robolectric tests of track caching, from the player's long-press menu down to the cache map.
 * Each test gets a fresh AppRunner, a local HTTP server on a free loopback port whose handlers
 * count requests, and a receiver that records every cache and downloader broadcast in order. The
 * tests drive services through the runner, then check item statuses, files on disk, recorded
 * broadcasts, foreground notifications and started intents. The last tests use AudioCacheMap and
 * FileDownloader.ProgressListener directly, without the server.
 */
package com.fennora.lagudjtrukoleng2020offline;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Runs under Robolectric so the Android classes used here work on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * The player's cache file name, used as the current cache in the save, load and merge tests.
     */
    private static final String CACHE = Audioplayer_1598603863_64866d6a8a.CACHE_FILENAME;
    private static final int MIB = 1024 * 1024;

    /**
     * The action prefix for the cache service; intents add a name such as DOWNLOAD, SAVE_CACHE or
     * LOAD_CACHE to it.
     */
    private static final String CACHE_ACTION = "com.fennora.lagudjtrukoleng2020offline.AudioCache.action.";
    /**
     * The prefix for the broadcasts FileDownloader sends; the four actions below add its event
     * names to it.
     */
    private static final String DOWNLOADER = "com.fennora.lagudjtrukoleng2020offline.FileDownloader.broadcast.";
    private static final String PROGRESS = DOWNLOADER + "PROGRESS";
    private static final String DOWNLOADED = DOWNLOADER + "DOWNLOADED";
    private static final String CANCELLED = DOWNLOADER + "CANCELLED";
    private static final String ERROR = DOWNLOADER + "ERROR";

    private AppRunner runner;
    private HttpServer server;
    private ExecutorService serverThreads;
    /**
     * Every handler increments this, so tests can prove that a cached track is not fetched again
     * or that a refused fetch makes no request.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds the slow handler in the cancel test. tearDown also counts it down, so a handler still
     * waiting returns at once.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Filled in delivery order; received filters it by action and last takes the newest.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        // The runner is created first, because its constructor replaces the broadcast manager that
        // the recorder is registered with below.
        runner = new AppRunner();
        // The other cache file names the tests use are cleared the same way AppRunner clears the
        // player's.
        AudioCacheService.registerCacheMap("next.json", null);
        AudioCacheService.registerCacheMap("old.json", null);
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 takes the
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // A cached pool serves each request on its own thread, so the blocked handler in the
        // cancel test does not stall other requests.
        serverThreads = Executors.newCachedThreadPool();
        server.setExecutor(serverThreads);
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList(AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED,
                AudioCacheService.BROADCAST_ERROR, PROGRESS, DOWNLOADED, CANCELLED, ERROR)) {
            filter.addAction(action);
        }
        // A broadcast matches only if each of its categories is in the filter, so adding DEFAULT
        // also lets through broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(runner.app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // The latch is released before the server stops, so a handler still waiting on it finishes
        // instead of holding its thread.
        release.countDown();
        server.stop(0);
        serverThreads.shutdownNow();
        LocalBroadcastManager.getInstance(runner.app).unregisterReceiver(recorder);
        // Services still live are destroyed; the loop iterates a copy, so it does not depend on
        // the map.
        for (Service service : new ArrayList<>(runner.live.values())) {
            service.onDestroy();
        }
    }

    @Test
    public void downloadFromTheMenuCachesTheTrackWhichThenPlaysFromItsFile() throws Exception {
        // 300 KiB is well under the 2 MiB smallest chunk, so the last progress broadcast is
        // expected to show the whole size.
        byte[] song = bytes(300 * 1024);
        String url = serve("/song.mp3", "audio/mpeg", song);
        Audioplayer_1598603863_64866d6a8a player = launchWith(url);
        AudioCacheService cache = runner.cacheService();

        chooseFromMenu(player, R.string.menu_download);
        // This is checked before runServices, so the foreground notification must come from the
        // menu choice itself, before any download runs.
        Notification shown = shadowOf(cache).getLastForegroundNotification();
        assertEquals(runner.app.getString(R.string.status_downloading), shown.extras.getString(Notification.EXTRA_TITLE));
        runner.runServices();

        Intent progress = last(PROGRESS);
        assertEquals(song.length, progress.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(song.length, progress.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0));
        assertTrue(cache.isCached(url));
        String path = cache.getPath(url);
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, last(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(shadowOf(cache).isForegroundStopped());

        trackView(player).performClick();
        // launch already drained the started-service queue, so the first intent after the click is
        // the play request.
        Intent play = shadowOf(runner.app).getNextStartedService();
        assertEquals(path, play.getStringExtra(AudioService.EXTRA_LOCATION));

        // The same menu choice again must be answered from the cache: an ALREADY_IN_CACHE
        // broadcast, no second request, and foreground stopped again.
        chooseFromMenu(player, R.string.menu_download);
        runner.runServices();
        assertEquals(url, last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(1, requests.get());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /**
     * Refusals at both ends: first before any request is made, then after the server answers with
     * the wrong kind of body.
     */
    @Test
    public void downloadIsRefusedWithoutConnectionAndForAnHtmlPage() throws Exception {
        // The page is served with a charset parameter, so the refusal expected below must hold
        // with parameters attached to the type.
        String url = serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes(UTF_8));
        AudioCacheService cache = runner.cacheService();

        // With no connection, fetch returns false and nothing happens: no service, no
        // notification, no request.
        setConnected(false);
        assertFalse(cache.fetch(url));
        assertNull(shadowOf(runner.app).getNextStartedService());
        assertNull(shadowOf(cache).getLastForegroundNotification());
        assertEquals(0, requests.get());

        setConnected(true);
        // Connected, the fetch is accepted and the request is made, but the HTML body must end in
        // ERROR with no file left behind.
        assertTrue(cache.fetch(url));
        runner.runServices();
        assertEquals(CacheItem.Status.ERROR, cache.getItem(url).status);
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getPath(url)).exists());
        assertEquals(1, received(AudioCacheService.BROADCAST_ERROR).size());
        assertTrue(received(AudioCacheService.BROADCAST_DOWNLOADED).isEmpty());
    }

    /**
     * Starts the cache service directly with the download action and an autoplay PendingIntent,
     * and expects that intent to be sent only after the runner has run the download.
     */
    @Test
    public void downloadWithAutoplaySendsTheAutoplayIntentOnceTheFileIsIn() throws Exception {
        String url = serve("/tune.mp3", "audio/mpeg", bytes(4096));
        AudioCacheService cache = runner.cacheService();
        Intent player = new Intent(runner.app, Audioplayer_1598603863_64866d6a8a.class).putExtra("track", url);
        PendingIntent autoplay = PendingIntent.getActivity(runner.app, 0, player, PendingIntent.FLAG_IMMUTABLE);

        runner.start(new Intent(CACHE_ACTION + "DOWNLOAD", null, runner.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));
        // Nothing may start before the services run, so the autoplay cannot fire ahead of the
        // file.
        assertNull(shadowOf(runner.app).getNextStartedActivity());
        runner.runServices();

        assertTrue(cache.isCached(url));
        Intent started = shadowOf(runner.app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(url, started.getStringExtra("track"));
    }

    /**
     * Keeps a download half done so that a cancel lands mid-transfer. FileDownloader runs on its
     * own thread because runner.start would wait for the whole download.
     */
    @Test
    public void cancelStopsADownloadInProgress() throws Exception {
        final CountDownLatch halfSent = new CountDownLatch(1);
        final byte[] body = bytes(3 * MIB);
        server.createContext("/long.mp3", exchange -> {
            requests.incrementAndGet();
            try (OutputStream out = exchange.getResponseBody()) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The full 3 MiB is announced as the length, but only the first MiB is sent until
                // release is counted down or ten seconds pass.
                exchange.sendResponseHeaders(200, body.length);
                out.write(body, 0, MIB);
                out.flush();
                halfSent.countDown();
                release.await(10, SECONDS);
                out.write(body, MIB, body.length - MIB);
            } catch (IOException | InterruptedException e) {
                // the client has gone
            }
        });
        String url = url("/long.mp3");
        AudioCacheService cache = runner.cacheService();

        cache.fetch(url);
        // The intent is taken off the started-service queue, so runServices does not also run this
        // download.
        final Intent request = shadowOf(runner.app).getNextStartedService();
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // With this instance in live, it is the one that receives the cancel intent that
        // cancelDownload starts.
        runner.live.put(FileDownloader.class, downloader);
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                downloader.onHandleIntent(request);
            } catch (Throwable e) {
                failure.set(e);
            }
        });
        worker.start();
        // Once the first MiB is out, the worker is inside the transfer; the status poll then waits
        // until the cache has seen it as DOWNLOADING.
        assertTrue(halfSent.await(10, SECONDS));
        runner.await(() -> cache.getItem(url).status == CacheItem.Status.DOWNLOADING);

        // Cancel first, then release the server, so the worker's read can end and the thread can
        // finish within the join.
        cache.cancelDownload(url);
        runner.runServices();
        release.countDown();
        worker.join(10000);
        assertFalse(worker.isAlive());
        assertNull(failure.get());
        // Delivers anything the worker posted to the main looper before the assertions run.
        runner.idle();

        // A cancel must leave no file and no cached flag, send a CANCELLED broadcast, and send
        // neither DOWNLOADED nor ERROR.
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url).status);
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getPath(url)).exists());
        assertFalse(received(CANCELLED).isEmpty());
        assertTrue(received(DOWNLOADED).isEmpty());
        assertTrue(received(ERROR).isEmpty());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteFromTheMenuRemovesTheCachedFile() throws Exception {
        String url = serve("/song.mp3", "audio/mpeg", bytes(2048));
        Audioplayer_1598603863_64866d6a8a player = launchWith(url);
        AudioCacheService cache = runner.cacheService();
        cache.fetch(url);
        runner.runServices();
        String path = cache.getPath(url);
        assertTrue(new File(path).exists());

        // The deletion finishes after the menu click returns, so the test polls for the DELETED
        // broadcast.
        chooseFromMenu(player, R.string.menu_delete_download);
        runner.await(() -> !received(AudioCacheService.BROADCAST_DELETED).isEmpty());

        assertEquals(path, last(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
    }

    /**
     * A round trip through the cache file: the first service writes it, a second service reads it,
     * and LOAD_CACHE restores it over a changed item.
     */
    @Test
    public void cacheFileIsSavedAndLoadedBackWithTheSameItems() throws Exception {
        String url = serve("/song.mp3", "audio/mpeg", bytes(2048));
        String other = url("/other.mp3");
        AudioCacheService first = runner.cacheService();
        first.setCurrentCache(CACHE);
        first.fetch(url);
        runner.runServices();
        // The file already lists the track after the download, before any explicit save.
        assertTrue(readCacheFile(CACHE).isCached(url));

        // An item that only has an ERROR status, with no download behind it, must also survive the
        // save.
        first.setStatus(other, CacheItem.Status.ERROR);
        runner.app.startService(new Intent(CACHE_ACTION + "SAVE_CACHE", null, runner.app, AudioCacheService.class));
        runner.runServices();
        assertEquals(CacheItem.Status.ERROR, readCacheFile(CACHE).getStatus(other));
        assertEquals(CACHE, last(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        String path = first.getPath(url);

        // The first service is destroyed and dropped from live, so cacheService builds a new one.
        runner.live.remove(AudioCacheService.class).onDestroy();
        runner.runServices();
        // Cleared the way AppRunner clears it, so the second service has only the file to go on.
        AudioCacheService.registerCacheMap(CACHE, null);
        AudioCacheService second = runner.cacheService();
        second.setCurrentCache(CACHE);
        runner.runServices();
        assertTrue(second.isCached(url));
        assertEquals(path, second.getPath(url));
        assertEquals(CacheItem.Status.ERROR, second.getItem(other).status);

        // This changes memory only; LOAD_CACHE must bring the cached flag back from the file.
        second.setCached(url, false);
        runner.app.startService(new Intent(CACHE_ACTION + "LOAD_CACHE", null, runner.app, AudioCacheService.class));
        runner.runServices();
        assertTrue(second.isCached(url));
    }

    @Test
    public void mergeFromTakesInAnotherCacheFileAndDeletesIt() throws Exception {
        String url = url("/old.mp3");
        // A small map, written as old.json, with one cached and downloaded item under its own file
        // name.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFileName(url, "old.mp3");
        old.setCached(url, true);
        old.setStatus(url, CacheItem.Status.DOWNLOADED);
        writeCacheFile("old.json", old);
        AudioCacheService cache = runner.cacheService();
        cache.setCurrentCache(CACHE);
        runner.runServices();

        cache.mergeFrom("old.json");
        runner.runServices();
        File oldFile = runner.app.getFileStreamPath("old.json");
        // The merged file is deleted in the background, so the test polls for it to disappear.
        runner.await(() -> !oldFile.exists());
        assertTrue(cache.isCached(url));
        assertEquals("old.mp3", cache.getFileName(url));
        assertEquals("old.json", last(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        // A missing file is still handed to AudioCacheLoader once; after that, repeating a missing
        // name or one already merged starts no service.
        cache.mergeFrom("missing.json");
        assertEquals(AudioCacheLoader.class.getName(),
                shadowOf(runner.app).peekNextStartedService().getComponent().getClassName());
        runner.runServices();
        cache.mergeFrom("missing.json");
        cache.mergeFrom("old.json");
        assertNull(shadowOf(runner.app).getNextStartedService());
    }

    /**
     * Switching the current cache while a download is queued must not lose the download: it is
     * written into the file of the cache it began in.
     */
    @Test
    public void downloadEndingAfterTheCacheChangedIsWrittenIntoItsOwnCacheFile() throws Exception {
        String url = serve("/song.mp3", "audio/mpeg", bytes(2048));
        AudioCacheService cache = runner.cacheService();
        cache.setCurrentCache(CACHE);
        runner.runServices();

        cache.fetch(url);
        // Changed before runServices, so the download runs with next.json already current.
        cache.setCurrentCache("next.json");
        runner.runServices();

        AudioCacheMap saved = readCacheFile(CACHE);
        assertTrue(saved.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(url));
        assertTrue(new File(saved.getPath(url)).exists());
        // The new current cache does not list the track, yet the DOWNLOADED broadcast is still
        // sent and foreground is stopped.
        assertFalse(cache.isCached(url));
        assertEquals(url, last(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void fileDownloaderReportsProgressPerChunkAndRefusesMissingParameters() throws Exception {
        byte[] body = bytes(3 * MIB);
        String url = serve("/big.mp3", "audio/mpeg", body);
        File to = new File(runner.app.getFilesDir(), "big.mp3");

        runner.app.startService(new Intent(runner.app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(AudioCacheService.EXTRA_TO_PATH, to.getPath()));
        runner.runServices();
        List<Intent> progress = received(PROGRESS);
        // For 3 MiB the chunk is 2 MiB, because 5% is smaller. That gives one report once at least
        // 2 MiB are in, then the last report at 3 MiB, as the bounds on the first chunk below
        // allow.
        assertEquals(2, progress.size());
        long firstChunk = progress.get(0).getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0);
        assertTrue(firstChunk >= 2 * MIB && firstChunk < 3 * MIB);
        assertEquals(body.length, progress.get(1).getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(body.length, progress.get(1).getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0));
        assertEquals(to.getAbsolutePath(), last(DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertArrayEquals(body, Files.readAllBytes(to.toPath()));

        // Without EXTRA_TO_PATH, the downloader answers with the invalid-parameters error and
        // downloads nothing.
        runner.app.startService(new Intent(runner.app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        runner.runServices();
        assertEquals(runner.app.getString(R.string.error_invalid_parameters),
                last(ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertEquals(1, received(DOWNLOADED).size());

        // a cancel with no extras cancels whatever runs
        runner.app.startService(new Intent("com.fennora.lagudjtrukoleng2020offline.FileDownloader.action.CANCEL",
                null, runner.app, FileDownloader.class));
        runner.runServices();
        assertEquals(1, received(CANCELLED).size());
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // The map holds 2 items; the callback records the key, path and result of each file
        // deletion.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + path + " " + ok));
        File dir = new File(map.getCacheDirectory());
        assertTrue(dir.mkdirs() || dir.isDirectory());
        for (String name : Arrays.asList("a", "b")) {
            map.setFileName("http://h/" + name, name + ".mp3");
            map.setCached("http://h/" + name, true);
            new FileOutputStream(new File(dir, name + ".mp3")).close();
        }

        // Reading a makes b the least recently used, so adding c as a third item must evict b and
        // delete b.mp3.
        map.getItem("http://h/a");
        map.setStatus("http://h/c", CacheItem.Status.QUEUED);

        String path = new File(dir, "b.mp3").getAbsolutePath();
        assertEquals(Arrays.asList("http://h/b " + path + " true"), deleted);
        assertFalse(new File(path).exists());
        assertFalse(map.contains("http://h/b"));
        assertTrue(map.isCached("http://h/a"));
    }

    @Test
    public void mergeKeepsTheCachedItem() {
        AudioCacheMap mine = new AudioCacheMap(10, null);
        mine.setFileName("kept", "kept.mp3");
        mine.setCached("kept", true);
        mine.setFileName("replaced", "mine.mp3");
        AudioCacheMap theirs = new AudioCacheMap(10, null);
        theirs.setFileName("kept", "theirs.mp3");
        theirs.setFileName("replaced", "theirs.mp3");
        theirs.setCached("replaced", true);
        theirs.setCached("added", true);

        // A key cached on one side keeps that side's file name: kept stays with mine, replaced
        // takes theirs, and added comes in new.
        mine.merge(theirs);

        assertEquals("kept.mp3", mine.getFileName("kept"));
        assertEquals("theirs.mp3", mine.getFileName("replaced"));
        assertTrue(mine.isCached("replaced"));
        assertTrue(mine.isCached("added"));
    }

    @Test
    public void chunkIsFivePercentOfTheTotalButAtLeastTwoMiB() {
        FileDownloader.ProgressListener listener = new FileDownloader().new ProgressListener("u", new Intent());
        // 5% of 100 MiB is 5 MiB; 5% of 10 MiB is 0.5 MiB, which is raised to the 2 MiB minimum.
        listener.setTotalBytes(100L * MIB);
        assertEquals(5 * MIB, listener.getChunkSize());
        listener.setTotalBytes(10L * MIB);
        assertEquals(2 * MIB, listener.getChunkSize());
    }

    private String serve(String path, final String type, final byte[] body) {
        // Each path gets a handler that counts the request and answers 200 with the given
        // Content-Type and an exact Content-Length.
        server.createContext(path, exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return url(path);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        // Seeded with the size, so the same size always gives the same bytes.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    private Audioplayer_1598603863_64866d6a8a launchWith(String url) throws IOException {
        // Saves a one-track URL playlist under the player's playlist file name before launch, so
        // the list shows exactly that track.
        Playlist playlist = new Playlist.PlaylistExpander("cached", "Cached")
                .addTracks(new String[] {url}, new String[] {"Online song"}, new String[] {""},
                        new String[] {AudioItem.TYPE_URL})
                .build();
        new Playlist.PlaylistLoader(playlist).save(runner.app, Audioplayer_1598603863_64866d6a8a.PLAYLIST_FILENAME);
        Audioplayer_1598603863_64866d6a8a player = runner.launch();
        assertEquals(Arrays.asList("Online song"), AppRunner.titles(player));
        return player;
    }

    private static View trackView(Audioplayer_1598603863_64866d6a8a player) {
        return ((RecyclerView) player.findViewById(R.id.track_list)).getChildAt(0);
    }

    private void chooseFromMenu(Audioplayer_1598603863_64866d6a8a player, int title) {
        // A long press opens the track menu dialog. The item is found by its displayed title and
        // clicked, then the main looper idles so the choice takes effect.
        assertTrue(trackView(player).performLongClick());
        Adapter menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItem(i)).getTitle().toString().equals(player.getString(title))) {
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
                runner.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + player.getString(title));
    }

    private void setConnected(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) runner.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with a Wi-Fi network in the requested state, which
        // ConnectivityManager then reports.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent last(String action) {
        List<Intent> found = received(action);
        // Fails the test, naming the action, when nothing was received.
        assertFalse("no broadcast " + action, found.isEmpty());
        return found.get(found.size() - 1);
    }

    private void writeCacheFile(String name, AudioCacheMap map) throws IOException {
        map.writeTo(runner.app, name);
    }

    private AudioCacheMap readCacheFile(String name) throws IOException {
        // A fresh map of capacity 10 is filled from the file, so assertions see what is on disk
        // rather than a service's memory.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.readFrom(runner.app, name);
        return map;
    }
}
