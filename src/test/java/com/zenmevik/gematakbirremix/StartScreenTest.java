/*
 * A test that doubles as a scripted console session. It launches the screen as on a phone, checks
 * and prints the idle state, then runs each step from the start.input property through perform,
 * printing the screen after each one. perform dispatches on the step's first word and settles the
 * host. It then reports what changed: a started activity, a new default sound, a toast, or a newly
 * shown dialog. Static fields carry state from step to step: the pending prompt, the dialog
 * already printed and the sounds already reported. That way answer can reply to a prompt raised by
 * an earlier step, and each change is printed once.
 */
package com.zenmevik.gematakbirremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/**
 * The start: the README's start command runs this, and it prints what the screen shows. With
 * -Dstart.input="step; step; ..." it then does what a user would, printing the screen after each
 * step: "tap N" (row N), "press ID" (a control: play, pause, prev, next, indicator_shuffle,
 * indicator_repeat), "menu ID" (an options menu item: share, refresh, stop, shuffle_mode_on,
 * repeat_mode_single, ...), "row N TEXT" (row N's long-press menu entry starting with TEXT),
 * "wait MS" (time passes), "allow" or "deny" (answers the prompt that is showing: the screen's
 * own question, the storage permission request, or the write-settings screen).
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    /**
     * The dialog printed last, so one still showing after later steps is not printed again.
     */
    private static Dialog shownDialog;
    /**
     * The permission-request or write-settings intent from the most recent step that started one;
     * answer replies to it and then clears it.
     */
    private static Intent prompt;
    private static final String[] SOUND_NAMES = {"ringtone", "notification sound", "alarm sound"};
    /**
     * The last reported default for each type, in SOUND_NAMES order. A line is printed only when
     * the current default differs from it.
     */
    private static Uri[] sounds = new Uri[3];

    @Test
    public void launcherOpensTheScreenWithTheShippedTracks() throws Exception {

        // As on a phone: external storage is mounted, and the app may not change system settings
        // until the user allows it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost host = new AppHost();
        allowWriteSettings(host, false);
        Audio528860 screen = host.launch();
        // The screen is printed before any assertion, so the start command shows it even if a
        // check below fails.
        System.out.print(AppHost.describe(screen));

        String[] titles = screen.getResources().getStringArray(R.array.Audio528860_track_titles);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list must hold one row per entry in the track titles array. The idle screen shows no
        // track, zero times and the play control.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        assertTrue(list.getChildCount() > 0);
        assertEquals("Gema Takbir Remix", screen.getTitle().toString());
        assertEquals("No track", AppHost.text(screen, R.id.track_title));
        assertEquals("0:00", AppHost.text(screen, R.id.time_current));
        assertEquals("0:00", AppHost.text(screen, R.id.time_total));
        assertTrue(AppHost.shown(screen, R.id.play));

        // Steps are split on semicolons, and blank ones, such as from an unset property or a
        // trailing semicolon, are skipped. Each step splits into at most three words, so "row 2
        // Set as alarm" gives row, 2 and "Set as alarm".
        for (String step : System.getProperty("start.input", "").split(";")) {

            if (!step.trim().isEmpty()) {

                System.out.println("> " + step.trim());
                perform(host, screen, step.trim().split(" ", 3));
                System.out.print(AppHost.describe(screen));
            }
        }
    }

    private static void perform(AppHost host, Audio528860 screen, String[] words) {

        switch (words[0]) {
            case "tap":
                // Steps number rows from 1 and AppHost from 0, so tap 1 clicks the first row.
                AppHost.row(screen, Integer.parseInt(words[1]) - 1).performClick();
                break;
            case "press":
                // Control and menu names are looked up as resource ids by name at run time.
                screen.findViewById(id(screen, words[1])).performClick();
                break;
            case "menu":
                shadowOf(screen).clickMenuItem(id(screen, words[1]));
                break;
            case "row":
                ContextMenuBuilder menu = AppHost.rowMenu(screen, Integer.parseInt(words[1]) - 1);
                // Every entry whose title starts with TEXT is selected, not just the first, so a
                // short prefix can select several.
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
            case "allow":
            case "deny":
                // One handler serves both words; the boolean says which answer to give.
                answer(host, screen, "allow".equals(words[0]));
                break;
            default:
                System.out.println("unknown step");
        }
        // Settling comes before the reports, so they read the state the step left after its
        // follow-up work.
        host.settle();
        Intent started = shadowOf(screen).getNextStartedActivity();
        if (started != null) {

            System.out.println("Started: " + started.getAction() + " " + started.getStringExtra(Intent.EXTRA_TEXT));
            // Only permission-request and write-settings intents are kept as the prompt. Other
            // started activities, such as a share, are printed and dropped.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())
                    || Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(started.getAction())) {

                prompt = started;
            }
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {

            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]);
            // A default is reported only when it is set and differs from the last report. A file
            // default also gets its length in bytes, and later steps stay quiet until it changes.
            if ((uri != null) && !uri.equals(sounds[i])) {

                sounds[i] = uri;
                System.out.println("Default " + SOUND_NAMES[i] + ": " + uri
                        + ("file".equals(uri.getScheme()) ? " (" + new File(uri.getPath()).length() + " bytes)" : ""));
            }
        }
        // The toast shadow is reset after printing, so the same toast is not printed again after
        // the next step.
        if (ShadowToast.getLatestToast() != null) {

            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is printed only while it is showing and only if it is not the one printed
        // before.
        if ((dialog != null) && dialog.isShowing() && (dialog != shownDialog)) {

            shownDialog = dialog;
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
        }
    }

    /**
     * Answers the prompt that is showing as the user would: the screen's own question with OK or
     * Cancel, the permission request granted or refused, or on the write-settings screen the
     * setting turned on or left off, then back.
     */
    private static void answer(AppHost host, Audio528860 screen, boolean allow) {

        // A showing AlertDialog takes precedence over a pending prompt intent: allow clicks its
        // positive button and deny its negative one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if ((dialog instanceof AlertDialog) && dialog.isShowing()) {

            ((AlertDialog) dialog).getButton(allow ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE)
                    .performClick();
        } else if (prompt == null) {

            System.out.println("no prompt is showing");
        } else if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(prompt.getAction())) {

            // The app-op is set first. The return then arrives as RESULT_CANCELED whichever answer
            // was given, leaving the screen to read the setting's new state.
            allowWriteSettings(host, allow);
            shadowOf(screen).receiveResult(prompt, Activity.RESULT_CANCELED, null);
            prompt = null;
        } else {

            // Otherwise the prompt is a permission request. Every requested permission gets the
            // same result, and granted ones are also granted on the application shadow. The result
            // is delivered with RESULT_OK and the names and results extras of a permission request
            // result.
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (allow) {

                shadowOf(host.app).grantPermissions(request.requestedPermissions);
            }
            Intent data = new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            shadowOf(screen).receiveResult(prompt, Activity.RESULT_OK, data);
            prompt = null;
        }
    }

    private static void allowWriteSettings(AppHost host, boolean allowed) {

        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * getIdentifier looks the name up in this package's id resources.
     */
    private static int id(Audio528860 screen, String name) {

        return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
    }

    /**
     * Prints a dialog's visible text by walking its views depth first. Buttons are TextViews, so
     * their labels print too, while hidden TextViews print nothing.
     */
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
