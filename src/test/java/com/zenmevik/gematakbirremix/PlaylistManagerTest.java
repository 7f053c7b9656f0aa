/*
 * Tests the playlist manager service as the screen uses it. On launch the screen asks it to load
 * the saved JSON file; when that fails, or when refresh is picked, the manager expands the track
 * resource arrays and saves the result. A local receiver registered in start records every manager
 * broadcast as its action suffix plus any STATUS extra, so tests compare ordered lists of strings.
 * Helpers write playlist files with a chosen savedAt age, send LOAD, EXPAND or CANCEL intents
 * straight to onStartCommand, and read the file back through Playlist.PlaylistStore. The manager
 * answers asynchronously, so each check waits with host.await.
 */
package com.zenmevik.gematakbirremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The saved and refreshed playlist: Audio528860_PlaylistManager expands the track arrays, saves
 * them as Audio528860_playlist.json and loads that file again; the screen asks for each step.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String FILE = "Audio528860_playlist.json";
    /**
     * Actions and broadcasts share this prefix; the extras use the separate EXTRA prefix.
     */
    private static final String PREFIX = "com.zenmevik.gematakbirremix.Audio528860.PlaylistManager.";
    private static final String EXTRA = "com.zenmevik.gematakbirremix.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    private AppHost host;
    /**
     * The manager's broadcasts as "ACTION" or "ACTION STATUS", in order.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void start() throws Exception {

        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {

            filter.addAction(PREFIX + "broadcast." + action);
        }
        // The filter also carries the default category; an intent with a category the filter lacks
        // would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Strips PREFIX and "broadcast.", leaving for example "PLAYLIST_NOT_LOADED", then
                // appends " NOT_FOUND" when a STATUS extra is present.
                broadcasts.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()) +
                        ((status != null) ? " " + status : ""));
            }
        }, filter);
    }

    /**
     * Launches the screen and waits until the manager has saved the playlist it ended with.
     */
    private Audio528860 launch() throws Exception {

        Audio528860 screen = host.launch();
        // Waits for PLAYLIST_SAVED, since both the load path and the expand path end with a save.
        assertTrue(host.await(() -> broadcasts.contains("PLAYLIST_SAVED"), 10000));
        return screen;
    }

    private PlaylistStatus status() {

        // Reads the status the manager keeps, not a broadcast.
        return Audio528860_PlaylistManager.readStatus(host.app);
    }

    private static List<String> rows(Audio528860 screen) {

        List<String> rows = new ArrayList<>();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {

            // Lists only the rows present as children.
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
        }
        return rows;
    }

    /**
     * The saved playlist file as the manager reads it.
     */
    private Playlist saved() throws IOException {

        // load throws FileNotFoundException when the file is missing, as the round-trip test
        // relies on.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(host.app, FILE);
        return new Playlist(store, host.app);
    }

    /**
     * Writes a one-track playlist file with this title, saved this long ago.
     */
    private void writeSaved(String title, long age) throws Exception {

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = "Audio528860/playlist_969314_763603_528860";
        builder.activityName = Audio528860.class.getName();
        builder.setTracks(new String[]{"takbir_intro.wav"}, new String[]{title}, null, null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Serialises through the store into memory, so the JSON matches what the manager writes.
        new Playlist.PlaylistStore(builder.build()).write(new DataOutputStream(bytes));
        JSONObject file = new JSONObject(bytes.toString("UTF-8"));
        // Moves savedAt back by age milliseconds; for example, DAY + 60000 makes the file look one
        // day and one minute old, and a negative age puts it in the future.
        writeFile(file.put("savedAt", file.getLong("savedAt") - age).toString());
    }

    private void writeFile(String text) throws IOException {

        // MODE_PRIVATE replaces any earlier file with the same name.
        try (OutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {

            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private Intent load(long maxAge) {

        // The max age is in milliseconds and is compared against the file's savedAt.
        return new Intent(PREFIX + "action.LOAD", null, host.app, Audio528860_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void firstStartExpandsTheArraysAndSavesThem() throws Exception {

        Audio528860 screen = launch();
        // With no file, the first start reports NOT_FOUND, then expands and saves, in exactly that
        // order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(Arrays.asList("Takbir Intro", "Takbir Remix", "Takbir Outro"), rows(screen));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist saved = saved();
        assertEquals(3, saved.size());
        assertEquals("Takbir Outro", saved.getItem(2).title);
    }

    @Test
    public void freshFileIsLoadedAndRefreshExpandsItAgainWithASpinner() throws Exception {

        writeSaved("Saved Intro", 60000);
        Audio528860 screen = launch();
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
        // A file one minute old is loaded as it is, so the screen shows only its one track and the
        // arrays are not expanded.
        assertEquals(Arrays.asList("Saved Intro"), rows(screen));

        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // Until refresh is picked, the item has no action view; the spinner is shown as one.
        assertNull(refresh.getActionView());
        // Marks where the broadcasts stood, so only those sent after the refresh are compared.
        int count = broadcasts.size();
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        assertTrue(host.await(() -> broadcasts.subList(count, broadcasts.size())
                .equals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED")), 10000));
        // The spinner goes once the expansion has been saved.
        assertNull(refresh.getActionView());
        assertEquals(Arrays.asList("Takbir Intro", "Takbir Remix", "Takbir Outro"), rows(screen));
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(3, saved().size());
    }

    @Test
    public void leavingTheScreenSavesAndComingBackLoads() throws Exception {

        Audio528860 screen = launch();
        // Deletes the file first, so a file seen after pause and stop proves that leaving the
        // screen saved again.
        assertTrue(host.app.deleteFile(FILE));
        host.controller.pause().stop();
        assertTrue(host.await(() -> status() == PlaylistStatus.SAVED && host.app.getFileStreamPath(FILE).exists(), 10000));
        assertEquals(3, saved().size());

        // A file with age 0 is fresh, so restarting loads its one track and then saves again.
        writeSaved("Saved Intro", 0);
        int count = broadcasts.size();
        host.controller.restart();
        assertTrue(host.await(() -> rows(screen).equals(Arrays.asList("Saved Intro")) &&
                broadcasts.subList(count, broadcasts.size()).contains("PLAYLIST_SAVED"), 10000));
    }

    /**
     * Asks the manager itself to load the file and returns the broadcast that answers.
     */
    private String loadAnswer(long maxAge) {

        int count = broadcasts.size();
        // Each call uses count + 1 as its start id, so ids differ across calls.
        host.service(Audio528860_PlaylistManager.class).onStartCommand(load(maxAge), 0, count + 1);
        assertTrue(host.await(() -> broadcasts.size() > count, 10000));
        // Returns the first broadcast sent after the request.
        return broadcasts.get(count);
    }

    @Test
    public void loadRulesSayWhyNoPlaylistCameBack() throws Exception {

        writeSaved("Old", DAY + 60000);
        // A file one day and one minute old is older than the one-day limit, so it is STALE.
        assertEquals("PLAYLIST_NOT_LOADED STALE", loadAnswer(DAY));
        // A max age of 0 loads the same old file, so 0 turns the age check off.
        assertEquals("PLAYLIST_LOADED", loadAnswer(0));
        writeSaved("Future", -60000);
        // A savedAt one minute in the future is also STALE under the one-day limit.
        assertEquals("PLAYLIST_NOT_LOADED STALE", loadAnswer(DAY));
        host.app.deleteFile(FILE);
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", loadAnswer(DAY));
        writeFile("{\"savedAt\": 1, \"playlist\": ");
        // Truncated JSON gives ERROR_LOADING rather than NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", loadAnswer(DAY));
    }

    private Intent expand() {

        // Passes the four array resource ids that the expansion reads.
        return new Intent(PREFIX + "action.EXPAND", null, host.app, Audio528860_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio528860_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio528860_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio528860_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio528860_track_types);
    }

    @Test
    public void anExpansionReachesThePlayingServiceAfterTheScreenLeft() throws Exception {

        writeSaved("Saved Intro", 60000);
        Audio528860 screen = launch();
        AppHost.row(screen, 0).performClick();
        AudioService player = host.service(AudioService.class);
        assertTrue(host.await(() -> player.isPlaying(), 10000));
        // The screen stops while the service keeps playing its one-track playlist.
        host.controller.pause().stop();
        int count = broadcasts.size();
        host.service(Audio528860_PlaylistManager.class).onStartCommand(expand(), 0, count + 1);
        assertTrue(host.await(() -> broadcasts.subList(count, broadcasts.size()).contains("PLAYLIST_EXPANDED")
                && player.getPlaylist().size() == 3, 10000));
        // The expansion replaces the service's playlist with three tracks, leaves it on the first
        // track and keeps it playing.
        assertEquals("Takbir Intro", player.getCurrentItem().title);
        assertTrue(player.isPlaying());
    }

    @Test
    public void cancelStopsTheRunningLoadAndTheExpansionQueuedAfterIt() throws Exception {

        // A pipe in place of the file holds the load in its read until the test writes to it.
        File pipe = host.app.getFileStreamPath(FILE);
        // Needs the mkfifo program on the machine running the test; a nonzero exit fails the test
        // before the manager is involved.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        Playlist current = new Playlist.PlaylistBuilder(host.app).build();
        // A known current playlist, so the test can check that the cancel leaves it in place.
        Audio528860_PlaylistManager.setCurrentPlaylist(current);
        Audio528860_PlaylistManager manager = host.service(Audio528860_PlaylistManager.class);
        manager.onStartCommand(load(0), 0, 1);
        // Waits until the load is blocked reading the pipe, so the expand and cancel queue behind
        // it.
        assertTrue(host.await(() -> status() == PlaylistStatus.LOADING, 10000));
        manager.onStartCommand(expand(), 0, 2);
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, host.app, Audio528860_PlaylistManager.class), 0, 3);
        // Writing opens the other end of the pipe and releases the blocked read.
        writeSaved("Saved Intro", 0);
        assertTrue(host.await(() -> broadcasts.size() == 2, 10000));
        // Settles after the two broadcasts, so any further broadcast would show up in the next
        // check.
        host.settle();
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), broadcasts);
        // The queued expansion is cancelled last, so its status is the one kept.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertSame(current, Audio528860_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void storeRoundTripKeepsThePlaylist() throws Exception {

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = "list";
        builder.loadSource = Playlist.LoadSource.AUTOMATIC;
        builder.playbackMode = Playlist.PlaybackMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.activityName = "Screen";
        builder.setTracks(new String[]{"a.wav", "http://127.0.0.1/b.mp3", "c.wav"}, new String[]{"A", "B", "C"},
                new String[]{"first", "", "third"}, new String[]{"asset", "url", "asset"});
        Playlist playlist = builder.build();
        // Index 2 is set after build, so the round trip must carry the current index too.
        playlist.setCurrentIndex(2);
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, Context.MODE_PRIVATE))) {

            new Playlist.PlaylistStore(playlist).write(out);
        }

        Playlist loaded = saved();
        assertEquals("list", loaded.playlistId);
        assertEquals(Playlist.LoadSource.AUTOMATIC, loaded.loadSource);
        assertEquals(Playlist.PlaybackMode.SHUFFLE, loaded.playbackMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Screen", loaded.origin);
        assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(3, loaded.size());
        AudioItem item = loaded.getItem(1);
        assertEquals(Arrays.asList("http://127.0.0.1/b.mp3", "B", "", "url"),
                Arrays.asList(item.uri, item.title, item.description, item.type));
        assertEquals("third", loaded.getItem(2).description);

        host.app.deleteFile(FILE);
        try {

            // Once the file is deleted, only FileNotFoundException passes; any other exception
            // fails the test.
            saved();
            fail("no file");
        } catch (FileNotFoundException expected) {
        }
    }
}
