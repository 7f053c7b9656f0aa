/*
 * Keeps the mapping from remote audio URIs to local file paths for the current cache file, and
 * runs the loader, saver, downloader and updater services by intent. Four inner receivers,
 * registered in onCreate and removed in onDestroy, turn their local broadcasts into AudioCache
 * broadcasts and changes to cacheMap. A download() call marks the entry QUEUED, shows a foreground
 * notification and increments activeDownloads; when a download of the current file or a tracked
 * URI ends, a receiver decrements the counter, and at zero it saves pending changes and leaves the
 * foreground. The status listener stamps lastChangeTime, and a successful save sets lastSaveTime
 * to the moment that save started, so comparing the two tells whether a save is due. The static
 * cacheMaps registry ties each AudioCacheMap to a cache file name, and a map is registered before
 * the saver is started with only that name.
 */
package com.zenmevik.gematakbirremix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.zenmevik.gematakbirremix.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The background service for the audio cache (AudioCache). It downloads audio files to local
 * storage and keeps their locations in an AudioCacheMap, so that they are available without
 * network access too.
 */
public class AudioCacheService extends Service implements ConnectionHolder
{
    /**
     * Name of the cache file whose map is in cacheMap. SAVE_CACHE and LOAD_CACHE fall back to it
     * when no file name is given, and download() passes it to the downloader, so the receivers can
     * tell whether a broadcast belongs to the file that is current when it arrives.
     */
    String currentFile = "";

    /**
     * URIs whose download was started by download() or reported DOWNLOADING and has not yet been
     * reported as ended. The set is created lazily and set back to null whenever its last URI is
     * removed, so isDownloading checks for null before looking inside.
     */
    private Set<String> downloadingFiles;
    /**
     * Set by the status listener on every status change, and after a load, so that newer data
     * count as unsaved.
     */
    private long lastChangeTime;
    /**
     * Set only after a successful save, and then to saveStartTime rather than to the time the
     * SAVED broadcast arrives.
     */
    private long lastSaveTime;
    /**
     * Taken in startSave just before the saver is started; it becomes lastSaveTime if that save
     * succeeds.
     */
    private long saveStartTime;
    /**
     * Name of the cache file the loader is working on, or "" when none. loadCache will not start a
     * second load of the same name while it is set, so every outcome of a load has to clear it
     * again.
     */
    private String loadingFile;
    /**
     * Name of the file the saver is working on, or "" when none. The saver receiver reacts only to
     * broadcasts that name this file, and startSave will not start a second save of it.
     */
    private String savingFile;
    /**
     * When not empty, a cache file whose load waits for the running save to end. Each outcome of a
     * save (saved, cancelled or error) starts that load and clears this field; loadCache clears it
     * too when it starts that very file.
     */
    private String pendingFile = "";

    /**
     * The four receivers are null while unregistered: onCreate registers each one only if its
     * field is null, and onDestroy unregisters it and sets the field back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Told of every status change, after the STATUS_CHANGE broadcast has been sent.
     */
    private StatusListener externalListener;

    /**
     * Obtained in onCreate; used to create the channel and to replace the download notification
     * with progress updates.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started by download() that have not yet reported an end. It is clamped
     * to 0 whenever a decrement takes it to zero or below, and reaching zero is what triggers the
     * save and stopForeground.
     */
    private int activeDownloads;

    // The AudioCacheMap objects, registered by cache file name
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Manager of local broadcasts.
     */
    LocalBroadcastManager localBroadcastManager;

