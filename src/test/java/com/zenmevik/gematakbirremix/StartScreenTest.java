package com.zenmevik.gematakbirremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the README's start command runs this, and it prints what the screen shows. With
 * -Dstart.input="step; step; ..." it then does what a user would, printing the screen after each
 * step: "tap N" (row N), "press ID" (a control: play, pause, prev, next, indicator_shuffle,
 * indicator_repeat), "menu ID" (an options menu item: share, refresh, stop, shuffle_mode_on,
 * repeat_mode_single, ...), "row N TEXT" (row N's long-press menu entry starting with TEXT),
 * "wait MS" (time passes).
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    private static Dialog shownDialog;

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

        for (String step : System.getProperty("start.input", "").split(";")) {

            if (!step.trim().isEmpty()) {

                System.out.println("> " + step.trim());
                perform(host, screen, step.trim().split(" ", 3));
                System.out.print(AppHost.describe(screen));
            }
        }
    }

    private static void perform(AppHost host, Audio528860 screen, String[] words) {

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        switch (words[0]) {
            case "tap":
                list.getChildAt(Integer.parseInt(words[1]) - 1).performClick();
                break;
            case "press":
                screen.findViewById(id(screen, words[1])).performClick();
                break;
            case "menu":
                shadowOf(screen).clickMenuItem(id(screen, words[1]));
                break;
            case "row":
                ContextMenuBuilder menu = new ContextMenuBuilder(screen);
                list.getChildAt(Integer.parseInt(words[1]) - 1).createContextMenu(menu);
                for (int i = 0; i < menu.size(); i++) {

                    MenuItem item = menu.getItem(i);
                    if (item.getTitle().toString().startsWith(words[2])) {

                        screen.onContextItemSelected(item);
                    }
                }
                break;
            case "wait":
                host.advance(Long.parseLong(words[1]));
                break;
            default:
                System.out.println("unknown step");
        }
        host.settle();
        Intent started = shadowOf(screen).getNextStartedActivity();
        if (started != null) {

            System.out.println("Started: " + started.getAction() + " " + started.getStringExtra(Intent.EXTRA_TEXT));
        }
        if (ShadowToast.getLatestToast() != null) {

            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if ((dialog != null) && dialog.isShowing() && (dialog != shownDialog)) {

            shownDialog = dialog;
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static int id(Audio528860 screen, String name) {

        return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
    }

    private static void print(View view) {

        if ((view instanceof TextView) && (view.getVisibility() == View.VISIBLE) && (view.isShown())) {

            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof android.view.ViewGroup) {

            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {

                print(((android.view.ViewGroup) view).getChildAt(i));
            }
        }
    }
}
