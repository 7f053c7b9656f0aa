/*
 * Keeps one cache entry as public mutable fields that cache code reads and writes directly.
 */
package com.zenmevik.gematakbirremix;

/**
 * One entry of an {@link AudioCacheMap}: the cache state of a remote audio URI, the local file it
 * was downloaded to, whether that file is kept (pinned) and a progress/priority value.
 */
public class CacheItem
{
    /**
     * The states an audio URI goes through in the cache, from download to playback.
     */
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, READY, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;

    /** The local path of the downloaded file, or "" when there is none. */
    public String filePath = "";

    /**
     * True while the downloaded file is kept in the cache, whatever the playback state is.
     * AudioCacheService sets it through setMerged.
     */
    public boolean pinned;

    public int progress;

    /**
     * @return a new entry with state NONE, no path, not pinned and progress 0.
     */
    public static CacheItem empty()
    {
        // A new object on each call, so a caller can change it without affecting any other entry.
        return new CacheItem();
    }
}
