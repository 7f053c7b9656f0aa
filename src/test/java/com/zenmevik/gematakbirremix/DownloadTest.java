/*
 * Runs the stream-track download flow end to end. A local HTTP server plays the remote side, and a
 * saved playlist file makes the launched Audio528860 screen show four URL rows. Each test picks
 * entries from a row's context menu, then waits on AudioCacheService's map, its files and its
 * broadcasts. Downloads run on real threads, so tests wait with host.await rather than settle
 * alone. slowRelease lets a test hold slow.mp3 mid-transfer to observe DOWNLOADING and cancelling.
 */
package com.zenmevik.gematakbirremix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zenmevik.gematakbirremix.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Downloads of stream tracks from the rows' context menu, against a local server: rows 0 to 3
 * are song.mp3 (served at once), slow.mp3 (held until the test lets it go), missing.mp3 (404)
 * and page.mp3 (an HTML page).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static final String[] NAMES = {"song.mp3", "slow.mp3", "missing.mp3", "page.mp3"};
    /**
     * A repeating byte pattern makes the byte-for-byte comparisons catch truncation or reordering.
     */
    private final byte[] song = new byte[20000];
    /**
     * Stays at 1 until a test or stop() counts it down, holding slow.mp3 after its first 1000
     * bytes.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer server;
    private AppHost host;
    private Audio528860 screen;

    @Before
    public void start() throws Exception {

        for (int i = 0; i < song.length; i++) {
            song[i] = (byte) (i * 7);
        }
        // Port 0 picks a free port, and uri() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> reply(exchange, 200, "audio/mpeg", song));
        server.createContext("/missing.mp3", exchange -> reply(exchange, 404, "text/plain", new byte[1]));
        server.createContext("/page.mp3", exchange -> reply(exchange, 200, "text/html", "<html/>".getBytes()));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 sends a chunked body, so the client does not learn the size in
            // advance.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(song, 0, 1000);
                out.flush();
                // Waits up to 20 s; after that the whole song follows the 1000 bytes already sent.
                slowRelease.await(20, TimeUnit.SECONDS);
                out.write(song);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.setExecutor(executor);
        server.start();

        host = new AppHost();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = "Audio528860/playlist_969314_763603_528860";
        builder.loadSource = Playlist.LoadSource.AUTOMATIC;
        builder.activityName = Audio528860.class.getName();
        builder.setTracks(new String[] {uri(0), uri(1), uri(2), uri(3)}, NAMES, null, new String[] {"url", "url", "url", "url"});
        // The playlist is stored under this file name before launch, so the screen loads these
        // four rows when it starts.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio528860_playlist.json", 0))) {
            new Playlist.PlaylistStore(builder.build()).write(out);
        }
        screen = host.launch();
    }

    @After
    public void stop() throws Exception {

        // Releases any held slow.mp3 handler so its thread can finish before the server stops.
        slowRelease.countDown();
        server.stop(0);
        executor.shutdownNow();
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {

        exchange.getResponseHeaders().set("Content-Type", type);
        // An exact length gives the client a complete body; even the 404 sends one byte.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String uri(int row) {

        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + NAMES[row];
    }

    private AudioCacheService cache() {

        return host.service(AudioCacheService.class);
    }

    /** The row's download and playback entries (groups 11 to 19). */
    private String actions(int row) {

        ContextMenuBuilder menu = AppHost.rowMenu(screen, row);
        // The TreeSet removes duplicates and sorts the ids, so results compare as stable strings
        // such as "[11, 12, 15]".
        TreeSet<Integer> groups = new TreeSet<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() >= 11) {
                groups.add(menu.getItem(i).getGroupId());
            }
        }
        return groups.toString();
    }

    private void choose(int row, int group) {

        ContextMenuBuilder menu = AppHost.rowMenu(screen, row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // The screen must report that it handled the entry.
                assertTrue(screen.onContextItemSelected(item));
                return;
            }
        }
        // The failure message lists what the row does offer.
        throw new AssertionError("no entry " + group + " for row " + row + ": " + actions(row));
    }

    private List<Notification> notifications() {

        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private boolean reaches(int row, CacheState state) {

        // Reads the service's map directly, with no download or notification side effects.
        return cache().cacheMap.getState(uri(row)) == state;
    }

    @Test
    public void downloadThenPlayPlaysTheDownloadedFile() throws Exception {

        // A fresh URL row offers entries 11, 12 and 15.
        assertEquals("[11, 12, 15]", actions(0));
        choose(0, 11);
        AudioService player = host.service(AudioService.class);
        // Waits for playback; the checks that follow expect the download to be complete by the
        // time playback starts.
        assertTrue(host.await(() -> player.isPlaying(), 10000));

        CacheItem item = cache().getItem(uri(0));
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        // The file on disk matches every served byte.
        assertArrayEquals(song, Files.readAllBytes(new File(item.filePath).toPath()));
        assertEquals(uri(0), player.getCurrentItem().uri);
        // The track plays from the local file, not streamed from the URL.
        assertFalse(player.isStreaming());
        // Once downloaded, the row's menu switches to entries 16 to 19.
        assertEquals("[16, 17, 18, 19]", actions(0));
    }

    @Test
    public void downloadLaterKeepsTheFileWithoutPlayingUntilDeleted() throws Exception {

        choose(0, 12);
        assertTrue(host.await(() -> reaches(0, CacheState.DOWNLOADED), 10000));
        File file = new File(cache().getLocalPath(uri(0)));
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        assertTrue(cache().isCached(uri(0)));
        // After downloading without playing, the row offers only 15 and 19.
        assertEquals("[15, 19]", actions(0));
        // Asking again for a file that is cached leaves no download notification behind.
        assertTrue(notifications().isEmpty());
        assertTrue(cache().download(uri(0)));
        assertTrue(notifications().isEmpty());
        AudioService player = host.service(AudioService.class);
        // Downloading alone never started playback.
        assertFalse(player.isActive());

        choose(0, 19);
        // Deletion removes both the file and the cache entry, and the menu returns to the
        // fresh-row set.
        assertTrue(host.await(() -> !file.exists() && !cache().isCached(uri(0)), 10000));
        assertEquals("[11, 12, 15]", actions(0));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {

        choose(1, 12);
        // slow.mp3 is held after 1000 bytes, so the download stays in DOWNLOADING.
        assertTrue(host.await(() -> reaches(1, CacheState.DOWNLOADING), 10000));
        assertEquals("[13, 15]", actions(1));
        choose(1, 13);
        // The cancel's service start is delivered before the server is released, so the cancel
        // arrives while the transfer is still held.
        host.deliverStartedServices();
        slowRelease.countDown();
        assertTrue(host.await(() -> reaches(1, CacheState.CANCELLED), 10000));
        String path = cache().getLocalPath(uri(1));
        // Neither the final file nor its .part file is left behind.
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertFalse(cache().isCached(uri(1)));
    }

    @Test
    public void offlineNothingIsQueued() {

        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        choose(0, 11);
        choose(0, 12);
        host.settle();
        assertFalse(cache().hasEntry(uri(0)));
        // FileDownloader was never created: host.services gains a service only when something asks
        // for it.
        assertFalse(host.services.containsKey(FileDownloader.class));
        assertTrue(notifications().isEmpty());
        assertEquals("[11, 12, 15]", actions(0));
    }

    @Test
    public void refusedDownloadsEndInErrorWithoutFile() {

        List<String> errors = new ArrayList<>();
        // Errors arrive as local broadcasts in the default category; the receiver records the text
        // of their extras.
        IntentFilter filter = new IntentFilter("com.zenmevik.gematakbirremix.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(String.valueOf(intent.getExtras()));
            }
        }, filter);

        choose(2, 12);
        choose(3, 12);
        assertTrue(host.await(() -> reaches(2, CacheState.ERROR) && reaches(3, CacheState.ERROR), 10000));
        // There is one error per refused download, in the order chosen: the 404 first, then the
        // HTML content type.
        assertEquals(2, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("404"));
        assertTrue(errors.get(1), errors.get(1).contains("text/html"));
        for (int row = 2; row <= 3; row++) {
            String path = cache().getLocalPath(uri(row));
            assertFalse(new File(path).exists() || new File(path + ".part").exists());
        }
    }

    @Test
    public void downloadsAndDeletionsSurviveARestartOfTheService() throws Exception {

        // A one-element array lets the anonymous receiver update a counter held by an effectively
        // final variable.
        int[] saves = {0};
        IntentFilter filter = new IntentFilter("com.zenmevik.gematakbirremix.AudioCacheSaver.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saves[0]++;
            }
        }, filter);
        // Released up front so slow.mp3 downloads at full speed in this test.
        slowRelease.countDown();
        // Each finished download is saved; the deletion after it is saved when the service ends.
        choose(0, 12);
        assertTrue(host.await(() -> reaches(0, CacheState.DOWNLOADED) && (saves[0] == 1), 10000));
        choose(1, 12);
        assertTrue(host.await(() -> reaches(1, CacheState.DOWNLOADED) && (saves[0] == 2), 10000));
        choose(1, 19);
        assertTrue(host.await(() -> !cache().isCached(uri(1)), 10000));
        String path = cache().getLocalPath(uri(0));
        // Calling onDestroy directly ends the old service, which triggers the third save, the one
        // holding the deletion.
        cache().onDestroy();
        assertTrue(host.await(() -> saves[0] == 3, 10000));

        // A new process: the registry is empty and a new service loads the saved cache file.
        AppHost.newProcess();
        // The removed entry makes cache() build a new instance that starts from the cleared
        // registry.
        host.services.remove(AudioCacheService.class);
        AudioCacheService fresh = cache();
        fresh.setCurrentFile("audio_cache.dat", true);
        // The new service points at the file the old one saved; the load completes asynchronously,
        // so the test waits for it.
        assertTrue(host.await(() -> fresh.isCached(uri(0)), 10000));
        assertEquals(path, fresh.getLocalPath(uri(0)));
        assertTrue(fresh.getItem(uri(0)).pinned);
        // The deleted entry comes back as READY, not cached.
        assertEquals(CacheState.READY, fresh.cacheMap.getState(uri(1)));
        assertFalse(fresh.isCached(uri(1)));
    }
}
