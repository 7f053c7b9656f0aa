/*
 * Handles one request at a time on the IntentService worker thread. onStartCommand first puts the
 * service in the foreground. onHandleIntent then resolves the cache map, applies the three setters
 * and writes the file through AudioCacheSaver.write. Because requests are handled in turn, two
 * updates of one unregistered file through this service never interleave their read and write.
 */
package com.zenmevik.gematakbirremix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zenmevik.gematakbirremix.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in an audio cache file that is not the current one. For
 * SET_DOWNLOADED it marks KEY as DOWNLOADED and pinned with PATH in the map registered under
 * AUDIO_CACHE_FILENAME, or else in the map read from that file, then writes the file. It
 * broadcasts SAVED, CANCELLED (the cache file neither is registered nor exists any more, so there
 * is nothing to update) or ERROR, with all extras of the request. Started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String ACTION_SET_DOWNLOADED = "com.zenmevik.gematakbirremix.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.zenmevik.gematakbirremix.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each startForegroundService call must be followed by startForeground.
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents with any other action get no broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
        {
            return;
        }
        String filename = intent.getStringExtra("com.zenmevik.gematakbirremix.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zenmevik.gematakbirremix.extra.KEY");
        String path = intent.getStringExtra("com.zenmevik.gematakbirremix.extra.PATH");
        String result = "SAVED";
        try
        {
            // A registered map is changed in place, so the in-memory map and the file agree
            // afterwards.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
            {
                // A temporary map without listeners, dropped once it has been written.
                map = new AudioCacheMap(null);
                try (InputStream in = openFileInput(filename))
                {
                    map.readFrom(in);
                }
                catch (FileNotFoundException ex)
                {
                    // Setting map to null skips both the update and the write, so a file that is
                    // gone is not recreated holding a single entry.
                    map = null;
                    result = "CANCELLED";
                }
            }
            if (map != null)
            {
                // The path and pinned flag are set before the state, so a statusListener told of
                // the change to DOWNLOADED finds the entry complete.
                map.setPath(key, path);
                map.setMerged(key, true);
                map.setStatus(key, CacheState.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
            }
        }
        catch (IOException ex)
        {
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request, including AUDIO_CACHE_FILENAME, KEY and PATH, is copied into
        // the result.
        broadcast.putExtras(intent);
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
