/*
 * Requests run one at a time on the IntentService's worker thread. onHandleIntent maps the
 * ringtone type to a public folder and a media store flag column, openTrack picks the data source,
 * copy writes the file, addToMediaStore turns the file into a uri, and RingtoneManager makes that
 * uri the default. Any IOException or RuntimeException on the way ends in a single ERROR
 * broadcast, and success sends RINGTONE_SET. Both broadcasts go through LocalBroadcastManager, so
 * only receivers registered with it in this process hear them.
 */
package com.zenmevik.gematakbirremix;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound. The track is copied into
 * the public Ringtones, Notifications or Alarms folder of external storage, entered in the media
 * store and set as the default for its kind. A bundled asset is copied from the app's assets; a
 * stream track from its file in the audio cache, or else from its URL. The result is broadcast
 * locally as RINGTONE_SET or as ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    /**
     * These are the start intent's extras: the AudioItem parcelable, the assets folder of its
     * playlist, and a RingtoneManager TYPE_ constant.
     */
    static final String EXTRA_AUDIO_ITEM = "com.zenmevik.gematakbirremix.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.zenmevik.gematakbirremix.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.zenmevik.gematakbirremix.SetRingtoneService.RINGTONE_TYPE";
    /**
     * The result actions and the error extra are all sent with CATEGORY_DEFAULT through
     * LocalBroadcastManager.
     */
    static final String EXTRA_ERROR_MESSAGE = "com.zenmevik.gematakbirremix.SetRingtoneService.ERROR_MESSAGE";
    static final String ACTION_RINGTONE_SET = "com.zenmevik.gematakbirremix.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.zenmevik.gematakbirremix.SetRingtoneService.ERROR";

    public SetRingtoneService() {

        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A missing AUDIO_ITEM extra gives null. The first use of it in openTrack then throws
        // NullPointerException, which the catch below turns into an ERROR broadcast.
        AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // An absent type defaults to ringtone, and any value other than notification or alarm also
        // takes the ringtone branch of the switch.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String directory;
        String flagColumn;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:

                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flagColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:

                directory = Environment.DIRECTORY_ALARMS;
                flagColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:

                directory = Environment.DIRECTORY_RINGTONES;
                flagColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
        }

        try {

            InputStream in = openTrack(audioItem, folder);
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is ignored. If the folder cannot be made, the FileOutputStream
            // in copy throws FileNotFoundException and the error path runs.
            dir.mkdirs();
            // An existing file with the same name is overwritten; for example, two tracks whose
            // uris both end in song.mp3 share one file in the folder.
            File file = new File(dir, getFileName(audioItem));
            copy(in, file);

            // The copy must finish first, because addToMediaStore records file.length() as the
            // size.
            Uri uri = addToMediaStore(file, audioItem.title, flagColumn);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            Intent result = new Intent(ACTION_RINGTONE_SET);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        } catch (IOException | RuntimeException e) {

            // RuntimeException covers a refused media store write and a missing WRITE_SETTINGS
            // permission (SecurityException).
            broadcastError();
        }
    }

    /**
     * Opens the track's data: the asset under the playlist folder (when one is set), or the
     * cached file of a stream track, or else the stream track's URL.
     */
    private InputStream openTrack(AudioItem audioItem, String folder) throws IOException {

        if (audioItem.isAsset()) {

            String path = audioItem.uri;
            // A null or empty folder means the asset is at the assets root; for example, folder
            // "tracks" and uri "a.mp3" open "tracks/a.mp3".
            if ((folder != null) && (folder.length() > 0)) {

                path = folder + "/" + path;
            }
            return getAssets().open(path);
        }
        // A null cache map is treated the same as a track that is not cached, and the data is then
        // read from the URL.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if ((cacheMap != null) && cacheMap.isCached(audioItem.uri)) {

            return new FileInputStream(cacheMap.getPath(audioItem.uri));
        }
        // The whole download happens later, inside copy, as it reads from this stream.
        return new URL(audioItem.uri).openStream();
    }

    /**
     * The last segment of the track's uri, or its title when the uri has no file name.
     */
    private static String getFileName(AudioItem audioItem) {

        // A uri ending in /path/song.mp3 yields song.mp3. A uri with no path segment yields null,
        // and the title is used as the file name instead.
        String name = Uri.parse(audioItem.uri).getLastPathSegment();
        if ((name == null) || (name.length() == 0)) {

            name = audioItem.title;
        }
        return name;
    }

    private static void copy(InputStream in, File file) throws IOException {

        // try-with-resources closes both streams even when a read or write fails, so this method
        // takes ownership of the caller's stream and always closes it.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {

            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {

                out.write(buffer, 0, count);
            }
        }
    }

    /**
     * Enters the file in the media store as a ringtone, notification or alarm (flagColumn),
     * updating the row already there for its path, and returns the row's uri. When the media
     * store gives no uri (insert returns null, or on newer versions throws, when it refuses the
     * row), the file's own file:// uri is returned so the default still points at the copy.
     */
    private Uri addToMediaStore(File file, String title, String flagColumn) {

        // The absolute path is the key used to find an existing row, so copying the same file
        // again updates that row rather than adding a duplicate.
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Only the chosen flag is set to true. On an existing row, the other kind flags keep
        // whatever values they already had.
        values.put(flagColumn, true);

        ContentResolver resolver = getContentResolver();
        Uri tableUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri = null;
        // query may return null, and in that case the code goes straight to insert.
        Cursor cursor = resolver.query(tableUri, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        if (cursor != null) {

            try {

                if (cursor.moveToFirst()) {

                    uri = ContentUris.withAppendedId(tableUri, cursor.getLong(0));
                    // The update's row count is not checked, and the found uri is returned either
                    // way.
                    resolver.update(uri, values, null, null);
                }
            } finally {

                cursor.close();
            }
        }
        // This branch is reached both when no row matched the path and when the query returned no
        // cursor.
        if (uri == null) {

            try {

                uri = resolver.insert(tableUri, values);
            } catch (IllegalArgumentException e) {

                // Newer media stores refuse a row that sets DATA by throwing.
            }
        }
        return (uri != null) ? uri : Uri.fromFile(file);
    }

    /**
     * The MIME type for the file's extension, audio/mpeg when it is unknown.
     */
    private static String getMimeType(String fileName) {

        String mimeType = null;
        // lastIndexOf finds the final dot, so "song.v2.MP3" looks up "mp3". A name with no dot
        // gets the audio/mpeg default.
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {

            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileName.substring(dot + 1).toLowerCase(Locale.US));
        }
        return (mimeType != null) ? mimeType : "audio/mpeg";
    }

    /**
     * Broadcasts ERROR with the unable_to_set_sound text as ERROR_MESSAGE.
     */
    private void broadcastError() {

        Intent result = new Intent(ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The message is resolved from resources here, so receivers can show it without looking
        // anything up.
        result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
