/*
 * Robolectric tests of the track info dialog, reached through context entry 6. Bundled-track tests
 * give the metadata retriever shadow tags or an exception for an asset, then read the dialog's
 * fields. Live-stream tests start a local HttpServer that serves a fixed status page at /7.html
 * and save a one-track live playlist on that server before launch. The fields the server's handler
 * thread shares with the test set its status code and whether it holds, and count its requests.
 * stop releases any held request and stops the server after each test, and the last test calls the
 * status page parser directly.
 */
package com.zenmevik.gematakbirremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The track info dialog from a row's context menu: a bundled track's tags, a live stream's
 * status page from a local server, cancelling the load, a rotation, and the status page parser.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The first six comma fields are numbers and the rest, commas included, is the now-playing
     * title. Per the parser test, the numbers are current listeners, online, peak, max, unique and
     * bitrate, in that order.
     */
    private static final String PAGE = "<html><body>2,1,5,10,3,128,Song, with commas</body></html>";

    private AppHost host;
    private Audio528860 screen;
    private HttpServer server;
    /**
     * These fields are shared between the server thread and the test thread, hence atomic and
     * volatile.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private volatile int status = 200;
    /**
     * A held request waits on this latch for at most 10 seconds. The cancel test counts it down,
     * and so does stop.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile boolean hold;

    @After
    public void stop() {

        // Releasing before stopping lets a handler still waiting on the latch return. server stays
        // null in tests that never start one.
        release.countDown();
        if (server != null) {

            server.stop(0);
        }
    }

    private void launch() throws Exception {

        host = new AppHost();
        screen = host.launch();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(host.await(() -> (list.getAdapter() != null) && (list.getChildCount() > 0), 10000));
    }

    /**
     * Serves /7.html and makes the screen's playlist a single live stream on this server.
     */
    private void launchWithLiveStream() throws Exception {

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {

            requests.incrementAndGet();
            try {

                // With hold set, the handler blocks until released, so the info load stays in
                // progress and can be cancelled. An interrupt just ends the wait early.
                if (hold) {

                    release.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException ignored) {
            }
            byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
            // Status is read on every request, so a test that sets 404 before launch gets the same
            // body with an error code.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {

                out.write(body);
            }
        });
        server.start();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
        builder.id = "Audio528860/playlist_969314_763603_528860";
        builder.setTracks(new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/stream"},
                new String[]{"Radio"}, new String[]{"A live stream."}, new String[]{"live"});
        try (DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput("Audio528860_playlist.json", 0))) {

            new Playlist.PlaylistStore(builder.build()).write(out);
        }
        launch();
    }

    private void chooseInfo(int row) {

        screen.onContextItemSelected(AppHost.rowMenuItem(screen, row, 6));
    }

    /**
     * Waits for the info dialog and returns it.
     */
    private Dialog infoDialog() {

        // The dialog only counts once it has a title_text view, which tells the info dialog apart
        // from a progress dialog shown during the load.
        assertTrue(host.await(() -> (ShadowDialog.getLatestDialog() != null) &&
                ShadowDialog.getLatestDialog().isShowing() &&
                (ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null), 10000));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {

        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as null, so a null assertion means the dialog hides that row.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void bundledTrackShowsItsTagsAndKeepsThemOnRotation() throws Exception {

        launch();
        // Tags are attached to this asset's data source, so only that file has them. Playing first
        // gives the screen a track title to compare after recreation.
        DataSource intro = AppHost.assetSource(screen.getAssets().openFd("takbir_intro.wav"));
        ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Zen");
        ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Eid");
        ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        screen.findViewById(R.id.play).performClick();
        host.settle();
        String trackTitle = AppHost.text(screen, R.id.track_title);
        chooseInfo(0);
        Dialog dialog = infoDialog();
        assertEquals("Takbir Intro", text(dialog, R.id.title_text));
        assertEquals("Zen", text(dialog, R.id.artist_text));
        assertEquals("Eid", text(dialog, R.id.album_text));
        assertEquals("2020", text(dialog, R.id.year_text));
        assertEquals("A short opening tone.", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));

        // Recreation must rebuild the dialog as a new object with the same content and keep the
        // playing track's title.
        host.controller.recreate();
        screen = (Audio528860) host.controller.get();
        Dialog restored = infoDialog();
        assertFalse(restored == dialog);
        assertEquals("Takbir Intro", text(restored, R.id.title_text));
        assertEquals("Zen", text(restored, R.id.artist_text));
        assertEquals("2020", text(restored, R.id.year_text));
        assertEquals("A short opening tone.", text(restored, R.id.description_text));
        assertTrue(host.await(() -> trackTitle.equals(AppHost.text(screen, R.id.track_title)), 10000));
    }

    @Test
    public void untaggedTrackShowsTitleAndDescriptionAndAFailureToasts() throws Exception {

        launch();
        chooseInfo(1);
        Dialog dialog = infoDialog();
        assertEquals("Takbir Remix", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("The remix, as a plain tone.", text(dialog, R.id.description_text));
        dialog.dismiss();

        // An exception registered for the outro asset makes its info load fail. The result must be
        // a toast with no dialog left showing.
        ShadowMediaMetadataRetriever.addException(AppHost.assetSource(screen.getAssets().openFd("takbir_outro.wav")),
                new IllegalArgumentException("unreadable"));
        chooseInfo(2);
        assertTrue(host.await(() -> "Unable to get the track info.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void liveStreamShowsTheStatusPage() throws Exception {

        launchWithLiveStream();
        chooseInfo(0);
        Dialog dialog = infoDialog();
        String newLine = System.getProperty("line.separator");
        // The title joins the playlist title, a blank line and the now-playing text, using the
        // platform line separator. In the status text, current 2 and unique 3 give Listeners: 2 (3
        // unique), and online 1 gives Status: online.
        assertEquals("Radio" + newLine + newLine + "Song, with commas", text(dialog, R.id.title_text));
        assertEquals("Status: online" + newLine + "Listeners: 2 (3 unique)" + newLine + "Peak listeners: 5" +
                newLine + "Max listeners: 10" + newLine + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("A live stream.", text(dialog, R.id.description_text));
    }

    @Test
    public void streamWithoutStatusPageIsAskedOnce() throws Exception {

        // With 404 the page gives no status. Asking a second time must reuse that outcome without
        // another request, so the count stays 1.
        status = 404;
        launchWithLiveStream();
        chooseInfo(0);
        Dialog dialog = infoDialog();
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        dialog.dismiss();

        chooseInfo(0);
        dialog = infoDialog();
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals(1, requests.get());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLoad() throws Exception {

        hold = true;
        launchWithLiveStream();
        chooseInfo(0);
        // Waits until the held request reaches the server, so the progress dialog is up and the
        // task is running when the test cancels it.
        assertTrue(host.await(() -> requests.get() == 1, 10000));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The task is captured before cancelling because the screen clears currentInfoTask on
        // cancel.
        TrackInfoLoader<?, ?> task = screen.currentInfoTask;
        progress.cancel();
        host.settle();
        assertTrue(task.isCancelled());
        assertNull(screen.currentInfoTask);
        // Releasing the held request lets the cancelled load finish. It must not show the info
        // dialog, so the latest dialog is still the dismissed progress one.
        release.countDown();
        host.settle();
        assertFalse(screen.showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        assertFalse(progress.isShowing());
    }

    @Test
    public void statusPageParsing() {

        // Tag case doesn't matter, and everything from the seventh field on is kept whole, so "A,
        // B, C" survives. A missing body, fewer than seven fields, a non-number in a numeric
        // field, or an end tag before the start tag each give null.
        TrackDetails details = StreamInfoTask.parse("<HTML><BODY>2,1,5,10,3,128,Song</BODY></HTML>");
        assertEquals(1, details.online);
        assertEquals(2, details.currentListeners);
        assertEquals(5, details.peakListeners);
        assertEquals(10, details.maxListeners);
        assertEquals(3, details.uniqueListeners);
        assertEquals(128, details.bitrate);
        assertEquals("Song", details.getNowPlaying());
        assertEquals("A, B, C", StreamInfoTask.parse("<body>0,0,0,0,0,0,A, B, C</body>").getNowPlaying());
        assertNull(StreamInfoTask.parse("<html>Not found</html>"));
        assertNull(StreamInfoTask.parse("<body>1,2,3</body>"));
        assertNull(StreamInfoTask.parse("<body>x,1,5,10,3,128,Song</body>"));
        assertNull(StreamInfoTask.parse("</body>1,1,5,10,3,128,Song<body>"));
    }
}
