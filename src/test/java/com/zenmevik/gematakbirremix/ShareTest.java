/*
 * Robolectric tests of the share text, both for a row (context entry 4) and for what plays (the
 * options menu share), plus one other options entry. Each test starts the screen with its three
 * shipped rows. It then edits the items of the adapter's playlist in place, so the next share
 * reads the changed fields. sharedText takes the next started activity, checks it is a plain-text
 * ACTION_SEND, and returns its text for comparison.
 */
package com.zenmevik.gematakbirremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing a row or what plays, with the label's rules, and the options menu's other entries.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Address given to stream tracks; a stream's label is expected to end with it.
     */
    private static final String STREAM = "http://radio.example/takbir.mp3";

    private AppHost host;
    private Audio528860 screen;
    private RecyclerView list;

    @Before
    public void start() throws Exception {

        host = new AppHost();
        screen = host.launch();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Setup waits until all three shipped rows are laid out, which the row numbers below rely
        // on.
        assertTrue(host.await(() -> list.getChildCount() == 3, 10000));
    }

    private AudioService service() {

        return host.service(AudioService.class);
    }

    private String sharedText() {

        // getNextStartedActivity takes the intent off the shadow's queue, so each share is read
        // exactly once.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String shareRow(int row) {

        screen.onContextItemSelected(AppHost.rowMenuItem(screen, row, 4));
        return sharedText();
    }

    private String shareMenu() {

        shadowOf(screen).clickMenuItem(R.id.share);
        return sharedText();
    }

    /**
     * The screen's playlist, which its rows show.
     */
    private Playlist rows() {

        return ((PlaylistAdapter) list.getAdapter()).playlist;
    }

    /**
     * Sets the fields directly on the item the rows share, so the next share builds its label from
     * them without a refresh.
     */
    private AudioItem track(int row, String title, String album, String artist, String year) {

        AudioItem item = rows().getItem(row);
        item.title = title;
        item.album = album;
        item.artist = artist;
        item.year = year;
        return item;
    }

    /**
     * Puts a stream track in the row's place.
     */
    private void streamAt(int row, String title) {

        // Replaces the item object itself, so edits made earlier through track no longer apply to
        // this row.
        rows().items.set(row, new AudioItem(STREAM, title, "", AudioItem.TYPE_URL));
    }

    @Test
    public void rowShareSendsTheTrackLabel() {

        assertEquals("Listening to Takbir Intro", shareRow(0));
    }

    @Test
    public void labelNamesAlbumArtistAndYearThatAreSet() {

        // Each case is album, artist, year and the expected label. The set fields follow the title
        // in that order, comma-separated in parentheses: album A and year Y with no artist give T
        // (A, Y), and all empty gives plain T.
        String[][] cases = {
                {"A", "R", "Y", "T (A, R, Y)"}, {"A", "R", "", "T (A, R)"}, {"A", "", "Y", "T (A, Y)"},
                {"A", "", "", "T (A)"}, {"", "R", "Y", "T (R, Y)"}, {"", "R", "", "T (R)"},
                {"", "", "Y", "T (Y)"}, {"", "", "", "T"}};
        for (String[] c : cases) {

            track(0, "T", c[0], c[1], c[2]);
            assertEquals("Listening to " + c[3], shareRow(0));
        }
        // Without a title, the uri; with neither, the screen's title.
        track(0, "", "A", "R", "Y");
        assertEquals("Listening to takbir_intro.wav", shareRow(0));
        track(0, "", "", "", "").uri = "";
        assertEquals("Listening to Gema Takbir Remix", shareRow(0));
        // A stream's label ends with its address.
        streamAt(1, "S");
        // track runs after streamAt so album A lands on the new stream item, giving S (A) followed
        // by the address.
        track(1, "S", "A", "", "");
        assertEquals("Listening to S (A) " + STREAM, shareRow(1));
    }

    @Test
    public void optionsShareSendsWhatPlays() {

        // Before anything plays, the options share uses the screen's title. After a tap on row 1
        // it names that track. A stream at row 2 must be playing in the service before its address
        // is added.
        assertEquals("Listening to Gema Takbir Remix", shareMenu());
        list.getChildAt(1).performClick();
        host.settle();
        assertEquals("Listening to Takbir Remix", shareMenu());

        streamAt(2, "Live Takbir");
        list.getChildAt(2).performClick();
        assertTrue(host.await(() -> service().isPlaying(), 10000));
        assertEquals("Listening to Live Takbir " + STREAM, shareMenu());
    }

    @Test
    public void gotoCurrentTrackShowsItsToast() {

        // With nothing playing, this entry only shows a toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
