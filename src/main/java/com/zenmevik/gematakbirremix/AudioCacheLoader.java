/*
 * Background loader for an audio cache file. The IntentService handles intents one at a time on
 * its worker thread: it opens the private app file named by FILENAME, parses it into a fresh
 * AudioCacheMap and registers that map with AudioCacheService, so other components can fetch it by
 * the same name. The outcome goes out as a local broadcast whose action ends in the result word,
 * so a receiver filters on that suffix.
 */
package com.zenmevik.gematakbirremix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a saved audio cache file of the app into a new {@link AudioCacheMap}, registers the map
 * with {@link AudioCacheService#register} under the file name and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR. The FILENAME and MERGE_AND_DELETE extras are echoed in the broadcast.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String EXTRA_FILENAME = "com.zenmevik.gematakbirremix.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.zenmevik.gematakbirremix.extra.MERGE_AND_DELETE";
    private static final String BROADCAST = "com.zenmevik.gematakbirremix.AudioCacheLoader.broadcast.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // The map has no delete listener. A map whose parse fails is never registered, so a
        // half-read map is never seen by other components.
        AudioCacheMap map = new AudioCacheMap(null);
        try (InputStream in = openFileInput(filename))
        {
            map.readFrom(in);
            AudioCacheService.register(filename, map);
            result = "LOADED";
        }
        catch (FileNotFoundException ex)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException ex)
        {
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // MERGE_AND_DELETE is not read here. It is only passed back to the receiver, and is false
        // when the request did not carry it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
