/*
 * Drives the launched screen through AppHost and checks its views against the playback service's
 * state and playlist. Each test taps rows, buttons or menu items, then lets the host settle or
 * advance its clock by a set number of milliseconds. Because time moves only through host.advance,
 * the shipped track lengths give fixed expectations, such as a 0:03 total for the 3 s track or a
 * stop after the last track. Every test starts from a new AppHost whose screen already shows all
 * three rows, so the helpers can address rows by position.
 */
package com.zenmevik.gematakbirremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Playback from the screen: rows, the music controls, the seek bar, shuffle and repeat, on the
 * shipped tracks (2 s, 3 s and 2 s long).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private AppHost host;
    /**
     * Reassigned in the options-menu test to the relaunched activity, so the helpers then act on
     * the new screen.
     */
    private Audio528860 screen;

    @Before
    public void start() throws Exception {

        host = new AppHost();
        screen = host.launch();
        // Tests index rows by position, so no test may start until all three rows exist.
        awaitRows(screen);
    }

    private void awaitRows(Audio528860 activity) {

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Fails the test if the list does not reach exactly three children within the 10000 limit
        // given to the host's await.
        assertTrue(host.await(() -> list.getChildCount() == 3, 10000));
    }

    private void tapRow(int position) {

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // getChildAt counts visible children, so this matches the adapter position only because
        // all three rows fit on screen.
        list.getChildAt(position).performClick();
        // Runs the pending work, so the click has reached the service and the views before
        // anything is asserted.
        host.settle();
    }

    private void click(int id) {

        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {

        // Dispatches the item as a pick from the options menu would.
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    private AudioService service() {

        return host.service(AudioService.class);
    }

    private String title() {

        return AppHost.text(screen, R.id.track_title);
    }

    private boolean bold(int row) {

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        Typeface face = ((TextView) list.getChildAt(row).findViewById(R.id.title_text)).getTypeface();
        // A null typeface counts as not bold; the selected row is the one drawn in bold.
        return (face != null) && (face.getStyle() == Typeface.BOLD);
    }

    @Test
    public void tappedRowPlaysAndTimeMoves() {

        tapRow(1);
        // Only writes the view description to standard output; the assertions do not depend on it.
        System.out.print(AppHost.describe(screen));
        assertEquals("Takbir Remix", title());
        assertTrue(AppHost.shown(screen, R.id.pause));
        assertFalse(AppHost.shown(screen, R.id.play));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar's maximum is the track length in milliseconds: 3000 for the 3 s track,
        // which also shows as 0:03.
        assertEquals(3000, seekBar.getMax());
        assertEquals("0:03", AppHost.text(screen, R.id.time_total));
        host.advance(1500);
        // After 1500 ms the display shows 0:01, so seconds are truncated; rounding 1.5 s would
        // have given 0:02.
        assertEquals("0:01", AppHost.text(screen, R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndStopResets() {

        tapRow(1);
        // Pauses 1200 ms in, so the frozen time reads 0:01 for the rest of the test.
        host.advance(1200);
        click(R.id.pause);
        assertTrue(AppHost.shown(screen, R.id.play));
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        host.advance(500);
        // The current time hides 500 ms after the pause and shows again 500 ms later; the blink's
        // half-period is 500 ms.
        assertFalse(AppHost.shown(screen, R.id.time_current));
        host.advance(500);
        assertTrue(AppHost.shown(screen, R.id.time_current));
        assertEquals("0:01", AppHost.text(screen, R.id.time_current));

        // Stop clears the title, resets the time to 0:00 and shows play again.
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals("No track", title());
        assertEquals("0:00", AppHost.text(screen, R.id.time_current));
        assertTrue(AppHost.shown(screen, R.id.play));
        host.advance(1000);
        // A full second later the time is still visible, so the blinking ended with the stop.
        assertTrue(AppHost.shown(screen, R.id.time_current));
    }

    @Test
    public void previousAndNextMoveTheSelectionWhenIdleAndTheTrackWhenPlaying() {

        // Reads the selection from the adapter's playlist, so idle moves can be checked without
        // playing anything.
        Playlist rows = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
        click(R.id.next);
        // From a fresh screen, next selects row 0; prev from row 0 then wraps to the last row, 2.
        assertEquals(0, rows.getCurrentIndex());
        assertTrue(bold(0));
        click(R.id.prev);
        assertEquals(2, rows.getCurrentIndex());
        assertTrue(bold(2));
        assertFalse(bold(0));
        // While idle, the buttons move only the selection and start no playback.
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals("No track", title());

        tapRow(0);
        // While row 0 plays, next starts row 1; prev twice then goes 1 → 0 → 2, wrapping to the
        // outro.
        click(R.id.next);
        assertEquals("Takbir Remix", title());
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Takbir Outro", title());
        assertTrue(bold(2));
    }

    @Test
    public void seekMovesPlayback() {

        tapRow(1);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as if the user had dragged the bar to
        // 2100 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2100, true);
        host.settle();
        // At least 2100, because playback may run on during the settle; 2100 ms shows as 0:02.
        assertTrue(service().getPosition() >= 2100);
        assertEquals("0:02", AppHost.text(screen, R.id.time_current));
    }

    /**
     * The indices of the tracks played from now until playback stops.
     */
    private List<Integer> playedUntilStopped() {

        List<Integer> played = new ArrayList<>();
        // Samples every 250 ms, at most 40 times (10000 ms of clock), which covers the 7 s of all
        // three tracks.
        for (int i = 0; (i < 40) && (service().getState() != AudioService.PlaybackState.Stopped); i++) {

            int current = service().getPlaylist().getCurrentIndex();
            // Records an index only when it differs from the last one recorded, so one track's
            // many samples give one entry; a track repeated straight after itself would also
            // appear once.
            if (played.isEmpty() || (played.get(played.size() - 1) != current)) {

                played.add(current);
            }
            host.advance(250);
        }
        return played;
    }

    @Test
    public void repeatModesDecideWhatPlaysAtATracksEnd() {

        tapRow(1);
        // With repeat off, starting at row 1 plays 1 then 2 (3 s + 2 s) and stops after the last
        // row without wrapping.
        assertEquals(List.of(1, 2), playedUntilStopped());
        assertEquals("No track", title());

        // One click from OFF sets ONE_TRACK, as the cycling test shows.
        click(R.id.indicator_repeat);
        tapRow(0);
        host.advance(2500);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        // Row 0 lasts 2 s; at 2500 ms it is still index 0 and still playing, and its position is
        // under 1000, so it restarted.
        assertTrue(service().getPosition() < 1000);
    }

    @Test
    public void shufflePlaysEveryTrackOnceInTheShuffledOrder() {

        click(R.id.indicator_shuffle);
        click(R.id.play);
        // Copies the shuffle order as it stands once play has started, so later changes to the
        // list cannot affect the comparison.
        List<Integer> order = new ArrayList<>(service().getPlaylist().shuffleOrder);
        assertEquals(order, playedUntilStopped());
        // The order must hold each of 0, 1 and 2 exactly once.
        assertEquals(List.of(0, 1, 2), order.stream().sorted().toList());
    }

    @Test
    public void shuffleAndRepeatButtonsCycleTheModes() throws Exception {

        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        // The repeat icon's starting filter serves as the inactive look and the play button's
        // filter as the active look; they must differ for the later checks to mean anything.
        Object inactive = repeat.getColorFilter();
        Object active = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
        assertNotEquals(active, inactive);
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Each click moves OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step; the
        // icon is active for the first two.
        for (int i = 0; i < 3; i++) {

            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service().getPlaylist().repeatMode);
            assertEquals((i < 2) ? active : inactive, repeat.getColorFilter());
        }
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaybackMode.SHUFFLE, service().getPlaylist().playbackMode);
        assertEquals(active, shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaybackMode.SEQUENTIAL, service().getPlaylist().playbackMode);
        assertEquals(inactive, shuffle.getColorFilter());
    }

    private boolean checked(Audio528860 activity, int id) {

        Menu menu = shadowOf(activity).getOptionsMenu();
        // Prepares the menu again, so the check marks reflect the current modes rather than those
        // in place when the menu was built.
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    @Test
    public void optionsMenuSetsTheModesAndANewScreenKeepsThem() throws Exception {

        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_on);
        assertTrue(checked(screen, R.id.repeat_mode_all));
        assertTrue(checked(screen, R.id.shuffle_mode_on));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getPlaylist().repeatMode);
        assertEquals(Playlist.PlaybackMode.SHUFFLE, service().getPlaylist().playbackMode);
        android.content.SharedPreferences prefs = screen.getSharedPreferences(
                "com.zenmevik.gematakbirremix.AudioActivity", Context.MODE_PRIVATE);
        // The modes are saved as their enum names.
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

        // Takes the first screen fully down, so the next launch must read the modes back from
        // preferences.
        host.controller.pause().stop().destroy();
        Audio528860 next = host.launch();
        awaitRows(next);
        assertTrue(checked(next, R.id.repeat_mode_all));
        assertTrue(checked(next, R.id.shuffle_mode_on));
        // The repeat icon on the new screen uses the active look again.
        assertEquals(((ImageView) next.findViewById(R.id.play)).getColorFilter(),
                ((ImageView) next.findViewById(R.id.indicator_repeat)).getColorFilter());

        screen = next;
        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_off);
        assertTrue(checked(screen, R.id.repeat_mode_single));
        assertTrue(checked(screen, R.id.shuffle_mode_off));
        menu(R.id.repeat_mode_off);
        assertTrue(checked(screen, R.id.repeat_mode_off));
        // The preferences object obtained before the relaunch still sees the newest write.
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
    }
}