    // Told the result of file deletions
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        // On success sends DELETED with the key and the local path; on failure sends an ERROR
        // broadcast whose message names the path that could not be removed.
        @Override
        public final void onDeleted(String key, String path,
            boolean success)
        {
            if (success)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // The AudioCacheMap of the current cache file
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Builds the notification once and keeps it, so download() and the PROGRESS handler change the
     * text and progress of one shared builder. setOnlyAlertOnce stops each progress update from
     * alerting again, and setOngoing keeps the user from swiping it away while downloads run. The
     * channel id must be the one onCreate creates on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_CHANNEL)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Attached to every AudioCacheMap that becomes current. Stamping lastChangeTime first makes
     * hasUnsavedChanges true until the next successful save; then the change goes out as a
     * STATUS_CHANGE broadcast carrying the enum name and the key, and finally to externalListener
     * if one is set.
     */
    private ConnectionHolder.StatusListener statusListener = (filename, status) ->
    {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.zenmevik.gematakbirremix.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenmevik.gematakbirremix.extra.STATUS", status.name());
        intent.putExtra("com.zenmevik.gematakbirremix.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
        if (externalListener != null)
        {
            externalListener.onStatusChanged(filename, status);
        }
    };

    /**
     * Registers or unregisters the AudioCacheMap object that is tied to a given file.
     * Keeps the registration, so that the map stays reachable even when the current cache file changes.
     *
     * @param nameSpace The file name of the AudioCacheMap. Nothing is registered
     * if this parameter is not given.
     * @param value The AudioCacheMap object to register. If it is null, any registration
     * that matches nameSpace is removed.
     */
    public static void register(String nameSpace, AudioCacheMap value)
    {
        // A null or empty name is ignored. Being static, the registry outlives a single service
        // instance, so a map registered here stays reachable by name after the service that made
        // it is destroyed.
        if (nameSpace != null && nameSpace.length() > 0)
        {
            if (cacheMaps == null)
            {
                // ConcurrentHashMap rejects null keys and values, which is why a null value is
                // handled by remove instead of put.
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null)
            {
                if (value != null)
                {
                    cacheMaps.put(nameSpace, value);
                }
                else
                {
                    cacheMaps.remove(nameSpace);
                }
            }
        }
    }

    // Tells whether the cache file has been marked as not found
    static boolean isNotFound(Context context, String nameSpace)
    {
        boolean result = false;
        // The name must not be null: length() is called on it without a check. An empty name
        // yields false without reading the preferences.
        if (nameSpace.length() > 0)
        {
            SharedPreferences sharedPreferences = context
                .getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                // The flag lives in the private "AudioCacheService" preferences under "notfound_"
                // plus the cache file name, and reads as false until markNotFound has set it.
                result = sharedPreferences.getBoolean("notfound_" + nameSpace, false);
            }
        }
        return result;
    }

