/*
 * Foreground IntentService that persists the audio cache map registered with AudioCacheService.
 * The caller starts it with a FILENAME extra, and onStartCommand raises the notification at once.
 * onHandleIntent, on the worker thread, looks the map up and writes it through the static write
 * helper, which AudioCacheUpdater also uses. The result goes out as a local broadcast ending in
 * SAVED or ERROR and carries the file name.
 */
package com.zenmevik.gematakbirremix;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the {@link AudioCacheMap} registered under FILENAME to the app file of that name and
 * broadcasts SAVED, or ERROR when no map is registered or writing fails. It is started with
 * startForegroundService, so it runs in the foreground with a small notification.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String EXTRA_FILENAME = "com.zenmevik.gematakbirremix.extra.FILENAME";
    private static final String BROADCAST = "com.zenmevik.gematakbirremix.AudioCacheSaver.broadcast.";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Builds the quiet notification shown while a cache file is written, on the audio cache
     * channel (created by AudioCacheService).
     */
    static Notification buildNotification(Context context)
    {
        // setOnlyAlertOnce keeps later updates of this notification from alerting again.
        return new NotificationCompat.Builder(context, AudioCacheService.AUDIO_CACHE_CHANNEL)
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.ic_menu_save)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .build();
    }

    /**
     * Writes map to the app file filename, replacing its content.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException
    {
        // MODE_PRIVATE replaces the existing content. If writeTo throws, the file keeps only what
        // was written so far, and try-with-resources still closes the stream.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
        {
            map.writeTo(out);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each startForegroundService call must be followed by startForeground.
        startForeground(R.id.audio_cache_save_notification, buildNotification(this));
        // The superclass queues the intent for onHandleIntent and supplies the return value.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // writeTo is synchronized on the map, so changes made elsewhere wait until the write ends.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Starting at ERROR means both an unregistered filename and a failed write report ERROR.
        String result = "ERROR";
        if (map != null)
        {
            try
            {
                write(this, filename, map);
                result = "SAVED";
            }
            catch (IOException ex)
            {
                // Reported as ERROR
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name lets a receiver tell which file the result belongs to.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy()
    {
        // The service stops itself once its last intent is handled.
        stopForeground(true);
        super.onDestroy();
    }
}
