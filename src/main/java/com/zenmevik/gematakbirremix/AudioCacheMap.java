/*
 * Table of audio cache entries keyed by URI, kept in insertion order and locked on the map for
 * every access. The writers (setStatus, setPath, setMerged and setProgress) create an entry on
 * first use, while the readers return defaults (NONE, "" or an empty item) for unknown keys.
 * writeTo and readFrom give the versioned binary form used by the loader, saver and updater
 * services. mergeFrom folds in another map and deletes files that become unreferenced. Listener
 * calls and file deletes run after the lock is released, so a listener can call back into the map.
 */
package com.zenmevik.gematakbirremix;

import android.net.Uri;
import android.os.Environment;

import com.zenmevik.gematakbirremix.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries ({@link CacheItem}) of audio URIs, kept by URI. The service, the screen and
 * the loader/saver/updater threads use it, so every access is synchronized on the map.
 */
public class AudioCacheMap
{
    /**
     * Told about the result of deleting a cached file that the map dropped.
     */
    interface DeleteListener
    {
        /**
         * success is the outcome of deleting the file at path, which belonged to key's entry in
         * the merged map.
         */
        void onDeleted(String key, String path, boolean success);
    }

    /** A shared placeholder map without listeners. */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /**
     * writeTo writes this first, and readFrom rejects any other value, so a change to the format
     * needs a new number.
     */
    private static final int VERSION = 1;

    /**
     * Told by setStatus when a key's state changes. It is copied into a local before use, so a
     * concurrent reassignment to null cannot fall between the check and the call.
     */
    public ConnectionHolder.StatusListener statusListener;
    public DeleteListener deleteListener;

    /**
     * The LinkedHashMap keeps insertion order, so writeTo and snapshot list entries in the order
     * their keys were first added. It is guarded by this map's lock.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /** Returns the entry of key, creating it when absent. */
    private CacheItem entry(String key)
    {
        // Callers must hold the lock. A missing key gains a lasting empty entry, so even a
        // progress update adds the key.
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private static boolean isCached(CacheItem item)
    {
        // A pinned item counts as cached even when its state is not DOWNLOADED; a null item never
        // does.
        return item != null && (item.pinned || item.state == CacheState.DOWNLOADED);
    }

    private static CacheItem copy(CacheItem item)
    {
        // A field-by-field copy, so a snapshot never shares a mutable CacheItem with the map it
        // came from.
        CacheItem result = CacheItem.empty();
        result.state = item.state;
        result.filePath = item.filePath;
        result.pinned = item.pinned;
        result.progress = item.progress;
        return result;
    }

    /**
     * This locks only the source map. mergeFrom takes the snapshot before locking itself, so two
     * maps merging into each other never hold both locks at once.
     */
    private synchronized Map<String, CacheItem> snapshot()
    {
        Map<String, CacheItem> result = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> e : items.entrySet())
        {
            result.put(e.getKey(), copy(e.getValue()));
        }
        return result;
    }