    // Marks the cache file as not found
    private static void markNotFound(Context context, String nameSpace)
    {
        // Unlike isNotFound, a null name is tolerated here and simply ignored.
        if (nameSpace != null && nameSpace.length() > 0)
        {
            SharedPreferences sharedPreferences = context
                .getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + nameSpace, true);
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so an isNotFound call right after this in the same process
                    // already sees true.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Whether there are changes in the cache to be saved.
     *
     * @return true or false
     */
    private boolean hasUnsavedChanges()
    {
        // Example: a status change at time 1000 while a save started at 900 is still running; when
        // that save succeeds lastSaveTime becomes 900, which is below 1000, so the change still
        // counts as unsaved.
        return lastChangeTime > lastSaveTime;
    }


    /**
     * Starts the AudioCacheSaver to save to the file named 'filename'
     *
     * @param filename Name/path of the local storage file
     * @param items The AudioCacheMap to save
     */
    private void startSave(String filename, AudioCacheMap items)
    {
        // Nothing happens for an empty name, a null map, or a file that is already being saved. A
        // save of a different file does start, and savingFile then names the newer file, so
        // broadcasts about the older save are ignored by the saver receiver.
        if (filename != null && filename.length() > 0 && items != null && !filename.equals(savingFile))
        {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the file name before the saver starts, since only the
            // name travels in the intent.
            register(filename, items);
            saveIntent.putExtra("com.zenmevik.gematakbirremix.extra.FILENAME", filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            // ContextCompat uses startForegroundService on API 26 and later and startService on
            // older versions.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Returns the AudioCacheMap registered for the file named 'filename'.
     *
     * @param filename Name/path of the local storage file
     *
     * @return The AudioCacheMap if found, otherwise null
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        // Returns null for a null or empty name and before anything has been registered.
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps != null)
            {
                result = cacheMaps.get(filename);
            }
        }
        return result;
    }

    /**
     * Sends an error broadcast with no particular file.
     */
    final void broadcastError()
    {
        // The FILE extra is set to "" so receivers reading it get an empty string rather than
        // null.
        Intent intent = new Intent();
        intent.setAction("com.zenmevik.gematakbirremix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenmevik.gematakbirremix.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast telling that loading or saving a cache file was cancelled
     *
     * @param key the name of the cache file
     */
    final void broadcastCancelled(String key)
    {
        // Sent for cancelled loads and cancelled saves alike; only the file name tells them apart.
        Intent intent = new Intent();
        intent.setAction("com.zenmevik.gematakbirremix.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenmevik.gematakbirremix.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast telling that an error happened.
     *
     * @param key the URI or path of the file the error concerns
     * @param errorMessage a suitable error message to tell the user
     */
    final void broadcastErrorMessage(String key, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.zenmevik.gematakbirremix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenmevik.gematakbirremix.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.zenmevik.gematakbirremix.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast telling that a file was downloaded to local storage.
     *
     * @param key the URI the file was downloaded from.
     * @param path the local path where the file was saved.
     */
    final void broadcastDownloaded(String key, String path)
    {
        // Sent by the downloader receiver for the current cache file, and by the updater receiver
        // once another cache file has recorded the download.
        Intent intent = new Intent();
        intent.setAction("com.zenmevik.gematakbirremix.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenmevik.gematakbirremix.extra.FROM_URI", key);
        intent.putExtra("com.zenmevik.gematakbirremix.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast telling that the local file of a URI was deleted.
     *
     * @param fromUri the URI of the file
     * @param toPath the local path of the deleted file.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.zenmevik.gematakbirremix.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenmevik.gematakbirremix.extra.FROM_URI", fromUri);
        intent.putExtra("com.zenmevik.gematakbirremix.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load of the current file, and after a merge-and-delete load has been folded
     * into the current map.
     */
    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.zenmevik.gematakbirremix.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenmevik.gematakbirremix.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the current cache file. If no AudioCacheMap is registered for it, a new one is created
     * and loading the file starts.
     *
     * @param filename the name/path of the cache file.
     * @param merge whether the data of the previous cache map are merged into the registered one.
     */
    final void setCurrentFile(String filename, boolean merge)
    {
        // With no map registered under the name, a fresh empty map becomes current at once and the
        // load is started; items added to it meanwhile are kept. When the loader later reports
        // LOADED for this file while it is still current, the receiver calls this again with merge
        // set, which now takes the second branch because at least the map registered here is found
        // under the name.
        AudioCacheMap data = getCacheMap(filename);
        if (data == null)
        {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            register(filename, cacheMap);
            loadCache(filename);
        }
        else
        {
            // A registered map may have been created by another service instance or left with
            // stale listeners, so both listeners are pointed at this instance before it becomes
            // current.
            data.deleteListener = deleteListener;
            data.statusListener = statusListener;
            // Merging moves what the previous map gathered, for example downloads started while
            // the file was loading, into the registered map; the identity check stops a map from
            // being merged into itself.
            if (merge && cacheMap != null && data != cacheMap)
            {
                data.mergeFrom(cacheMap);
            }
            cacheMap = data;
        }
        currentFile = filename;
    }

    public final void setProgress(String key, int progress)
    {
        // Does nothing when there is no map, as after onDestroy.
        if (cacheMap != null)
        {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheState status)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(key, status);
        }
    }


    /** Starts the AudioCacheLoader to load a saved cache file.
     *
     * @param filename the name of the file to load
     */
    final void loadCache(String filename)
    {
        // A null or empty name, or the name already being loaded, starts nothing. loadingFile is
        // cleared again by the loader receiver on LOADED, CANCELLED, FILE_NOT_FOUND and ERROR,
        // each only for the matching name.
        if (filename != null && filename.length() > 0
            && !filename.equals(loadingFile))
        {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.zenmevik.gematakbirremix.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loadIntent);
            // This load covers the file that was waiting for a save, so it no longer needs to
            // wait.
            if (filename.equals(pendingFile))
            {
                pendingFile = "";
            }
        }
    }


    /**
     * Saves the current data of the cache.
     *
     * @param filename the name of the file to save them in
     */
    final void saveCache(String filename)
    {
        // Whatever map is current is saved under the given name, even when the name is not
        // currentFile.
        startSave(filename, cacheMap);
    }

    /**
     * Saves the current data of the cache, if
     * there are pending changes.
     */
    private void saveIfChanged()
    {
        // Saves under currentFile; if that is still empty, startSave does nothing.
        if (hasUnsavedChanges())
        {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * The set is created on first use; adding a URI already in it changes nothing.
     */
    private void trackDownload(String fromUri)
    {
        if (downloadingFiles == null)
        {
            downloadingFiles = new ArraySet<>();
        }
        downloadingFiles.add(fromUri);
    }

    /**
     * A null key, or a set that is null because nothing is tracked, both give false.
     */
    final boolean isDownloading(String key)
    {
        return downloadingFiles != null && key != null
            && downloadingFiles.contains(key);
    }

    /**
     * Starts downloading data to a local cache file and records the location
     * in the AudioCacheMap object.
     *
     * @param fromUri the remote path to download the file from
     * @param modify whether the file is downloaded again even if it is already in the cache
     * @param autoPlay whether playback should start when it finishes
     * @param pendingIntent a PendingIntent that starts playback when
     * the download is complete.
     *
     * @return true if the download started, is already in progress or the file is already in the cache map,
     * otherwise false.
     */
    public final boolean download(String fromUri, boolean modify, boolean autoPlay, PendingIntent pendingIntent)
    {
        // A download already tracked is reported as started without counting it a second time or
        // touching the notification.
        if (isDownloading(fromUri))
        {
            return true;
        }
        // No map, or a null or empty URI, ends in false without any change.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            // The cached copy is reused only when modify is false and the recorded file still
            // exists; an entry whose file has gone falls through and is downloaded again.
            if (!modify && cacheMap.isCached(fromUri))
            {
                String path = cacheMap.getPath(fromUri);
                if (new File(path).exists())
                {
                    // The entry is marked READY and ALREADY_IN_CACHE carries the URI and the
                    // existing path, so a caller can play it at once.
                    cacheMap.setStatus(fromUri, CacheState.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.zenmevik.gematakbirremix.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.zenmevik.gematakbirremix.extra.FROM_URI", fromUri);
                    intent.putExtra("com.zenmevik.gematakbirremix.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);

                    return true;
                }
            }
            // When offline, nothing is queued and the result is false, even for an entry whose
            // cached file was missing.
            if (ConnectivityUtils.isOnline())
            {
                // QUEUED is set before the path is created, so listeners see the entry as waiting
                // while the downloader starts.
                cacheMap.setStatus(fromUri, CacheState.QUEUED);

                // mkdirs returns false when the directory already exists; its result is not
                // needed, since only the directory's presence matters.
                new File(cacheMap.getDirectory()).mkdirs();
                // A fresh path is created and recorded, then read back from the map for the
                // intent, so the downloader writes where the map points.
                String path = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, path);

                Intent getContentIntent = new Intent(this, FileDownloader.class);
                getContentIntent.putExtra("com.zenmevik.gematakbirremix.extra.FROM_URI", fromUri);
                getContentIntent.putExtra("com.zenmevik.gematakbirremix.extra.TO_PATH", cacheMap.getPath(fromUri));
                getContentIntent.putExtra("com.zenmevik.gematakbirremix.extra.ACCEPT_HEADER", "audio/*");
                getContentIntent.putExtra("com.zenmevik.gematakbirremix.extra.AUTOPLAY", autoPlay);
                // The receivers compare this name with currentFile when the broadcasts arrive; if
                // the current file changed in between, DOWNLOADED is passed on to the updater for
                // this name.
                getContentIntent.putExtra("com.zenmevik.gematakbirremix.extra.AUDIO_CACHE_FILENAME", currentFile);
                getContentIntent.putExtra("com.zenmevik.gematakbirremix.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null)
                {
                    getContentIntent.putExtra("com.zenmevik.gematakbirremix.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The downloader is always told not to overwrite; modify only decides whether the
                // cache lookup above is skipped.
                getContentIntent.putExtra("com.zenmevik.gematakbirremix.extra.OVERWRITE", false);

                // HTML pages in place of audio files are refused
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                getContentIntent.putStringArrayListExtra("com.zenmevik.gematakbirremix.extra.UNACCEPTABLE_MIME_TYPES", list);

                // The notification is shown and activeDownloads is incremented only for a
                // download that starts: the counter is decremented only by the downloader and
                // updater receivers.
                Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
                // Counted before the service enters the foreground, so the first ending download
                // already finds the counter at 1 or more.
                ++activeDownloads;
                // Each call uses the same notification id, so several downloads share one
                // notification instead of stacking new ones.
                startForeground(R.id.audio_download_notification, notification);
                startService(getContentIntent);
                // Tracking the URI makes later calls for it return early until a receiver reports
                // its end.
                trackDownload(fromUri);
                return true;
            }
        }

        return false;
    }

    /**
     * Starts, with the default settings, downloading data to a local cache file and records the location
     * in the AudioCacheMap object.
     *
     * @param fromUri the remote path to download the file from
     *
     * @return true if the download started, is already in progress or the file is already in the cache map,
     * otherwise false.
     */
    public final boolean download(String fromUri)
    {
        // Uses the cache if possible, does not auto-play and sends no PendingIntent.
        return download(fromUri, false, false, null);
    }

    /**
     * Deletes the local audio file of a URI, if it is stored, and resets its
     * entry in the AudioCacheMap.
     *
     * @param fromUri the URI that was once used to fetch the file
     * @return true if the file was in the cache and there is a connection, otherwise false.
     */
    public final boolean delete(String fromUri)
    {
        // The file must be recorded in the map and the device must be online; otherwise the result
        // is false and nothing changes, even for a file that is stored locally.
        boolean result = false;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0
            && ConnectivityUtils.isOnline() && cacheMap.isCached(fromUri))
        {
            // true is returned as soon as the entry qualifies; the outcome of the deletion itself
            // arrives later through DELETED or ERROR broadcasts.
            result = true;
            final String path = cacheMap.getPath(fromUri);
            if (path != null && path.length() > 0)
            {
                File file = new File(path);
                if (file.exists())
                {
                    // Deletion runs in a FileDeleteTask; on success the entry loses its merged
                    // flag and is set to READY before DELETED goes out.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public final void onResult(boolean success)
                        {
                            if (success)
                            {
                                cacheMap.setMerged(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            }
                            else
                            {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                }
                else
                {
                    // The recorded file is already gone, so the entry is reset the same way
                    // without running a task or sending a broadcast.
                    cacheMap.setMerged(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheState.READY);
                }
            }
        }
        return result;
    }

    @Override
    public final CacheItem getItem(String key)
    {
        // Falls back to CacheItem.empty() when there is no map, as after onDestroy.
        CacheItem result;
        if (cacheMap != null)
        {
            result = cacheMap.getItem(key);
        }
        else
        {
            result = CacheItem.empty();
        }
        return result;
    }

    public final boolean hasEntry(String key)
    {
        // false when there is no map, as after onDestroy.
        boolean result = false;
        if (cacheMap != null)
        {
            result = cacheMap.hasEntry(key);
        }
        return result;
    }

    public final boolean isCached(String key)
    {
        boolean result = false;
        if (cacheMap != null)
        {
            result = cacheMap.isCached(key);
        }
        return result;
    }

    /**
     * Returns the local path of the file of a URI from the cache map.
     *
     * @param fromUri the URI that was once used to fetch the file
     *
     * @return the local path, or the empty string if there is no cache map
     */
    public final String getLocalPath(String fromUri)
    {
        // "" when there is no map; otherwise whatever the map records for the URI.
        String result = "";
        if (cacheMap != null)
        {
            result = cacheMap.getPath(fromUri);
        }
        return result;
    }

    public final void setMerged(String key, boolean value)
    {
        if (cacheMap != null)
        {
            cacheMap.setMerged(key, value);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks Android to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set first because the status listener and every broadcast helper send through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on; low importance gives no sound,
        // VISIBILITY_SECRET hides it on the lock screen, and badges, lights and vibration are
        // switched off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(AUDIO_CACHE_CHANNEL,
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already made a map; it is replaced only if it is null or the
        // EMPTY_MAP sentinel, and the status listener is attached either way so changes stamp
        // lastChangeTime and are broadcast.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
        {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // The downloader broadcasts go to one receiver, which tells the five actions apart in
        // onReceive.
        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.zenmevik.gematakbirremix.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.zenmevik.gematakbirremix.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.zenmevik.gematakbirremix.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.zenmevik.gematakbirremix.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.zenmevik.gematakbirremix.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.zenmevik.gematakbirremix.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.zenmevik.gematakbirremix.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.zenmevik.gematakbirremix.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // The saver guard starts clear, so the first save of any file is allowed.
                savingFile = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.zenmevik.gematakbirremix.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.zenmevik.gematakbirremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.zenmevik.gematakbirremix.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.zenmevik.gematakbirremix.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise the loader guard starts clear, so the first load of any file is
                // allowed.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null)
        {
            // The updater reports on cache files that are not current; its receiver finishes the
            // bookkeeping of downloads that were passed on to it.
            IntentFilter updaterFilter = new IntentFilter("com.zenmevik.gematakbirremix.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.zenmevik.gematakbirremix.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.zenmevik.gematakbirremix.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first, so no broadcast arrives while the service is being torn
        // down.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFile is cleared before saveIfChanged below, so startSave is not blocked by the
            // name of an earlier save.
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save runs while cacheMap is still set; startSave registers the map under
        // currentFile, so the saver can still reach it in the static registry after this instance
        // lets go of it.
        saveIfChanged();

        if (cacheMap != null)
        {
            // The map may live on in the registry, so its listeners are detached to keep it from
            // calling into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        // No cached data are released here; the call only passes on to Service.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent must carry an action: equals is called on it directly. START and SET_ITEM
        // only bring the service up.
        final String action = intent.getAction();
        if (action.equals("com.zenmevik.gematakbirremix.AudioCache.action.START"))
        {
            // No operation
        }
        else if (action.equals("com.zenmevik.gematakbirremix.AudioCache.action.SAVE_CACHE"))
        {
            String file = intent.getStringExtra("com.zenmevik.gematakbirremix.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile; if both are empty, startSave
            // receives no usable name and does nothing.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
            {
                file = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless hasUnsavedChanges is true.
            boolean onlyIfChanged = intent.getBooleanExtra("com.zenmevik.gematakbirremix.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
            {
                saveCache(file);
            }
        }
        else if (action.equals("com.zenmevik.gematakbirremix.AudioCache.action.LOAD_CACHE"))
        {
            String file = intent.getStringExtra("com.zenmevik.gematakbirremix.extra.FILENAME");
            // Same fallback to currentFile as for saving; loadCache ignores a name that is still
            // empty.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
            {
                file = currentFile;
            }
            loadCache(file);
        }
        else if (action.equals("com.zenmevik.gematakbirremix.AudioCache.action.SET_ITEM"))
        {
            // No operation
        }
        else if (action.equals("com.zenmevik.gematakbirremix.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.zenmevik.gematakbirremix.extra.FROM_URI");
            // OVERWRITE becomes the modify argument, so true skips the cache lookup and downloads
            // again.
            boolean overwrite = intent.getBooleanExtra("com.zenmevik.gematakbirremix.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.zenmevik.gematakbirremix.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.zenmevik.gematakbirremix.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoPlay, pendingIntent);
        }
        else if (action.equals("com.zenmevik.gematakbirremix.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.zenmevik.gematakbirremix.extra.FROM_URI");
            delete(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated unless new
        // start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Nothing is saved here; onDestroy is where pending changes get saved.
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Each of the three saver outcomes clears savingFile and then starts the load waiting in
     * pendingFile, but only when the broadcast names the file being saved. Only SAVED advances
     * lastSaveTime and is passed on as an AudioCache SAVED broadcast; CANCELLED is passed on with
     * the name, ERROR as an error without a file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.zenmevik.gematakbirremix.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename =
                    intent.getStringExtra("com.zenmevik.gematakbirremix.extra.FILENAME");
                // Broadcasts for any file other than the one being saved are ignored. lastSaveTime
                // advances only on a successful save, so after a cancel or an error
                // hasUnsavedChanges stays true. It takes the time the save started, so a change
                // made while the save ran still counts as unsaved.
                if (filename != null && filename.equals(savingFile))
                {
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.zenmevik.gematakbirremix.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.zenmevik.gematakbirremix.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    // The waiting load starts only after savingFile has been cleared. loadCache
                    // already empties pendingFile when it starts that same file, and the
                    // assignment after it also covers a load that loadCache refused.
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.zenmevik.gematakbirremix.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename =
                    intent.getStringExtra("com.zenmevik.gematakbirremix.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.zenmevik.gematakbirremix.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename =
                    intent.getStringExtra("com.zenmevik.gematakbirremix.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * The one channel id shared by the channel created in onCreate and the notification builder;
     * both must use the same value.
     */
    static final String AUDIO_CACHE_CHANNEL = "audio_cache";

    /**
     * A LOADED broadcast takes one of three paths. With MERGE_AND_DELETE, another cache file's map
     * is folded into the current one and that file is deleted; when the file is the current one,
     * its registered map becomes current; for any other file, only the loading guard is released.
     * For FILE_NOT_FOUND and ERROR, broadcasts about merge loads never reach the user as errors.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.zenmevik.gematakbirremix.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename =
                    intent.getStringExtra("com.zenmevik.gematakbirremix.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    boolean mergeAndDelete =
                        intent.getBooleanExtra("com.zenmevik.gematakbirremix.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        // The loaded file must differ from currentFile; the same name leaves
                        // sourceCacheMap null and the broadcast is dropped.
                        AudioCacheMap sourceCacheMap = null;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile))
                        {
                            sourceCacheMap = AudioCacheService.getCacheMap(filename);
                        }
                        if (sourceCacheMap != null)
                        {
                            sourceCacheMap.deleteListener = deleteListener;
                            sourceCacheMap.statusListener = statusListener;
                            // The current map's entries go into the loaded map, which then becomes
                            // current, so both sets of entries end up under the current file.
                            if (sourceCacheMap != cacheMap && cacheMap != null)
                            {
                                sourceCacheMap.mergeFrom(cacheMap);
                            }
                            cacheMap = sourceCacheMap;
                            // Registering under currentFile makes the merged map the one that
                            // setCurrentFile and later saves find for the current file.
                            register(currentFile, cacheMap);

                            // The merged cache file is deleted
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists())
                            {
                                // The result of the deletion is not reported.
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                {
                                    @Override
                                    public final void onResult(boolean success)
                                    {
                                    }
                                });
                                deleteTask.execute(path);
                            }
                            // Marking the name as not found makes isNotFound return true for it
                            // from now on.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheMaps != null)
                            {
                                // The source map is dropped from the registry, so only the current
                                // file's registration holds its entries.
                                cacheMaps.remove(filename);
                            }
                        }
                        else
                        {
                            // With no map registered for the source file, nothing was merged, so
                            // filename is cleared to skip the stamp and the LOADED broadcast.
                            filename = null;
                        }
                        if (filename != null)
                        {
                            // The merged entries are not yet in any saved file, so the change
                            // stamp makes hasUnsavedChanges true.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile))
                    {
                        // merge is true so entries gathered in the temporary map while loading,
                        // such as downloads started meanwhile, are kept in the loaded map.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingFile))
                        {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                    // A load of a file that is not the current one is over as well, so the guard
                    // no longer blocks that file.
                    else if (filename.equals(loadingFile))
                    {
                        loadingFile = "";
                    }
                }
            }
            else if ("com.zenmevik.gematakbirremix.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename =
                    intent.getStringExtra("com.zenmevik.gematakbirremix.extra.FILENAME");
                // Only a cancel of the file being loaded is passed on and releases the guard.
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.zenmevik.gematakbirremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename =
                    intent.getStringExtra("com.zenmevik.gematakbirremix.extra.FILENAME");
                boolean mergeAndDelete =
                    intent.getBooleanExtra("com.zenmevik.gematakbirremix.extra.MERGE_AND_DELETE", false);
                // A missing source file for a merge is only marked not found; it is not an error
                // for the user, and the guard is left as it is.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.zenmevik.gematakbirremix.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename =
                    intent.getStringExtra("com.zenmevik.gematakbirremix.extra.FILENAME");
                boolean mergeAndDelete =
                    intent.getBooleanExtra("com.zenmevik.gematakbirremix.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are ignored; other errors are passed on only for the file
                // being loaded.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Every action is handled only when the download belongs to the current cache file or the
     * current map already has an entry for the URI. cacheMap is used without a null check; the
     * receiver is unregistered in onDestroy before cacheMap is cleared.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.zenmevik.gematakbirremix.extra.AUDIO_CACHE_FILENAME");
            // Computed once, when the broadcast arrives, so a switch of currentFile after the
            // download started sends it down the other-file path.
            final boolean isCurrentFileDownload = filename != null && filename.equals(currentFile);

            if ("com.zenmevik.gematakbirremix.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri =
                    intent.getStringExtra("com.zenmevik.gematakbirremix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Tracking here also covers downloads started through another service
                    // instance, so download() returns early for them as well.
                    if (isCurrentFileDownload || cacheMap.hasEntry(fromUri))
                    {
                        final String path = intent.getStringExtra("com.zenmevik.gematakbirremix.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
                        trackDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.zenmevik.gematakbirremix.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.zenmevik.gematakbirremix.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.zenmevik.gematakbirremix.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // A separate if rather than else-if; since an intent carries a single action, at most
            // one of the branches runs.
            if ("com.zenmevik.gematakbirremix.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {

                String fromUri =
                    intent.getStringExtra("com.zenmevik.gematakbirremix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFileDownload || cacheMap.hasEntry(fromUri))
                    {
                        final String path = intent.getStringExtra("com.zenmevik.gematakbirremix.extra.TO_PATH");

                        // The entry is marked merged and DOWNLOADED before playback is triggered,
                        // so a player reacting to the PendingIntent finds the entry updated.
                        cacheMap.setMerged(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.zenmevik.gematakbirremix.extra.AUTOPLAY", false);
                        if (autoPlay)
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.zenmevik.gematakbirremix.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                            {
                                try
                                {
                                    // A PendingIntent whose owner has cancelled it throws
                                    // CanceledException; playback is then simply skipped.
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex)
                                {
                                    // No action
                                }
                            }
                        }

                        // decrement is true when this download belongs to the current cache file or
                        // is still tracked in downloadingFiles. It must be computed before the URI
                        // is removed from downloadingFiles below, because isDownloading would
                        // return false after that removal.
                        final boolean decrement = isCurrentFileDownload || isDownloading(fromUri);

                        if (downloadingFiles != null)
                        {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty())
                            {
                                downloadingFiles = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);

                        // Example: two downloads started give a counter of 2; the first end leaves
                        // 1 and the service stays in the foreground; the second leaves 0, so
                        // pending changes are saved and stopForeground(true) removes the
                        // notification.
                        if (decrement)
                        {
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                // Saving comes before stopForeground, and the saver is itself
                                // started as a foreground service.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Updates the cache file the download started from, when it is not the current one
                    if (!isCurrentFileDownload)
                    {
                        // When the current map also had an entry and the URI was tracked, the
                        // block above has already decremented and untracked it; the updater
                        // receiver then finds it untracked and only broadcasts DOWNLOADED.
                        // Otherwise the URI stays tracked and the updater receiver does the
                        // decrement, so each tracked download is counted down once.
                        final String toPath = intent.getStringExtra("com.zenmevik.gematakbirremix.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty()
                            && toPath != null && !toPath.isEmpty())
                        {
                            Intent updaterIntent = new Intent("com.zenmevik.gematakbirremix.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                // All extras of the downloader broadcast, including AUTOPLAY and
                                // AUTOPLAY_INTENT, are copied; the explicit puts after them set
                                // the names the updater reads.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.zenmevik.gematakbirremix.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.zenmevik.gematakbirremix.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.zenmevik.gematakbirremix.extra.PATH", toPath);
                            // The updater records the path in the cache file the download began
                            // with, and reports back through the AudioCacheUpdater broadcasts
                            // handled below.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            else if ("com.zenmevik.gematakbirremix.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri =
                    intent.getStringExtra("com.zenmevik.gematakbirremix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFileDownload || cacheMap.hasEntry(fromUri))
                    {
                        // Both sizes default to 0 when the extras are missing; they are cast to
                        // int for the notification progress bar.
                        long bytesRead =
                            intent.getLongExtra("com.zenmevik.gematakbirremix.extra.PROGRESS_BYTES", 0);
                        long contentLength =
                            intent.getLongExtra("com.zenmevik.gematakbirremix.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra("com.zenmevik.gematakbirremix.extra.TO_PATH");
                        if (toPath == null)
                        {
                            toPath = "";
                        }
                        else
                        {
                            // Gives only the file name without the path

                            int loc = toPath.lastIndexOf('/');
                            if (loc < 0)
                            {
                                loc = toPath.lastIndexOf('\\');
                            }
                            if (loc >= 0)
                            {
                                toPath = toPath.substring(loc + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                            .setContentText(toPath)
                            .setProgress((int) contentLength, (int) bytesRead, false)
                            .build();
                        // The same id as startForeground in download(), so this replaces the
                        // foreground notification instead of adding another one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            else if ("com.zenmevik.gematakbirremix.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri =
                    intent.getStringExtra("com.zenmevik.gematakbirremix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFileDownload || cacheMap.hasEntry(fromUri))
                    {
                        // The status is set for every matching broadcast, but untracking and the
                        // decrement happen only for the current file or a tracked URI.
                        cacheMap.setStatus(fromUri, CacheState.CANCELLED);
                        final boolean decrement = isCurrentFileDownload || isDownloading(fromUri);

                        if (decrement)
                        {
                            if (downloadingFiles != null)
                            {
                                downloadingFiles.remove(fromUri);
                                if (downloadingFiles.isEmpty())
                                {
                                    downloadingFiles = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            else if ("com.zenmevik.gematakbirremix.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri =
                    intent.getStringExtra("com.zenmevik.gematakbirremix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFileDownload || cacheMap.hasEntry(fromUri))
                    {
                        cacheMap.setStatus(fromUri, CacheState.ERROR);
                        final String errorMessage =
                            intent.getStringExtra("com.zenmevik.gematakbirremix.extra.ERROR_MESSAGE");
                        // The downloader's own message is passed on with the URI when there is
                        // one; otherwise a generic error without a file is sent.
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.zenmevik.gematakbirremix.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.zenmevik.gematakbirremix.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.zenmevik.gematakbirremix.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                        {
                            broadcastError();
                        }
                        // Same counting as for a cancel: only the current file or a tracked URI
                        // untracks it and lowers the counter.
                        final boolean decrement = isCurrentFileDownload || isDownloading(fromUri);

                        if (decrement)
                        {
                            if (downloadingFiles != null)
                            {
                                downloadingFiles.remove(fromUri);
                                if (downloadingFiles.isEmpty())
                                {
                                    downloadingFiles = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's reports on downloads that belong to a cache file other than the
     * current one. SAVED can trigger playback and always sends DOWNLOADED; it decrements only when
     * the URI is still tracked, which is the case when the downloader receiver did not count it
     * down already. CANCELLED and ERROR only untrack the URI and lower the counter, without any
     * broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.zenmevik.gematakbirremix.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zenmevik.gematakbirremix.extra.KEY");

                if (fromUri != null && fromUri.length() > 0)
                {
                    final String path = intent.getStringExtra("com.zenmevik.gematakbirremix.extra.PATH");

                    final boolean autoplay = intent.getBooleanExtra("com.zenmevik.gematakbirremix.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.zenmevik.gematakbirremix.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex)
                            {
                                // no action
                            }
                        }
                    }

                    // false when the downloader receiver already removed the URI, which prevents
                    // counting the same download down twice.
                    final boolean decrement = isDownloading(fromUri);

                    if (decrement)
                    {
                        if (downloadingFiles != null)
                        {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty())
                            {
                                downloadingFiles = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);

                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            }

            else if ("com.zenmevik.gematakbirremix.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zenmevik.gematakbirremix.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Only a URI that is still tracked is counted down; a cancelled update sends
                    // no broadcast.
                    if (isDownloading(fromUri))
                    {
                        if (downloadingFiles != null)
                        {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty())
                            {
                                downloadingFiles = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            else if ("com.zenmevik.gematakbirremix.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zenmevik.gematakbirremix.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // As for a cancel, the error is not broadcast; a tracked URI is only untracked
                    // and counted down.
                    if (isDownloading(fromUri))
                    {
                        if (downloadingFiles != null)
                        {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty())
                            {
                                downloadingFiles = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
