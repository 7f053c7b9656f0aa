package com.zenmevik.gematakbirremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Playback from the screen: rows, the music controls and the seek bar, on the shipped tracks
 * (2 s, 3 s and 2 s long).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private AppHost host;
    private Audio528860 screen;

    @Before
    public void start() throws Exception {

        host = new AppHost();
        screen = host.launch();
    }

    private void tapRow(int position) {

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.getChildAt(position).performClick();
        host.settle();
    }

    private void click(int id) {

        screen.findViewById(id).performClick();
        host.settle();
    }

    private AudioService service() {

        return host.service(AudioService.class);
    }

    @Test
    public void tappedRowPlaysAndTimeMoves() {

        tapRow(1);
        System.out.print(AppHost.describe(screen));
        assertEquals("Takbir Remix", AppHost.text(screen, R.id.track_title));
        assertTrue(AppHost.shown(screen, R.id.pause));
        assertFalse(AppHost.shown(screen, R.id.play));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        assertEquals("0:03", AppHost.text(screen, R.id.time_total));
        host.advance(1500);
        assertEquals("0:01", AppHost.text(screen, R.id.time_current));
    }
}
