/*
 * Robolectric tests of the row context menu entries that set a sound: entries 1, 2 and 3 here, for
 * ringtone, notification and alarm. Each test arranges the environment before launch: mounted
 * storage, the storage permission, the WRITE_SETTINGS app-op and, where needed, a saved playlist.
 * It then picks an entry through AppHost.rowMenuItem. The checks are RingtoneManager's default for
 * that type and the copied file in the matching public directory, or that nothing changed after a
 * refusal or for a live stream. A local HttpServer serves the track bytes for the stream case.
 */
package com.zenmevik.gematakbirremix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Setting a row's track as ringtone, notification or alarm sound from its context menu, and the
 * permission steps and refusals on the way.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * screen is only set by launch, so each test does its setup first and calls launch after it.
     */
    private AppHost host;
    private Audio528860 screen;

    @Before
    public void start() throws Exception {

        // Storage is marked mounted before the host is built, so the screen finds external storage
        // available from the start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
    }

    private void launch() throws Exception {

        screen = host.launch();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Waits, with a 10000 limit, until the recycler has an adapter and at least one child, so
        // the rows the tests address exist.
        assertTrue(host.await(() -> (list.getAdapter() != null) && (list.getChildCount() > 0), 10000));
    }

    private void allowWriteSettings(boolean allowed) {

        // WRITE_SETTINGS is an app-op rather than a runtime permission, so it is set through the
        // AppOpsManager shadow for this app's uid and package. MODE_ERRORED is the refused state.
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Where the screen is expected to leave its copy: a file with the given name in the given
     * public directory.
     */
    private File copy(String directory, String name) {

        return new File(Environment.getExternalStoragePublicDirectory(directory), name);
    }

    /**
     * A saved playlist of one track, which the screen loads instead of the shipped one.
     */
    private void savePlaylist(String uri, String type) throws Exception {

        // The id and the file name are the ones the screen loads its playlist from, which is what
        // makes this one-track playlist replace the shipped one. The four arrays hold one entry
        // each: uri, title, description and type.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
        builder.id = "Audio528860/playlist_969314_763603_528860";
        builder.setTracks(new String[]{uri}, new String[]{"Radio"}, new String[]{""}, new String[]{type});
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio528860_playlist.json", 0))) {

            new Playlist.PlaylistStore(builder.build()).write(out);
        }
    }

    @Test
    public void eachEntrySetsItsDefaultSoundToACopyOfTheTrack() throws Exception {

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(true);
        launch();
        // The two arrays are parallel: index i pairs menu entry i+1 with its RingtoneManager type
        // and the public directory its copy goes to.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        byte[] track;
        // The expected bytes are those of the shipped asset that row 1 plays.
        try (InputStream in = host.app.getAssets().open("takbir_remix.wav")) {

            track = in.readAllBytes();
        }
        for (int i = 0; i < 3; i++) {

            screen.onContextItemSelected(AppHost.rowMenuItem(screen, 1, i + 1));
            int type = types[i];
            // Polls, with a 10000 limit, until the default for this type is set, and only then
            // compares the file.
            assertTrue(host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null, 10000));
            File file = copy(directories[i], "takbir_remix.wav");
            assertArrayEquals(track, Files.readAllBytes(file.toPath()));
            // The default must be the file uri of the copy, not the asset, for each of the three
            // types.
            assertEquals(Uri.fromFile(file), RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        }
    }

    @Test
    public void anUndownloadedStreamTrackIsCopiedFromItsUrl() throws Exception {

        byte[] song;
        try (InputStream in = host.app.getAssets().open("takbir_intro.wav")) {

            song = in.readAllBytes();
        }
        // Port 0 lets the system choose a free port, and the playlist uri is built from the port
        // actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {

            // The content length is exactly the song's length, so the copy can be compared byte
            // for byte.
            exchange.sendResponseHeaders(200, song.length);
            try (OutputStream out = exchange.getResponseBody()) {

                out.write(song);
            }
        });
        server.start();
        // The finally block stops the server even when an assertion fails, so it doesn't outlive
        // the test.
        try {

            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            allowWriteSettings(true);
            // Type url marks a stream track that has not been downloaded, so the copy must come
            // from the server. The file is expected under the uri's last segment, song.mp3.
            savePlaylist("http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3", "url");
            launch();
            screen.onContextItemSelected(AppHost.rowMenuItem(screen, 0, 1));
            assertTrue(host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(screen,
                    RingtoneManager.TYPE_RINGTONE) != null, 10000));
            File file = copy(Environment.DIRECTORY_RINGTONES, "song.mp3");
            assertArrayEquals(song, Files.readAllBytes(file.toPath()));
            assertEquals(Uri.fromFile(file), RingtoneManager.getActualDefaultRingtoneUri(screen,
                    RingtoneManager.TYPE_RINGTONE));
        } finally {

            server.stop(0);
        }
    }

    @Test
    public void refusedStoragePermissionSetsNothing() throws Exception {

        // Storage is not granted here, so choosing the notification entry (2) makes the screen
        // request the permission with request code 2.
        allowWriteSettings(true);
        launch();
        screen.onContextItemSelected(AppHost.rowMenuItem(screen, 0, 2));
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        // The refusal goes straight to onRequestPermissionsResult. After settling, no service has
        // been started and the notification default is still unset.
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void withoutWriteSettingsTheUserIsSentToSettingsAndComingBackDeniedSetsNothing() throws Exception {

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is granted but the app-op is refused, so the alarm entry (3) shows a confirm
        // dialog. Its positive button sends the user to ACTION_MANAGE_WRITE_SETTINGS for this
        // package.
        allowWriteSettings(false);
        launch();
        screen.onContextItemSelected(AppHost.rowMenuItem(screen, 0, 3));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.zenmevik.gematakbirremix", settings.getDataString());
        // Coming back with RESULT_CANCELED while the app-op is still refused must start no service
        // and leave the alarm default unset.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        host.settle();
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void noRingtoneEntryWithoutAPhoneAndLiveStreamsAreRefused() throws Exception {

        // With PHONE_TYPE_NONE the screen leaves out the ringtone entry, so rowMenuItem returns
        // null for entry 1.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(true);
        // Only the track type matters here. A live track makes the alarm entry refuse with a
        // toast, and no file named after the uri's last segment may appear among the alarms.
        savePlaylist("http://127.0.0.1:9/stream", "live");
        launch();
        assertNull(AppHost.rowMenuItem(screen, 0, 1));
        screen.onContextItemSelected(AppHost.rowMenuItem(screen, 0, 3));
        assertEquals("A live stream cannot be used as the alarm sound.", ShadowToast.getTextOfLatestToast());
        host.settle();
        assertFalse(copy(Environment.DIRECTORY_ALARMS, "stream").exists());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }
}
