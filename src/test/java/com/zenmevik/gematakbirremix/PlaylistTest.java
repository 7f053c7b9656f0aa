/*
 * Unit tests of Playlist's navigation and identity, run on the plain JVM without the Android
 * runner. Each test builds a playlist through the playlist helper and then calls advance,
 * previous, shuffle or matches on it. It checks the current index or the boolean result after each
 * call. Checks run in sequence on one object, so each assertion depends on the index the earlier
 * calls left behind.
 */
package com.zenmevik.gematakbirremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist's rules: advancing at the ends with each repeat mode, previous, shuffle order and
 * what makes two playlists the same one.
 */
public class PlaylistTest {

    /**
     * Fills the playlist with asset items t0.wav/T0, t1.wav/T1 and so on, then sets the current
     * index last, once the items exist. The tests pass -1 for no current track.
     */
    private static Playlist playlist(int tracks, Playlist.RepeatMode repeatMode, int current) {

        Playlist playlist = new Playlist();
        for (int i = 0; i < tracks; i++) {

            playlist.items.add(new AudioItem("t" + i + ".wav", "T" + i, "", AudioItem.TYPE_ASSET));
        }
        playlist.repeatMode = repeatMode;
        playlist.setCurrentIndex(current);
        return playlist;
    }

    @Test
    public void advanceFollowsRepeatModeAtTheEnds() {

        Playlist.AdvanceType auto = Playlist.AdvanceType.AUTOMATIC;
        Playlist.AdvanceType manual = Playlist.AdvanceType.MANUAL;
        // Manual advance must act the same in every repeat mode, so each mode is run in turn and
        // its name goes into the wrap check's failure message.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {

            // A user's next moves on and wraps from the last track to the first, in every mode.
            Playlist p = playlist(3, mode, 0);
            assertTrue(p.advance(manual));
            assertEquals(1, p.getCurrentIndex());
            p.setCurrentIndex(2);
            assertTrue(p.advance(manual));
            assertEquals(mode.name(), 0, p.getCurrentIndex());
        }
        // Automatic advance with OFF goes from index 1 to 2 and returns true. At the last track it
        // returns false and the index stays at 2, which is what ends a play-through.
        Playlist off = playlist(3, Playlist.RepeatMode.OFF, 1);
        assertTrue(off.advance(auto));
        assertEquals(2, off.getCurrentIndex());
        assertFalse(off.advance(auto));
        assertEquals(2, off.getCurrentIndex());

        // ONE_TRACK still reports a successful automatic advance but keeps the index at 2.
        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK, 2);
        assertTrue(one.advance(auto));
        assertEquals(2, one.getCurrentIndex());

        // ALL_TRACKS turns an automatic advance past the last index, 2, into index 0.
        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS, 2);
        assertTrue(all.advance(auto));
        assertEquals(0, all.getCurrentIndex());

        // With no current track, the first one; an empty playlist goes nowhere.
        Playlist none = playlist(3, Playlist.RepeatMode.ONE_TRACK, -1);
        assertTrue(none.advance(auto));
        assertEquals(0, none.getCurrentIndex());
        assertFalse(playlist(0, Playlist.RepeatMode.ALL_TRACKS, -1).advance(manual));
    }

    @Test
    public void previousWrapsFromTheFirstTrack() {

        // previous goes from 1 to 0 and then wraps from 0 to the last index, 2, even with repeat
        // OFF. From no current track (-1) it goes to 0.
        Playlist p = playlist(3, Playlist.RepeatMode.OFF, 1);
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(-1);
        p.previous();
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleModePlaysThroughAPermutation() {

        // There are five tracks and no current track, so the first automatic advance must land on
        // getFirstIndex, which has to be the first entry of the shuffle order.
        Playlist p = playlist(5, Playlist.RepeatMode.OFF, -1);
        p.playbackMode = Playlist.PlaybackMode.SHUFFLE;
        p.shuffle();
        // The order is copied before any advance so later changes to shuffleOrder can't alter what
        // is expected. Sorting a second copy proves each index 0 to 4 appears exactly once.
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        List<Integer> sorted = new ArrayList<>(order);
        sorted.sort(null);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), sorted);

        assertEquals((int) order.get(0), p.getFirstIndex());
        List<Integer> played = new ArrayList<>();
        // Indices are collected until OFF mode returns false at the end of the order, so played
        // must equal order entry by entry. previous then steps back one place in the order, from
        // order[4] to order[3].
        while (p.advance(Playlist.AdvanceType.AUTOMATIC)) {

            played.add(p.getCurrentIndex());
        }
        assertEquals(order, played);
        p.previous();
        assertEquals((int) order.get(3), p.getCurrentIndex());

        // An order that no longer fits the tracks is made again.
        p.items.add(new AudioItem("t5.wav", "T5", "", AudioItem.TYPE_ASSET));
        // getFirstIndex is called only for its effect: seeing six items against a five-entry
        // order, it rebuilds the order with six entries.
        p.getFirstIndex();
        assertEquals(6, p.shuffleOrder.size());
    }

    @Test
    public void matchesOnIdAndOrigin() {

        // a and b differ in track count, repeat mode and current index, yet they match while
        // playlistId and origin agree. Changing either field breaks the match, and null never
        // matches.
        Playlist a = playlist(1, Playlist.RepeatMode.OFF, -1);
        a.playlistId = "id";
        a.origin = "screen";
        Playlist b = playlist(2, Playlist.RepeatMode.ALL_TRACKS, 1);
        b.playlistId = "id";
        b.origin = "screen";
        assertTrue(a.matches(b));
        b.origin = "other";
        assertFalse(a.matches(b));
        b.origin = "screen";
        b.playlistId = "other";
        assertFalse(a.matches(b));
        assertFalse(a.matches(null));
    }
}