    /**
     * Copies in the entries of other. A URI only other knows is added. Where both have the URI,
     * this map's entry is kept, unless only other's entry is cached (pinned or DOWNLOADED), in
     * which case other's entry replaces it. When both are cached under different paths, the file
     * of other's entry is no longer referenced and is deleted, unless another entry of this map
     * uses it; deleteListener is told the result. No status change is reported.
     *
     * @param other the map whose entries are merged in; it is not changed
     */
    public void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> source = other.snapshot();
        // Files to delete are collected under the lock and deleted only after it is released.
        List<String[]> orphans = new ArrayList<>();
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> e : source.entrySet())
            {
                CacheItem mine = items.get(e.getKey());
                CacheItem theirs = e.getValue();
                // Example: mine is QUEUED and theirs is DOWNLOADED at /a.mp3, so theirs replaces
                // mine. If mine is DOWNLOADED at /b.mp3 and theirs is DOWNLOADED at /a.mp3, mine
                // stays and /a.mp3 is dropped unless another entry uses it.
                if (mine == null || (isCached(theirs) && !isCached(mine)))
                {
                    // The snapshot's copy is inserted, so the two maps never share an item.
                    items.put(e.getKey(), theirs);
                }
                else if (isCached(theirs) && isCached(mine) && theirs.filePath != null
                    && theirs.filePath.length() > 0 && !usesPath(theirs.filePath))
                {
                    orphans.add(new String[] { e.getKey(), theirs.filePath });
                }
            }
        }
        for (final String[] orphan : orphans)
        {
            // A file that no longer exists is skipped, and the listener is not told about it.
            if (new File(orphan[1]).exists())
            {
                // FileDeleteTask performs the delete and hands the result to the lambda.
                // deleteListener is read only when the delete completes, so a listener set in the
                // meantime is still told.
                new FileDeleteTask(success ->
                {
                    if (deleteListener != null)
                    {
                        deleteListener.onDeleted(orphan[0], orphan[1], success);
                    }
                }).execute(orphan[1]);
            }
        }
    }

    /** True if an entry of this map has the given file path. */
    private boolean usesPath(String path)
    {
        // A linear scan; the caller already holds the lock (mergeFrom's synchronized block or
        // createPath).
        for (CacheItem item : items.values())
        {
            if (path.equals(item.filePath))
            {
                return true;
            }
        }
        return false;
    }

    public synchronized void setProgress(String key, int progress)
    {
        entry(key).progress = progress;
    }

    /**
     * Sets the state of key, creating its entry when absent. statusListener is told only when
     * the state actually changes.
     */
    public void setStatus(String key, CacheState state)
    {
        boolean changed;
        synchronized (this)
        {
            CacheItem item = entry(key);
            // The comparison happens inside the lock, so two threads setting the same state report
            // the change only once.
            changed = item.state != state;
            item.state = state;
        }
        ConnectionHolder.StatusListener listener = statusListener;
        if (changed && listener != null)
        {
            listener.onStatusChanged(key, state);
        }
    }

    /** Sets whether the downloaded file of key is kept (CacheItem.pinned). */
    public synchronized void setMerged(String key, boolean merged)
    {
        entry(key).pinned = merged;
    }

    public synchronized void setPath(String key, String path)
    {
        entry(key).filePath = path;
    }

    /** @return the local path of key, or "" when there is none */
    public synchronized String getPath(String key)
    {
        CacheItem item = items.get(key);
        return item == null || item.filePath == null ? "" : item.filePath;
    }

    /** @return the entry of key itself, or a new empty entry when there is none */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // The returned entry is the live object, so changing it changes the map. An absent key is
        // not added.
        return item == null ? CacheItem.empty() : item;
    }

    public synchronized CacheState getState(String key)
    {
        CacheItem item = items.get(key);
        return item == null ? CacheState.NONE : item.state;
    }

    public synchronized boolean hasEntry(String key)
    {
        return items.containsKey(key);
    }

    /** @return true if key has a pinned or DOWNLOADED entry */
    public synchronized boolean isCached(String key)
    {
        return isCached(items.get(key));
    }

    /** @return the folder on external storage that downloaded audio files are kept in */
    public String getDirectory()
    {
        return Environment.getExternalStorageDirectory()
            + "/Android/data/com.zenmevik.gematakbirremix/files/audio_cache";
    }

    /**
     * Builds the local path for the file of uri: getDirectory() plus the uri's last path segment
     * (characters other than letters, digits, '.', '_' and '-' become '_'). When that path is
     * taken by another entry of this map, or by a file on disk that is not uri's own, "-1",
     * "-2"... is added before the extension.
     */
    public synchronized String createPath(String uri)
    {
        // Example: a uri whose last segment is "My Song.mp3" gives "My_Song.mp3". If that path is
        // taken, the next tries are My_Song-1.mp3, then My_Song-2.mp3.
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.isEmpty())
        {
            name = "audio";
        }
        // \w covers letters, digits and underscore, so a space or any other symbol becomes '_'.
        name = name.replaceAll("[^\\w.\\-]", "_");
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 keeps a name like ".mp3" whole as the stem, with no extension.
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        // The uri's own current path never counts as taken, so when that path is the first
        // candidate, a repeated call returns it unchanged.
        String own = getPath(uri);
        String path = getDirectory() + "/" + name;
        // The loop has no upper bound; it ends at the first free candidate.
        for (int i = 1; ; i++)
        {
            // The disk is checked too, so a file that this map does not record is not overwritten.
            boolean taken = !path.equals(own) && (usesPath(path) || new File(path).exists());
            if (!taken)
            {
                return path;
            }
            path = getDirectory() + "/" + stem + "-" + i + extension;
        }
    }

    /**
     * Writes all entries: the format version, the entry count, then per entry the URI, the state
     * name, the path, the pinned flag and the progress. The stream is flushed, not closed.
     */
    public synchronized void writeTo(OutputStream stream) throws IOException
    {
        // The wrapper is flushed but not closed, so nothing is left in its buffer and the caller's
        // stream stays open.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        out.writeInt(VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet())
        {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            // States are stored by name. Reordering CacheState keeps old files readable, but
            // renaming a constant breaks readFrom.
            out.writeUTF(item.state.name());
            // A null path is written as "" and comes back as "", not as null.
            out.writeUTF(item.filePath == null ? "" : item.filePath);
            out.writeBoolean(item.pinned);
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /**
     * Reads entries written by writeTo into this map, replacing entries with the same URI. A
     * download cannot outlive the process, so a stored DOWNLOADING state is read as QUEUED.
     *
     * @throws IOException on a read error, an unknown version or an unknown state
     */
    public synchronized void readFrom(InputStream stream) throws IOException
    {
        // The buffered wrapper may read ahead past the last entry, so the stream should hold
        // nothing after this map.
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        int version = in.readInt();
        if (version != VERSION)
        {
            throw new IOException("Unknown audio cache version " + version);
        }
        // Entries are put one at a time, so the entries read before an exception stay in the map.
        int count = in.readInt();
        for (int i = 0; i < count; i++)
        {
            String key = in.readUTF();
            CacheItem item = CacheItem.empty();
            try
            {
                item.state = CacheState.valueOf(in.readUTF());
            }
            catch (IllegalArgumentException ex)
            {
                // Wrapped so that callers see every malformed file as an IOException.
                throw new IOException(ex);
            }
            if (item.state == CacheState.DOWNLOADING)
            {
                item.state = CacheState.QUEUED;
            }
            item.filePath = in.readUTF();
            item.pinned = in.readBoolean();
            item.progress = in.readInt();
            items.put(key, item);
        }
    }
}
