package com.zenmevik.gematakbirremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the README's start command runs this, and it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @Test
    public void launcherOpensTheScreenWithTheShippedTracks() throws Exception {

        AppHost host = new AppHost();
        Audio528860 screen = host.launch();
        System.out.print(AppHost.describe(screen));

        String[] titles = screen.getResources().getStringArray(R.array.Audio528860_track_titles);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        assertEquals(titles.length, list.getChildCount());
        assertEquals("Gema Takbir Remix", screen.getTitle().toString());
        assertEquals("No track", AppHost.text(screen, R.id.track_title));
        assertEquals("0:00", AppHost.text(screen, R.id.time_current));
        assertEquals("0:00", AppHost.text(screen, R.id.time_total));
        assertTrue(AppHost.shown(screen, R.id.play));
    }
}
